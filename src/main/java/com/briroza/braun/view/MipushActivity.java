/*
 * Handles a tapped push notification delivered to this Umeng click activity. onMessage reads the
 * JSON string in the intent's "body" extra, takes its "extra" field, and passes it to
 * SplashActivity as "pushMessage" before this screen closes.
 */
package com.briroza.braun.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.briroza.braun.R;
import com.umeng.message.UmengNotifyClickActivity;

public class MipushActivity extends UmengNotifyClickActivity {
    private static String TAG = MipushActivity.class.getName();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_mipush);
    }

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        Log.d(TAG, "MipushActivity---->onMessage");
        String pushMessage = "";
        // Any parse failure, including a body that is not a JSON object, is only printed.
        // SplashActivity still starts, with pushMessage left empty.
        try {
            String body = intent.getStringExtra("body");
            if (!TextUtils.isEmpty(body)) {
                Log.i(TAG, body);
                JSONObject jsonObject = JSON.parseObject(body);
                pushMessage = jsonObject.getString("extra");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Intent splashIntent = new Intent(this, SplashActivity.class);
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        splashIntent.setAction(Intent.ACTION_VIEW);
        splashIntent.putExtra("pushMessage", pushMessage);
        // finish() after startActivity removes this pass-through screen once the splash screen has
        // been launched.
        startActivity(splashIntent);
        finish();
    }
}
