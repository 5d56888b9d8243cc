/*
 * Invisible trampoline for incoming links. It URL-decodes the "task" query parameter and forwards
 * it to SplashActivity when BaseApplication does not hold MainActivity, or otherwise to the
 * existing MainActivity. Without link data it starts the app's launcher intent.
 */
package com.briroza.braun.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.briroza.braun.BaseApplication;
import com.briroza.braun.util.StringUtils;

import java.net.URLDecoder;

public class AppLinksActivity extends Activity {

    String task = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Uri data = getIntent().getData();
        if (data != null) {
            task = data.getQueryParameter("task");
            try {
                if (StringUtils.notEmpty(task)) {
                    // Turns "a%20b" or "a+b" into "a b". If decoding throws, task keeps its raw
                    // value.
                    task = URLDecoder.decode(task, "utf-8");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i("BaseActivity", "value1 = " + task);

            if (!BaseApplication.hasActivity(MainActivity.activity)) {
                startActivity(new Intent(this, SplashActivity.class).putExtra("task", task));
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("task", task);
                // CLEAR_TOP removes the activities stacked above the existing MainActivity so that
                // it comes to the front with the new task extra.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else {
            PackageManager pm = getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
            startActivity(launchIntent);
        }
        // Finishing in onResume keeps this screen out of the back stack and stops the forwarding
        // from running again on a later resume.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
