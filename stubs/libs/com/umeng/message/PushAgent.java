// Stand-in for the Umeng push SDK's PushAgent. No push service runs here: register() gives the
// device a random token once per install, kept in the app's preferences across starts, and hands
// it to the callback on the main thread; getRegistrationId() is empty until then.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushAgent {
    private static PushAgent instance;
    private Context context;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    private SharedPreferences store() {
        return context.getSharedPreferences("umeng_push_standin", Context.MODE_PRIVATE);
    }

    /** The SDK counts app starts for its statistics; there is nothing to count here. */
    public void onAppStart() {
    }

    public void register(final IUmengRegisterCallback callback) {
        if (getRegistrationId().isEmpty()) {
            store().edit().putString("deviceToken", UUID.randomUUID().toString().replace("-", "")).commit();
        }
        final String token = getRegistrationId();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(token);
            }
        });
    }

    public String getRegistrationId() {
        return store().getString("deviceToken", "");
    }
}
