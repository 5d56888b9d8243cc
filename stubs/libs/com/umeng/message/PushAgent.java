// Stand-in for the Umeng push SDK's PushAgent. No push service runs here, so no registration id
// is ever given and getRegistrationId() stays empty.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent instance;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    /** The SDK counts app starts for its statistics; there is nothing to count here. */
    public void onAppStart() {
    }

    public String getRegistrationId() {
        return "";
    }
}
