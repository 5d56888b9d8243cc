/*
 * Produces a device identifier once, stores it under the preference key dev_id, and returns the
 * stored value on every later call.
 */
package com.briroza.braun.help;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.briroza.braun.util.MFSPHelper;
import com.briroza.braun.util.StringUtils;

import java.util.UUID;

public class MFHelper {


    private static final String PREFS_DEVICE_ID = "dev_id";

    public static String getDeviceId(Context context) {
        String id = MFSPHelper.getString(PREFS_DEVICE_ID);
        if (StringUtils.notEmpty(id)) return id;
        UUID uuid;
        try {
            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (StringUtils.empty(androidId)) {
                uuid = UUID.randomUUID();
            } else {
                // nameUUIDFromBytes is deterministic, so the same ANDROID_ID gives the same id
                // again even after the preference is cleared. randomUUID is used only when
                // ANDROID_ID is empty.
                uuid = UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8"));
            }
            // The 36-character UUID text becomes 48 Base64 characters, and NO_WRAP keeps a
            // trailing newline out.
            String encodedUuid = Base64.encodeToString(uuid.toString().getBytes(), Base64.NO_WRAP);
            MFSPHelper.setString(PREFS_DEVICE_ID, encodedUuid);
            return encodedUuid;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception. Nothing is stored, so the next call tries again.
        return "";
    }
}
