/*
 * Keeps the unpacked web bundle under SD_DATA_WEB in step with the version the server publishes,
 * then signals the caller through Callback.onFinish. checkJSVersion compares the server's version
 * string with the one stored under VERSION_JS. On any difference it hands off to downloadSkinZip,
 * which fetches the archive, unpacks it in place of the dist folder and records the new version
 * only once unpacking succeeds. Each path in this code ends in onFinish, so callers can continue
 * from there.
 */
package com.briroza.braun.help;

import android.content.Context;

import com.briroza.braun.R;
import com.briroza.braun.okhttp.callback.FileCallBack;
import com.briroza.braun.okhttp.callback.StringCallback;
import com.briroza.braun.util.CommConstants;
import com.briroza.braun.util.DialogUtils;
import com.briroza.braun.util.FileUtils;
import com.briroza.braun.util.HttpManager;
import com.briroza.braun.util.MFSPHelper;
import com.briroza.braun.util.StringUtils;
import com.briroza.braun.util.ZipUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateJSManager {

    public interface Callback {
        void onFinish();

    }

    public static void checkJSVersion(final Context context, final Callback callback) {

        String versionJs = MFSPHelper.getString(CommConstants.VERSION_JS);

        // Seeding the stored version with cur_version_js makes a first run compare against the
        // bundled version instead of an empty string. Without the seed, the first run would always
        // download.
        if (StringUtils.empty(versionJs)) {
            MFSPHelper.setString(CommConstants.VERSION_JS, CommConstants.cur_version_js);
        }

        HttpManager.getJson(CommConstants.URL_JS_VERSION, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                e.printStackTrace();
                callback.onFinish();
            }

            @Override
            public void onResponse(String response) throws JSONException {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String version = jsonObject.getString("version");
                    String downloadUrl = jsonObject.getString("downloadURL");

                    // Any difference triggers the download, not only a newer version. For example,
                    // stored "1.2" and served "1.1" still replaces the bundle.
                    if (!version.equals(MFSPHelper.getString(CommConstants.VERSION_JS))) {

                        downloadSkinZip(context, version, downloadUrl, callback);

                    } else {
                        callback.onFinish();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFinish();
                }
            }
        });
    }

    private static void downloadSkinZip(final Context context, final String version, String downloadUrl, final Callback callback) {

        DialogUtils progressDownLoading = DialogUtils.getInstants();
        // The dialog cannot be dismissed by the user, so it stays up until the download's error or
        // finally branch dismisses it.
        progressDownLoading.showDownLoadingDialog(context, context.getString(R.string.downloading), false);
        progressDownLoading.getLoadingDialog().setCancelable(false);

        HttpManager.downloadFile(downloadUrl, new FileCallBack(CommConstants.SD_DOWNLOAD, "") {

            @Override
            public void onError(Call call, Exception e) {
                progressDownLoading.dismiss();
                callback.onFinish();
            }

            @Override
            public void onResponse(File file) throws JSONException {

                File webDist = new File(CommConstants.SD_DATA_WEB + "dist");
                File oldDist = new File(CommConstants.SD_DATA_WEB + "dist_old");
                try {
                    //旧包先移开，解压失败时放回
                    FileUtils.deleteFile(oldDist);
                    // If a dist_old left over from an earlier run were not deleted first, this
                    // rename would have a stale folder in its way.
                    webDist.renameTo(oldDist);
                    ZipUtils.upZipFile(file, CommConstants.SD_DATA_WEB);
                    FileUtils.deleteFile(oldDist);
                    // The version is saved only after extraction succeeds. A failed update
                    // therefore leaves the old version stored, and the next check retries.
                    MFSPHelper.setString(CommConstants.VERSION_JS, version);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Only IOException triggers the rollback: the partly extracted dist is deleted
                    // and the moved-aside copy is renamed back.
                    FileUtils.deleteFile(webDist);
                    oldDist.renameTo(webDist);
                } finally {
                    progressDownLoading.dismiss();
                    callback.onFinish();
                }

            }

            @Override
            public void inProgress(float progress, long total) {
                // The reported progress is multiplied by 100 before the dialog shows it; for
                // example, 0.42 becomes 42.
                progressDownLoading.setDownLoadProcess(progress * 100);
            }
        });
    }

}
