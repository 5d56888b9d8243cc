/*
 * Reads the screen width in pixels from the context's display metrics.
 */
package io.agora.propeller.ui;

import android.content.Context;

public class ViewUtil {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
