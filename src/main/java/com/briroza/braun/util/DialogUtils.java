/*
 * Lazily created singleton that holds at most one loading dialog at a time: a text spinner or a
 * download bar with a percent label. Version dialogs are built fresh on each call and are not
 * tracked. showLoading dismisses the current loading dialog before showing a new one, and dismiss
 * also drops the progress views, so setDownLoadProcess updates only a download dialog that is
 * still current.
 */
package com.briroza.braun.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briroza.braun.R;

import java.util.Set;

/**
 * The app's dialogs. One loading dialog (plain or download progress) is shared: showing one
 * replaces the other, and dismiss closes it. The version dialog is separate.
 */
public class DialogUtils {

    /**
     * Created on the first getInstants call; that call is not synchronized.
     */
    private static DialogUtils instance;

    /**
     * The current loading or download dialog, or null after dismiss.
     */
    private Dialog loadingDialog;
    /**
     * Set only by showDownLoadingDialog, so non-null means the current dialog is a download one.
     */
    private ProgressBar downloadProgress;
    private TextView downloadPercent;

    public interface setOnClick {
        void confirmClick();

        void closeClick();
    }

    public static DialogUtils getInstants() {
        if (instance == null) {
            instance = new DialogUtils();
        }
        return instance;
    }

    public Dialog getLoadingDialog() {
        return loadingDialog;
    }

    public void showLoadingDialog(Context context, String msg, boolean cancelable) {
        View view = showLoading(context, R.layout.dialog_loading, cancelable);
        ((TextView) view.findViewById(R.id.dialog_loading_text)).setText(msg);
    }

    public void showDownLoadingDialog(Context context, String title, boolean cancelable) {
        View view = showLoading(context, R.layout.dialog_download, cancelable);
        ((TextView) view.findViewById(R.id.dialog_download_title)).setText(title);
        // Kept so that later setDownLoadProcess calls can update this dialog.
        downloadProgress = view.findViewById(R.id.dialog_download_progress);
        downloadPercent = view.findViewById(R.id.dialog_download_percent);
    }

    /** percent from 0 to 100. */
    public void setDownLoadProcess(float percent) {
        // Both guards fail after dismiss or while a plain loading dialog shows; 42.7 is truncated
        // and shows 42 and "42%".
        if (downloadProgress != null) {
            downloadProgress.setProgress((int) percent);
            downloadPercent.setText((int) percent + "%");
        }
    }

    public void dismiss() {
        // The fields are cleared even when the dialog was already gone, so a following show starts
        // clean.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
        downloadProgress = null;
        downloadPercent = null;
    }

    /**
     * Shows the new version and its changes; "close" is hidden for a forced update ("T"). Either
     * button closes the dialog before calling back; "close" first puts the version off, so that the
     * start's check skips it.
     */
    public void showVersionDialog(Context context, String updateMes, String isForced, String versionName, final setOnClick onClick) {
        // Inflated against a parent so that the layout's own width stays.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_version, new FrameLayout(context), false);
        // Not cancelable, so neither the back key nor an outside tap closes it; only the two
        // buttons do.
        final Dialog dialog = newDialog(context, view, false);
        ((TextView) view.findViewById(R.id.dialog_version_title)).setText(context.getString(R.string.found_version_title, versionName));
        ((TextView) view.findViewById(R.id.dialog_version_message)).setText(updateMes);
        View close = view.findViewById(R.id.dialog_version_close);
        // Only the exact string "T" hides close; any other value, including null, leaves it
        // visible.
        close.setVisibility("T".equals(isForced) ? View.GONE : View.VISIBLE);
        close.setOnClickListener(v -> {
            dialog.dismiss();
            // Being a Set, a version put off twice is stored once.
            Set<String> putOff = MFSPHelper.getStringSet("version_cancel_upgrade");
            putOff.add(versionName);
            MFSPHelper.setStringSet("version_cancel_upgrade", putOff);
            onClick.closeClick();
        });
        view.findViewById(R.id.dialog_version_confirm).setOnClickListener(v -> {
            dialog.dismiss();
            onClick.confirmClick();
        });
        dialog.show();
    }

    private View showLoading(Context context, int layout, boolean cancelable) {
        dismiss();
        // Inflated with no parent, so the root gets no layout params and newDialog uses plain
        // setContentView.
        View view = LayoutInflater.from(context).inflate(layout, null);
        loadingDialog = newDialog(context, view, cancelable);
        loadingDialog.show();
        return view;
    }

    private static Dialog newDialog(Context context, View view, boolean cancelable) {
        Dialog dialog = new Dialog(context);
        // Must come before setContentView, since Android throws when a window feature is requested
        // after content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A view inflated against a parent keeps its own width and height this way; one inflated
        // without a parent takes the dialog window's defaults.
        if (view.getLayoutParams() == null) {
            dialog.setContentView(view);
        } else {
            dialog.setContentView(view, view.getLayoutParams());
        }
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
