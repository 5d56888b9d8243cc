/*
 * Base for the app's screens. On creation it applies the language from AGApplication.LOCALE,
 * registers with BaseApplication and copies the "pushMessage" and "task" extras into fields, and
 * onDestroy unregisters it.
 */
package com.briroza.braun.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.briroza.braun.BaseApplication;

import io.agora.openvcall.AGApplication;
import io.agora.propeller.AppLanguageUtils;

public class BaseActivity extends AppCompatActivity {

    public String pushMessage = "";
    public String task = "";
    public Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any layout that a subclass inflates after calling super.onCreate, so that
        // layout uses the chosen language.
        AppLanguageUtils.changeAppLanguage(this, AGApplication.LOCALE.getLanguage());
        mContext = this;
        BaseApplication.addActivity(this);
        // getStringExtra returns null when an extra is absent, which replaces the "" defaults, so
        // subclasses must null-check these fields.
        pushMessage = getIntent().getStringExtra("pushMessage");
        task = getIntent().getStringExtra("task");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseApplication.popActivity(this);
    }

    public final void showLongToast(final String msg) {
        // Posting to the UI thread lets background callbacks call this directly, and the
        // application context keeps the toast from holding this activity.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
