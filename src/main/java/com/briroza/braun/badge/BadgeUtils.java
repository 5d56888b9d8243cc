package com.briroza.braun.badge;

import android.content.Context;
import android.content.Intent;

/**
 * Launcher icon badge. Launchers that show badges listen for the BADGE_COUNT_UPDATE broadcast.
 */
public class BadgeUtils {

    public static void setBadgeNum(Context context, Class<?> cls, int num) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", num);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", cls.getName());
        context.sendBroadcast(intent);
    }
}
