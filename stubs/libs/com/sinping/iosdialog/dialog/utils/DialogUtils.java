// Stand-in for the iOS-style dialog library's DialogUtils: a small working replacement that shows
// one loading dialog (a spinner with a message) on android.app.Dialog and dismisses it.
package com.sinping.iosdialog.dialog.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DialogUtils {

    private static final DialogUtils INSTANCE = new DialogUtils();
    private Dialog mLoading;

    public static DialogUtils getInstants() {
        return INSTANCE;
    }

    public void showLoadingDialog(Context context, String message, boolean cancelable) {
        dismiss();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(new ProgressBar(context));
        if (!TextUtils.isEmpty(message)) {
            TextView text = new TextView(context);
            text.setText(message);
            root.addView(text);
        }
        mLoading = new Dialog(context);
        mLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mLoading.setContentView(root);
        mLoading.setCancelable(cancelable);
        mLoading.show();
    }

    public void dismiss() {
        if (mLoading != null && mLoading.isShowing()) {
            mLoading.dismiss();
        }
        mLoading = null;
    }
}
