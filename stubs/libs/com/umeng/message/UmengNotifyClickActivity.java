// Stand-in for the Umeng push SDK's UmengNotifyClickActivity, the screen a vendor push channel
// opens when a notification is tapped: once created, it hands its launching intent (the message
// JSON in the extra "body") to onMessage, after the subclass's onCreate has run.
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class UmengNotifyClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onMessage(getIntent());
            }
        });
    }

    public void onMessage(Intent intent) {
    }
}
