/*
 * Robolectric tests that start a local BackendServer before each test and run the app's network
 * layer against it. The tests cover the version check and APK download and install, file upload
 * metadata, the bearer token header, 401 handling with its local broadcast, single-line base64
 * output, and file-download callbacks. Asynchronous results are gathered into atomic references or
 * lists, and the tests poll through await until a condition holds before asserting.
 */
package com.briroza.braun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.briroza.braun.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.briroza.braun.help.UpgradeManager;
import com.briroza.braun.module.UploadMode;
import com.briroza.braun.okhttp.OkHttpUtils;
import com.briroza.braun.okhttp.callback.FileCallBack;
import com.briroza.braun.okhttp.callback.StringCallback;
import com.briroza.braun.task.UploadCallback;
import com.briroza.braun.util.CommConstants;
import com.briroza.braun.util.FileUtils;
import com.briroza.braun.util.HttpManager;
import com.briroza.braun.util.MFSPHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;
import okhttp3.Call;

/**
 * The Robolectric runner lets Looper, Dialog, Toast and activity code run on the JVM with shadow
 * inspection.
 */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    /**
     * Started fresh in setUp; tests add their own routes to it with route.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        server = BackendServer.start();
    }

    /**
     * Compares the current looper with the main looper, to check that callbacks are delivered on
     * the UI thread.
     */
    private static boolean onMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Records whether showUpgrade and onError were called; doUpgrade forwards to downloadAPP so a
     * test can start a download with its own URL.
     */
    private static class Upgrade implements UpgradeManager.Callback {
        boolean shown, error;

        public void showUpgrade() { shown = true; }
        public void onError() { error = true; }
        public void onAfter() { }
        public void onCancel(String versionName) { }
        public void doUpgrade(Context context, String url, String isForced, UpgradeManager.Callback cb, String versionName) {
            UpgradeManager.downloadAPP(context, url, isForced, cb, versionName);
        }
    }

    @Test
    public void newerVersionShowsDialogAndConfirmInstallsTheDownloadedApk() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives the activity an active, connected Wi-Fi network before the version check runs.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);

        Upgrade callback = new Upgrade();
        // The running version "0.9.0" is older than the offered one, so the dialog must appear and
        // its title must contain "1.0.0".
        UpgradeManager.checkAPKVersion(activity, "0.9.0", false, callback);
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(callback.shown);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.dialog_version_title)).getText().toString().contains("1.0.0"));

        // Confirming must end in an ACTION_VIEW intent with the APK mime type, and the downloaded
        // file in SD_DOWNLOAD must match the server's copy byte for byte.
        dialog.findViewById(R.id.dialog_version_confirm).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(CommConstants.SD_DOWNLOAD, "braun-1.0.0.apk");
        assertArrayEquals(Files.readAllBytes(new File(BackendServer.DATA, "braun-1.0.0.apk").toPath()),
                Files.readAllBytes(apk.toPath()));

        // A download of a missing file shows a progress dialog, which must close on failure and
        // leave a get_file_error toast.
        callback.doUpgrade(activity, CommConstants.DMS_BASE_URL + "/file/download/missing.apk", "F", callback, "1.0.0");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        await(() -> !progress.isShowing());
        assertEquals(activity.getString(R.string.get_file_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Upgrade callback = new Upgrade();
        // With the same version, the check reports through onError instead of showUpgrade, and no
        // dialog is ever created.
        UpgradeManager.checkAPKVersion(activity, "1.0.0", true, callback);
        await(() -> callback.error);
        assertFalse(callback.shown);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Holds the exception, the response, or the string "null" for a null response, because a null
     * reference means no answer yet and await would never end. A failure fails the test, and a
     * null response returns null.
     */
    private static UploadMode upload(File file) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        HttpManager.uploadFile(null, file, new UploadCallback<UploadMode>() {
            @Override
            public void onError(Exception e) {
                result.set(e);
            }

            @Override
            public void onResponse(UploadMode response) {
                result.set(response != null ? response : "null");
            }
        });
        await(() -> result.get() != null);
        assertFalse(String.valueOf(result.get()), result.get() instanceof Exception);
        return result.get() instanceof UploadMode ? (UploadMode) result.get() : null;
    }

    @Test
    public void uploadGivesTheStoredFilesSizeAndExtension() throws Exception {
        // The text mixes multi-byte UTF-8 characters with ASCII, so its byte count differs from
        // its character count; the reported size must equal file.length(), which is in bytes.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "面试记录 interview notes".getBytes(StandardCharsets.UTF_8));
        UploadMode mode = upload(file);
        assertEquals(file.length(), mode.getFileSize());
        assertEquals("txt", mode.getFileExtension());
        assertEquals("notes.txt", mode.getFileName());

        // This route answers only {"code":0} and carries no file data. Pointing URL_UPLOAD at it
        // makes the upload deliver a null response, so upload returns null.
        server.route("/test/no-upload", ex -> BackendServer.reply(ex, 200, "application/json",
                "{\"code\":0}".getBytes(StandardCharsets.UTF_8)));
        CommConstants.URL_UPLOAD = CommConstants.BASE_URL + "/test/no-upload";
        assertNull(upload(file));
    }

    @Test
    public void tokenHeaderAndMainThreadDelivery() throws Exception {
        // Echoes the authorization header back; String.valueOf turns a missing header into "null".
        server.route("/test/echo", ex -> BackendServer.reply(ex, 200, "text/plain",
                String.valueOf(ex.getRequestHeaders().getFirst("authorization")).getBytes(StandardCharsets.UTF_8)));
        // The stored token must arrive prefixed as "Bearer t-123".
        MFSPHelper.setString("token", "t-123");
        AtomicReference<String> reply = new AtomicReference<>();
        List<Boolean> threads = new ArrayList<>();
        OkHttpUtils.getWithToken().url(CommConstants.BASE_URL + "/test/echo").build().execute(new StringCallback() {
            @Override
            public void onResponse(String response) {
                threads.add(onMainThread());
                reply.set(response);
            }
        });
        await(() -> reply.get() != null);
        assertEquals("Bearer t-123", reply.get());
        // A list equal to [true] proves there was exactly one callback and that it ran on the main
        // thread.
        assertEquals(List.of(true), threads);
    }

    @Test
    public void errorBodyIsTheMessageAndExpiryIsBroadcast() throws Exception {
        // The server answers with status 401 and this JSON body, which the error message must
        // equal.
        String body = "{\"code\":401,\"msg\":\"用户凭证已过期\"}";
        server.route("/test/expired", ex -> BackendServer.reply(ex, 401, "application/json",
                body.getBytes(StandardCharsets.UTF_8)));
        AtomicReference<String> broadcast = new AtomicReference<>();
        // Captures the "body" extra of the "simple.login.receive" broadcast, which must carry the
        // token_exceed string.
        BaseApplication.registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.set(intent.getStringExtra("body"));
            }
        }, new IntentFilter("simple.login.receive"));
        AtomicReference<String> message = new AtomicReference<>();
        HttpManager.getJsonWithToken(CommConstants.BASE_URL + "/test/expired", new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                // The error path must run on the main thread; super.onError keeps the base
                // handling.
                assertTrue(onMainThread());
                message.set(e.getMessage());
                super.onError(call, e);
            }

            @Override
            public void onResponse(String response) {
                // A 401 must never reach the success path.
                fail("a 401 is an error");
            }
        });
        await(() -> message.get() != null && broadcast.get() != null);
        assertEquals(body, message.get());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.token_exceed), broadcast.get());
    }

    @Test
    public void base64OfAPictureIsOneLineThatDecodesBack() throws Exception {
        // 300 bytes counting 0 to 255 and then wrapping to 0 to 43 through the byte cast. They
        // encode to 400 characters, long enough that a line-wrapping encoder would break them.
        byte[] bytes = new byte[300];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "b64.jpg");
        Files.write(pic.toPath(), bytes);
        String base64 = FileUtils.getBase64Pic(pic.getPath());
        // A line break in the output would fail here, and java.util's basic decoder would also
        // reject it.
        assertFalse(base64.contains("\n"));
        assertArrayEquals(bytes, java.util.Base64.getDecoder().decode(base64));
    }

    @Test
    public void fileCallBackCreatesTheFolderAndNamesTheFileFromTheUrl() throws Exception {
        // The folder does not exist yet, so the callback must create it. The expected file name is
        // the URL's last segment.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "new/folder");
        List<Float> progress = new ArrayList<>();
        List<String> events = new ArrayList<>();
        HttpManager.downloadFile(CommConstants.DMS_BASE_URL + "/file/download/apk/braun-1.0.0.apk", new FileCallBack(dir.getPath(), "") {
            @Override
            public void inProgress(float p, long total) {
                progress.add(p);
            }

            @Override
            public void onResponse(File response) {
                events.add((onMainThread() ? "main:" : "other:") + response.getPath());
            }

            @Override
            public void onSuccess() {
                events.add("success");
            }
        });
        // Waits for both onResponse and onSuccess, then checks that the response came first on the
        // main thread with the expected path, followed by success.
        await(() -> events.size() == 2);
        assertEquals(List.of("main:" + new File(dir, "braun-1.0.0.apk").getPath(), "success"), events);
        // The last progress value must be exactly 1.
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
    }
}
