/*
 * Drives the app's entry points under Robolectric against the local backend: app links, push taps,
 * QR scans from a camera frame or a direct result, the permission check screen and an expired
 * token. Each test builds an activity with its intent and reads from its shadow which activity it
 * starts next. It often builds that next activity from the intent to follow the chain. setUp
 * starts the backend and stores a freshly issued token, so every test begins signed in. tearDown
 * clears the static MainActivity.activity so that a main screen built in one test cannot change
 * where a later test's links and pushes go.
 */
package com.briroza.braun.view;

import static com.briroza.braun.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briroza.braun.BaseApplication;
import com.briroza.braun.R;
import com.briroza.braun.util.CommConstants;
import com.briroza.braun.util.MFSPHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import backend.Accounts;
import backend.BackendServer;
import backend.Qr;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

/** App link, push click, QR scan, the pre-call permission check and token expiry. */
@RunWith(RobolectricTestRunner.class)
public class EntryActivitiesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        BackendServer.start();
        // The token is issued by the backend for this phone number, so the screens' requests are
        // accepted as coming from a signed-in user.
        MFSPHelper.setString("token", Accounts.issueToken("13600000001"));
    }

    @After
    public void tearDown() {
        MainActivity.activity = null;
    }

    private static String loadedUrl(MainActivity main) {
        // Reads the last URL the shadow saw loaded into the main screen's WebView.
        return shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void appLinkStartsTheSplashOrBringsTheMainScreenWithTheTask() {
        // The task value is encoded twice: Uri decoding turns %2520 into %20, and the expected
        // extra "meeting list" shows that the link screen decodes it once more.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/open?task=meeting%2520list"));
        // With no main screen built yet, the link is expected to start the splash and pass the
        // task on.
        Activity first = Robolectric.buildActivity(AppLinksActivity.class, link).setup().get();
        Intent splash = shadowOf(first).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("meeting list", splash.getStringExtra("task"));

        // Building a main screen first is what makes the second identical link go straight to it
        // instead of the splash.
        Robolectric.buildActivity(MainActivity.class).setup();
        Activity second = Robolectric.buildActivity(AppLinksActivity.class, link).setup().get();
        Intent forward = shadowOf(second).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());
        // CLEAR_TOP is required so that the running main screen is brought forward rather than
        // stacked.
        assertTrue((forward.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, forward).setup().get();
        // The main screen turns the task into the index parameter of the home page under BASE_URL.
        assertEquals(CommConstants.BASE_URL + "/bbraun-tower-h5/home?index=meeting list", loadedUrl(main));
    }

    /** The push screen hands the tapped message to the splash; what the splash then starts, past its permission dialog. */
    private static Intent tapPush(String extra) throws Exception {
        // The extra is spliced in raw, so callers can pass either a JSON object or a JSON string
        // literal.
        String body = "{\"display_type\":\"notification\",\"body\":{\"title\":\"面试提醒\"},\"extra\":" + extra + "}";
        Activity push = Robolectric.buildActivity(MipushActivity.class, new Intent().putExtra("body", body)).setup().get();
        // The push screen starts the splash only after looper work, so the looper is run until an
        // intent appears.
        await(() -> shadowOf(push).peekNextStartedActivity() != null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(push).getNextStartedActivity()).setup().get();
        // Both storage permissions are answered as denied under request code 9, and the splash is
        // still expected to go on.
        splash.onRequestPermissionsResult(9, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Permission-request intents the splash may have started are skipped; the first other
        // intent, or null, is what the tap leads to.
        while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            next = shadowOf(splash).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void pushClickGoesThroughTheSplashToTheMessagesPage() throws Exception {
        // With no main screen running, the tap reaches a new main screen through the splash. That
        // screen then opens the message page in another main screen, with mobileUrl appended to
        // BASE_URL after a slash.
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class,
                tapPush("{\"openType\":\"h5\",\"mobileUrl\":\"bbraun-tower-h5/message?id=7\"}")).setup();
        Intent page = shadowOf(running.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(CommConstants.BASE_URL + "/bbraun-tower-h5/message?id=7", page.getStringExtra("URL"));

        // With the main screen running, a tap goes to that screen, and a push with no message starts nothing.
        assertNull(tapPush("\"\""));
        Intent toMain = tapPush("{\"mobileUrl\":\"bbraun-tower-h5/notice?id=88\"}");
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // Both flags must be set; any other flags on the intent are masked out.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                toMain.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // Delivers the intent to the running screen as Android would for SINGLE_TOP, and that
        // screen then opens the notice page.
        running.newIntent(toMain);
        assertEquals(CommConstants.BASE_URL + "/bbraun-tower-h5/notice?id=88", shadowOf(running.get()).getNextStartedActivity().getStringExtra("URL"));
    }

    /** The camera's next preview frame (NV21) showing a QR code of text. */
    private static byte[] frame(String text, Camera.Size size) throws Exception {
        // The QR side is half the preview height. For a 640×480 preview the code is 240×240 and is
        // drawn from column 160 and row 120.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height / 2, size.height / 2);
        // NV21 holds width × height luma bytes followed by half as many interleaved chroma bytes:
        // 640 × 480 × 3 / 2 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        // Luma is set to white and chroma to 128, the neutral value, so the frame is grey-scale
        // before the dark modules are drawn.
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    // Only luma bytes are written: each dark module becomes black at its offset
                    // row and column.
                    nv21[(y + size.height / 4) * size.width + x + size.width / 4] = 0;
                }
            }
        }
        return nv21;
    }

    @Test
    public void scannedCodeOpensThePageTheServerGives() throws Exception {
        // Camera id 0 must be known to the shadow camera for the scanner view to open a camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // A code added with true is expected to open its page in the main screen; the OUTSIDE code
        // below, added with false, opens through ACTION_VIEW.
        Qr.add("BRAUN-EVENT-2024", "https://event.example/checkin", true);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ZXingView view = scan.findViewById(R.id.zxingview);
        SurfaceView preview = (SurfaceView) view.getChildAt(0);
        // Calling surfaceCreated by hand on each registered callback is what starts the scanner's
        // camera preview in this test.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // Reads the scanner view's private camera field by reflection, so this depends on that
        // field name in the library.
        Camera camera = ReflectionHelpers.getField(view, "camera");
        // The frame is sized to the camera's own preview size. Decoding and the server lookup
        // finish asynchronously, hence the wait that follows.
        shadowOf(camera).invokePreviewCallback(frame("BRAUN-EVENT-2024", camera.getParameters().getPreviewSize()));
        await(() -> shadowOf(scan).peekNextStartedActivity() != null);
        Intent page = shadowOf(scan).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://event.example/checkin", page.getStringExtra("URL"));
    }

    /**
     * Builds a scan screen with an optional type extra and hands it the text as if it had been
     * decoded, without using the camera.
     */
    private static ScanActivity scan(String type, String text) {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, new Intent().putExtra("type", type)).setup().get();
        scan.onScanQRCodeSuccess(text);
        return scan;
    }

    @Test
    public void scanResultsByKind() throws Exception {
        // A login action in JSON returns RESULT_OK with login set to "Y". With type callBack the
        // raw text comes back as result. Empty text only shows the scan error toast.
        ScanActivity login = scan(null, "{\"action\":\"login\",\"uuid\":\"a1\"}");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("Y", shadowOf(login).getResultIntent().getStringExtra("login"));
        ScanActivity callBack = scan("callBack", "ORDER-42");
        assertEquals("ORDER-42", shadowOf(callBack).getResultIntent().getStringExtra("result"));
        scan(null, "");
        assertEquals(app.getString(R.string.scan_error), ShadowToast.getTextOfLatestToast());

        Qr.add("OUTSIDE", "https://outside.example/", false);
        ScanActivity outside = scan(null, "OUTSIDE");
        await(() -> shadowOf(outside).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(outside).getNextStartedActivity().getAction());
        // A code the server does not know, if it is a URL, is expected to open in the main screen
        // as the URL extra.
        ScanActivity unknown = scan(null, "https://plain.example/page");
        await(() -> shadowOf(unknown).peekNextStartedActivity() != null);
        assertEquals("https://plain.example/page", shadowOf(unknown).getNextStartedActivity().getStringExtra("URL"));
    }

    @Test
    public void permissionCheckShowsGrantsAndReturns() {
        // Two granted permissions and one denied: each checkbox mirrors its permission, and a
        // denial shows the settings button.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Activity check = Robolectric.buildActivity(CheckPermissionActivity.class).setup().get();
        assertTrue(((CheckBox) check.findViewById(R.id.network_check)).isChecked());
        assertTrue(((CheckBox) check.findViewById(R.id.camera_check)).isChecked());
        assertFalse(((CheckBox) check.findViewById(R.id.record_check)).isChecked());
        assertEquals(View.VISIBLE, check.findViewById(R.id.setting).getVisibility());
        // The dialog button returns RESULT_OK and finishes the screen.
        check.findViewById(R.id.dialog_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        assertTrue(check.isFinishing());

        Activity again = Robolectric.buildActivity(CheckPermissionActivity.class).setup().get();
        again.findViewById(R.id.setting).performClick();
        // The settings button opens this app's details page in system settings through a package:
        // URI and sets no OK result, so the code stays RESULT_CANCELED.
        Intent settings = shadowOf(again).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void expiredTokenReturnsToLogin() throws Exception {
        // LocalBroadcastManager is a singleton that outlives the test's application in the shared
        // sandbox: give this application its own, as a fresh process would have.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // BaseApplication keeps a broadcast manager in a static field, so it is pointed at the new
        // instance to keep its senders and receivers on the same one.
        ReflectionHelpers.setStaticField(BaseApplication.class, "localBroadcastManager", LocalBroadcastManager.getInstance(app));
        // The backend does not accept this token, so the next request the app makes should meet a
        // token-expired answer.
        MFSPHelper.setString("token", "expired-token");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The scan's server lookup is the request that carries the expired token.
        scan(null, "BRAUN-EVENT-2024");
        await(() -> MFSPHelper.getString("token").isEmpty());
        // The login screen is started from the application context, and the stored token has
        // already been cleared by the time it opens.
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(app.getString(R.string.token_exceed), ShadowToast.getTextOfLatestToast());
    }
}
