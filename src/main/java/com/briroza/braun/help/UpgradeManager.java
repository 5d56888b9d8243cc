/*
 * Checks the server for a newer app build and walks the user through upgrading, reporting each
 * outcome through the caller's Callback. checkAPKVersion fetches the version info and decides
 * whether to show the upgrade dialog. Confirming the dialog hands control back through doUpgrade,
 * and the caller can then use downloadAPP. downloadAPP warns when not on Wi-Fi, downloads the
 * package behind a progress dialog and launches the system installer. The only stored state
 * consulted is the set of cancelled versions read from MFSPHelper.
 */
package com.briroza.braun.help;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.briroza.braun.R;
import com.briroza.braun.okhttp.OkHttpUtils;
import com.briroza.braun.okhttp.callback.FileCallBack;
import com.briroza.braun.okhttp.callback.StringCallback;
import com.briroza.braun.util.ActivityUtils;
import com.briroza.braun.util.CommConstants;
import com.briroza.braun.util.DialogUtils;
import com.briroza.braun.util.FileUtils;
import com.briroza.braun.util.HttpManager;
import com.briroza.braun.util.MFSPHelper;

import java.io.File;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeManager {

    /**
     * Hooks for each outcome: showUpgrade just before the dialog, onAfter when no dialog appears,
     * onError on request or parse failure, onCancel when a version is declined, doUpgrade on
     * confirm.
     */
    public interface Callback{
        void showUpgrade();
        void onError();
        void onAfter();
        void onCancel(String versionName);
        void doUpgrade(Context context, String appDownloadUrl, String isForced, Callback callback, String versionName);
    }

    /**
     * Uses isTip true, so optional versions the user already declined are skipped silently.
     */
    public static void checkAPKVersion(Context context, String versionname, final Callback callback){
        checkAPKVersion(context, versionname, true, callback);
    }

    public static void checkAPKVersion(final Context context, String versionname, final boolean isTip, final Callback callback) {
        // The path carries the device id, a fixed segment and the current version name, separated
        // by "/".
        String url = CommConstants.URL_APP_INIT_INFO + "/" + MFHelper.getDeviceId(context) + "/2/" + versionname;
        HttpManager.getJson(url, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                callback.onError();
                e.printStackTrace();
            }

            @Override
            public void onResponse(String response) throws JSONException {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.optInt("code");
                    // Only code 0 counts as success; any other code reports onError, and toasts
                    // the server message only when isTip is false.
                    if(code == 0){
                        JSONObject upgradeValue = jsonObject.optJSONObject("data");
                        // getString throws on a missing field, and a missing data object leaves
                        // upgradeValue null; either way the catch below reports onError.
                        final String isForced = upgradeValue.getString("forceUpdate");
                        String updateMes = upgradeValue.getString("newChanges");
                        final String downloadUrl = upgradeValue.getString("downloadURL");
                        final String versionName = upgradeValue.optString("version");
                        // Skipped only when not forced ("T"), already in the cancelled set, and
                        // isTip is true. Example: forceUpdate "F", version "3.1" cancelled before,
                        // isTip true gives onAfter; the same reply with isTip false shows the
                        // dialog again.
                        if(!isForced.equals("T") && MFSPHelper.getStringSet("version_cancel_upgrade").contains(versionName) && isTip){
                            callback.onAfter();
                        }else{
                            callback.showUpgrade();
                            showUpgradeDialog(context, downloadUrl, isForced, updateMes, versionName, callback);
                        }
                    }else {
                        if(!isTip) {
                            Toast.makeText(context, jsonObject.optString("message"), Toast.LENGTH_LONG).show();
                        }
                        callback.onError();
                    }
                }catch (Exception e) {
                    callback.onError();
                }
            }
        });
    }

    /**
     * If the dialog cannot be shown, onAfter is called so the caller's flow still continues.
     */
    private static void showUpgradeDialog(final Context context, final String downloadUrl, final String isForced, String updateMes, final String versionName, final Callback callback){
        DialogUtils dialogUtil = DialogUtils.getInstants();
        try{
            dialogUtil.showVersionDialog(context, updateMes, isForced, versionName, new DialogUtils.setOnClick() {
                @Override
                public void confirmClick() {
                    callback.doUpgrade(context, downloadUrl, isForced, callback, versionName);
                }

                @Override
                public void closeClick() {
                    callback.onCancel(versionName);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            callback.onAfter();
        }
    }

    /**
     * Downloads at once on Wi-Fi, otherwise asks first. Declining a forced update finishes the
     * screen, so context must then be an Activity; declining an optional one reports onCancel.
     */
    public static void downloadAPP(final Context context, final String appDownloadUrl, final String isForced, final Callback callback, final String versionName) {
        if (!ActivityUtils.hasWIFIConection(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.wifi_tip));
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    appDownload(context, appDownloadUrl);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (isForced.equals("T")) {
                        ((Activity) context).finish();
                    } else {
                        dialog.dismiss();
                        callback.onCancel(versionName);
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            appDownload(context, appDownloadUrl);
        }
    }

    /**
     * The user cannot dismiss the progress dialog; it closes only on download error or success.
     */
    private static void appDownload(final Context context, String appDownloadUrl){
        final DialogUtils progressDownLoading = DialogUtils.getInstants();
        progressDownLoading.showDownLoadingDialog(context, context.getString(R.string.downloading), false);
        progressDownLoading.getLoadingDialog().setCancelable(false);
        final String destFileDir = CommConstants.SD_DOWNLOAD;
        // Keeps the text after the last "/", e.g. "x/files/app.apk" gives "app.apk"; with no "/",
        // -1 + 1 is 0 and the whole URL is used.
        final String destFileName = appDownloadUrl.substring(appDownloadUrl.lastIndexOf("/") + 1);
        OkHttpUtils.getWithToken().url(appDownloadUrl).build().execute(new FileCallBack(destFileDir, destFileName) {
            @Override
            public void inProgress(float progress, long total) {
                // Progress is scaled by 100 for display, so 0.42 is shown as 42.
                progressDownLoading.setDownLoadProcess(100 * progress);
            }

            @Override
            public void onBefore(Request request) {
            }

            @Override
            public void onAfter() {
            }

            @Override
            public void onError(Call call, Exception e) {
                progressDownLoading.dismiss();
                Toast.makeText(context, context.getString(R.string.get_file_error), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess() {
                progressDownLoading.dismiss();
                // The path is a plain concatenation, so SD_DOWNLOAD must end with a separator.
                installAPK(context, destFileDir + destFileName);
            }

            @Override
            public void onResponse(File response) throws JSONException {
            }

        });
    }


    private static void installAPK(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//7.0以上的系统适配
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileUtils.getFileUri(context, path);
            intent.setDataAndType(uri,"application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

}
