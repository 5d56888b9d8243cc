/*
 * Tests the JavaScript bridge the main screen's WebView exposes as eoopWebView. It calls the
 * bridge's methods by reflection, as the page would. It then checks the JavaScript the activity
 * evaluates back, along with toasts, started activities, dialogs, files and stored values. setUp
 * starts the local backend, stores a token, id and nickname for one account and builds a
 * MainActivity, so each test runs signed in. tearDown resets the static BaseApplication.LOCALE to
 * simplified Chinese, since it is shared across tests.
 */
package com.briroza.braun.view;

import static com.briroza.braun.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.briroza.braun.BaseApplication;
import com.briroza.braun.R;
import com.briroza.braun.help.MFHelper;
import com.briroza.braun.util.CommConstants;
import com.briroza.braun.util.FileUtils;
import com.briroza.braun.util.MFSPHelper;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.umeng.message.PushAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

import backend.Accounts;
import backend.BackendServer;
import backend.FileStore;
import backend.Home;
import backend.Upgrade;

/** The bridge jobs scan, share, images, language, session, upgrade, cache and network. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityBridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        BackendServer.start();
        MFSPHelper.setString("token", Accounts.issueToken("13800000007"));
        MFSPHelper.setString("id", Accounts.user("13800000007").getString("id"));
        MFSPHelper.setString("nickname", Accounts.user("13800000007").getString("nickname"));
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        BaseApplication.LOCALE = Locale.SIMPLIFIED_CHINESE;
    }

    /** Calls the bridge object the page sees, as the page would. */
    private Object call(String name, Object... args) throws Exception {
        // The shadow WebView hands back the object registered under the name the page uses.
        Object bridge = shadowOf((MFWebView) activity.findViewById(R.id.webview)).getJavascriptInterface("eoopWebView");
        // A method is picked only by name and argument count, and the first match wins. Arguments
        // must already have the runtime types it takes, such as Integer for an int.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private String lastJs() {
        // Only the most recently evaluated script is kept, so each callback must be checked before
        // the next bridge call.
        return shadowOf((MFWebView) activity.findViewById(R.id.webview)).getLastEvaluatedJavascript();
    }

    /**
     * gotoScan starts the scan screen for a result. The helper runs that screen with the same
     * intent, feeds it the code and returns its result to the main screen, which then evaluates a
     * script.
     */
    private String scan(String method, String code) throws Exception {
        call("gotoScan", method);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();
        scan.onScanQRCodeSuccess(code);
        shadowOf(activity).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        return lastJs();
    }

    @Test
    public void scanHandsTheCodeToTheNamedFunctionOrTheLoginCallback() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A named function receives the code as a quoted string. With an empty name, the login
        // JSON goes to gotoScanCallback with its inner quotes escaped.
        assertEquals("onScanned(\"ABC-123\")", scan("onScanned", "ABC-123"));
        assertEquals("gotoScanCallback(\"{\\\"action\\\":\\\"login\\\"}\")", scan("", "{\"action\":\"login\"}"));
    }

    @Test
    public void shareSendsWeChatTheRequestForItsSceneAndAnEmptyPictureFails() throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wechat);
        // Scene 1 is expected to map to the timeline and scene 2 to favourites, as the two checks
        // below show.
        call("shareWebPage", "Title", "Text", "http://127.0.0.1:18080/page", 1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, new SendMessageToWX.Req(shadowOf(app).getNextStartedActivity().getExtras()).scene);
        call("sharePicWithBase64", "data:image/png;base64," + Base64.encodeToString(png(), Base64.NO_WRAP), 2);
        SendMessageToWX.Req picture = new SendMessageToWX.Req(shadowOf(app).getNextStartedActivity().getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneFavorite, picture.scene);
        // The share result toast appears when the screen resumes after the share has gone out.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.share_succeed), ShadowToast.getTextOfLatestToast());
        // An empty base64 string cannot become a picture, so the share fails with its toast.
        call("sharePicWithBase64", "", 0);
        assertEquals(activity.getString(R.string.share_fail), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A 4×4 PNG keeps the saved, served and base64-encoded image small.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void imagesAreSavedToTheGalleryAndHandedToThePageAsBase64() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The image is served by the backend file store, and its path is appended to DMS_BASE_URL.
        String url = CommConstants.DMS_BASE_URL + FileStore.put("dot", "dot.png", png());
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.getParentFile().mkdirs();
        assertTrue(camera.createNewFile()); // a file where the folder should be: the write fails
        call("saveImageWithBase64", "data:image/png;base64," + Base64.encodeToString(png(), Base64.NO_WRAP));
        assertEquals("图片保存失败", ShadowToast.getTextOfLatestToast());
        assertTrue(camera.delete());
        call("saveImageWithBase64", "data:image/png;base64," + Base64.encodeToString(png(), Base64.NO_WRAP));
        // Once the blocking file is removed, saving creates the folder and writes exactly one
        // image.
        assertEquals(1, camera.list().length);
        call("saveImageWithUrl", url);
        // Saving from a URL downloads in the background, so the test waits for the second file.
        await(() -> camera.list().length == 2);
        // The third toast counts the failure, the first save and the URL save.
        await(() -> "图片已保存在相册中".equals(ShadowToast.getTextOfLatestToast()) && ShadowToast.shownToastCount() == 3);
        call("getImageByUrl", url);
        // The expected callback pairs the URL with the base64 of the copy stored under IMAGE_PATH
        // by its file name, and a repeat call must give the same script.
        String js = "getImageByUrlCallback('" + url + "','" + FileUtils.getBase64Pic(CommConstants.IMAGE_PATH + "/dot.png") + "')";
        assertEquals(js, lastJs());
        call("getImageByUrl", url);
        assertEquals(js, lastJs());
    }

    @Test
    public void languageIsStoredAndUsedByScreensOpenedAfter() throws Exception {
        // The language starts as zh_CN. changLan stores only the language code, "en" or "zh", and
        // screens built afterwards use that language's strings.
        assertEquals("zh_CN", call("currentLan"));
        call("changLan", "en_US");
        assertEquals("en_US", call("currentLan"));
        assertEquals("en", MFSPHelper.getString("language"));
        MainActivity next = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        assertEquals("Cache cleared", next.getString(R.string.clean_success));
        call("changLan", "zh_CN");
        assertEquals("zh", MFSPHelper.getString("language"));
    }

    @Test
    public void sessionGivesTheUserToThePageAndLogoutEndsIt() throws Exception {
        String id = MFSPHelper.getString("id");
        // h5InitConfig returns JSON with the stored user id, BASE_URL and the current language.
        com.alibaba.fastjson.JSONObject config = com.alibaba.fastjson.JSON.parseObject((String) call("h5InitConfig"));
        assertEquals(id, config.getString("userId"));
        assertEquals(CommConstants.BASE_URL, config.getString("h5BaseUrl"));
        assertEquals("zh_CN", config.getString("currentLan"));
        call("getCurrentUserInfo");
        assertTrue(lastJs(), lastJs().startsWith("getCurrentUserInfoCallback({") && lastJs().contains("\"userId\":\"" + id + "\""));
        // A cookie is set so that clearing cookies on logout can be observed.
        CookieManager.getInstance().setCookie(CommConstants.BASE_URL, "session=1");
        String deviceCode = MFHelper.getDeviceId(activity);
        String pushToken = PushAgent.getInstance(app).getRegistrationId();
        // The main screen registers the device with the backend under its device id and push
        // registration id in the background, so the test waits before logging out.
        await(() -> Home.DEVICES.containsKey(deviceCode) && pushToken.equals(Home.DEVICES.get(deviceCode).getString("pushDeviceCode")));
        call("userLogout");
        // Logout clears the device's push code on the server, then the stored token and cookies,
        // opens login and finishes the screen.
        await(() -> Home.DEVICES.get(deviceCode).getString("pushDeviceCode").isEmpty());
        assertEquals("", MFSPHelper.getString("token"));
        assertFalse(CookieManager.getInstance().hasCookies());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ssoLoginReturnsTheJsonToTheOpener() throws Exception {
        // The JSON is returned unchanged as the ssoLogin extra with RESULT_OK, and the screen
        // finishes.
        call("ssoLogin", "{\"ticket\":\"t1\"}");
        assertEquals(MainActivity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("{\"ticket\":\"t1\"}", shadowOf(activity).getResultIntent().getStringExtra("ssoLogin"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkAppVersionShowsTheDialogForANewerVersion() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A server version above 1.0.0 triggers the upgrade dialog. The finally block restores
        // 1.0.0 even if the wait times out, so other tests are not affected.
        Upgrade.setVersion("1.0.1");
        try {
            call("checkAppVersion");
            await(() -> ShadowDialog.getLatestDialog() != null);
        } finally {
            Upgrade.setVersion("1.0.0");
        }
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_version_title);
        // The dialog title is the found-version string formatted with the server's version.
        assertEquals(activity.getString(R.string.found_version_title, "1.0.1"), title.getText().toString());
    }

    @Test
    public void cleanAppCacheEmptiesTheUploadDownloadAndPictureFolders() throws Exception {
        // The files cover the upload folder, the TowerDownload folder and the picture folder,
        // including the nested biz1 folder, and every one must be gone after the call.
        File[] files = {new File(CommConstants.SD_UPLOAD, "a.jpg"),
                new File(Environment.getExternalStorageDirectory(), "Download/TowerDownload/b.pdf"),
                new File(CommConstants.SD_DATA_PIC, "c.jpg"), new File(CommConstants.SD_DATA_PIC, "biz1/d.jpg")};
        for (File f : files) {
            f.getParentFile().mkdirs();
            assertTrue(f.createNewFile());
        }
        call("cleanAppCache");
        for (File f : files) {
            assertFalse(f.getPath(), f.exists());
        }
        assertEquals(activity.getString(R.string.clean_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkAnswersFollowTheDeviceConnectivity() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // An active, connected mobile network should answer WWAN true, WiFi false and status
        // 'WWAN'.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        call("networkReachableViaWWAN");
        assertEquals("networkReachableViaWWANCallback(true)", lastJs());
        call("networkReachableViaWiFi");
        assertEquals("networkReachableViaWiFiCallback(false)", lastJs());
        call("networkReachabilityStatus");
        assertEquals("networkReachabilityStatusCallback('WWAN')", lastJs());
        // With no active network, reachability is false and the status is 'NONE'.
        shadowOf(cm).setActiveNetworkInfo(null);
        call("netWorkReachable");
        assertEquals("netWorkReachableCallback(false)", lastJs());
        call("networkReachabilityStatus");
        assertEquals("networkReachabilityStatusCallback('NONE')", lastJs());
    }
}
