/*
 * Sets up process-wide state once at startup: it stores itself as a static instance, initialises
 * the preference helper and host, applies a saved language, prepares the local broadcast manager
 * and image loader, registers for push and installs a UI controller. The static members then serve
 * the whole app. A list of activities is kept by addActivity and popActivity and queried by
 * hasActivity, and thin wrappers go to the single LocalBroadcastManager. Those wrappers depend on
 * onCreate having run, because localBroadcastManager stays null until then.
 */
package com.briroza.braun;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briroza.braun.help.EOPUIController;
import com.briroza.braun.util.CommConstants;
import com.briroza.braun.util.MFSPHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.agora.openvcall.AGApplication;

public class BaseApplication extends AGApplication {

    /**
     * Set in onCreate; getInstance returns null if called before that.
     */
    private static BaseApplication instance;
    /**
     * Static and unsynchronized; each entry is a strong reference held until popActivity removes
     * it, and adding the same activity twice stores it twice.
     */
    private static final List<Activity> activities = new ArrayList<>();
    private static LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Initialised first because the language lookup two lines below reads through it.
        MFSPHelper.init(this);
        CommConstants.initHost(this);
        // Only "en" or "zh" changes LOCALE; any other stored value, or none, leaves LOCALE as it
        // already was.
        String language = MFSPHelper.getString("language");
        if ("en".equals(language)) {
            LOCALE = Locale.ENGLISH;
        } else if ("zh".equals(language)) {
            LOCALE = Locale.SIMPLIFIED_CHINESE;
        }
        // Must be assigned before any sendLocalBroadcast, registerLocalReceiver or
        // unregisterLocalReceiver call, all of which use it directly.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        initImageLoader(this);
        // The registration outcome is only logged, so a push failure never stops startup.
        PushAgent.getInstance(this).register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Log.i("BaseApplication", "push device token: " + deviceToken);
            }

            @Override
            public void onFailure(String code, String message) {
                Log.e("BaseApplication", "push register failed: " + code + " " + message);
            }
        });
        setUIController(new EOPUIController());
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void popActivity(Activity activity) {
        activities.remove(activity);
    }

    /** Whether the activity has been created and not yet destroyed. */
    public static boolean hasActivity(Activity activity) {
        // A null activity returns false without searching the list.
        return activity != null && activities.contains(activity);
    }

    public static void sendLocalBroadcast(Intent intent) {
        localBroadcastManager.sendBroadcast(intent);
    }

    public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
        localBroadcastManager.unregisterReceiver(receiver);
    }

    public static void initImageLoader(Context context) {
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
    }
}
