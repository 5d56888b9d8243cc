/*
 * Streams a response body to a file on OkHttp's thread and returns that File as the parsed result.
 * Progress reaches inProgress on the main thread through OkHttpUtils.post after each read, but
 * only when the reply states its length. onError only logs, so subclasses need override only
 * onResponse.
 */
package com.briroza.braun.okhttp.callback;

import android.util.Log;

import com.briroza.braun.okhttp.OkHttpUtils;
import com.briroza.braun.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Saves the reply to destFileDir/destFileName (the directory is created; an empty name takes the
 * URL's last path segment; a name that leads out of the directory is an error) and hands the file
 * to onResponse.
 */
public abstract class FileCallBack extends Callback<File> {
    private final String destFileDir;
    private final String destFileName;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File parseNetworkResponse(Response response) throws Exception {
        String name = destFileName;
        // With no name given, a URL path such as /files/report.pdf saves as "report.pdf".
        if (name == null || name.isEmpty()) {
            List<String> segments = response.request().url().pathSegments();
            name = segments.get(segments.size() - 1);
        }
        File dir = new File(destFileDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, name);
        // Checked before the file is opened, so a rejected name writes nothing; the exception
        // reaches onError through OkHttpUtils.
        if (!FileUtils.isInside(destFileDir, file.getPath())) {
            throw new IOException("file name leaves " + destFileDir + ": " + name);
        }
        ResponseBody body = response.body();
        // contentLength is -1 when the length is unknown, and the total > 0 test then skips every
        // progress update.
        final long total = body.contentLength();
        long sum = 0;
        byte[] buf = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                sum += len;
                if (total > 0) {
                    // E.g. 4096 of 16384 bytes gives 0.25; one post per read of up to 8192 bytes.
                    final float progress = sum * 1.0f / total;
                    OkHttpUtils.getInstance().post(() -> inProgress(progress, total));
                }
            }
        }
        return file;
    }

    @Override
    public void onError(Call call, Exception e) {
        Log.e("FileCallBack", "download failed", e);
    }
}
