/*
 * Static helpers for activities: a one-second click debounce, window dimming, a check that an
 * intent has a handler, and network state read from ConnectivityManager's active network.
 * lastClickTime is one static value shared by every caller.
 */
package com.briroza.braun.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

public class ActivityUtils {

    private static long lastClickTime;

    /** True when the previous call was less than a second ago. */
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        // Every call moves lastClickTime, fast or not: calls at 0, 600 and 1200 ms return false,
        // true, true.
        boolean fast = now - lastClickTime < 1000;
        lastClickTime = now;
        return fast;
    }

    /** Dims the window behind a popup: alpha 1 is normal, smaller is darker. */
    public static void darkenBackground(Activity activity, float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(lp);
    }

    /** Whether some activity can handle the intent. */
    public static boolean isAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, the ones an
        // implicit startActivity can reach.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean hasWIFIConection(Context context) {
        return "WIFI".equals(getNetWorkType(context));
    }

    /** "WIFI", "WWAN" (mobile data) or "NONE". */
    public static String getNetWorkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // Any connected type other than Wi-Fi, not just mobile data, reports "WWAN".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "WWAN";
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which both callers treat as not connected.
        return cm.getActiveNetworkInfo();
    }
}
