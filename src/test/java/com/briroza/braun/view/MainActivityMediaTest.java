/*
 * Robolectric tests of MainActivity's media, file and location bridge methods. setUp clears
 * FileProvider's cached roots, starts the backend, stores a token, grants every permission and
 * opens the activity on a BASE_URL page, so its bridge is registered. Each test calls bridge
 * methods as the page would, answers the camera, picker or crop request the activity starts, and
 * then waits for the page callback by polling the last evaluated JavaScript. The helpers started
 * and answer consume and reply to started activities in order, and jsonArg turns a callback's
 * argument back into JSON.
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
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.briroza.braun.R;
import com.briroza.braun.util.CommConstants;
import com.briroza.braun.util.MFSPHelper;
import com.yuyh.library.imgsel.ui.ISListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import backend.Accounts;
import backend.BackendServer;
import backend.FileStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMediaTest {

    /**
     * activity, web and bridge are rebuilt in setUp for each test.
     */
    private MainActivity activity;
    private WebView web;
    private Object bridge;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots in a static map, which outlives each test's temporary folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        BackendServer.start();
        MFSPHelper.setString("token", Accounts.issueToken("13900000007"));
        Application app = RuntimeEnvironment.getApplication();
        // Granting every permission up front sends each request straight to its camera, recorder
        // or location step. The denial test revokes some of them again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The page is on BASE_URL, so the "eoopWebView" bridge is registered for it.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("URL", CommConstants.BASE_URL + "/page")).setup().get();
        web = activity.findViewById(R.id.webview);
        bridge = shadowOf(web).getJavascriptInterface("eoopWebView");
    }

    /** Calls the bridge as the page does: eoopWebView.name(args). */
    private void page(String name, Object... args) throws Exception {
        // The method is called on the test thread, and the first public method whose name and
        // argument count match is used. Results that arrive asynchronously are picked up later by
        // awaitJs.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private String js() {
        String last = shadowOf(web).getLastEvaluatedJavascript();
        // Before any script has run the value is null. Mapping it to "" lets awaitJs test
        // startsWith safely.
        return last == null ? "" : last;
    }

    /** Waits for the page to receive a call of fn and returns its whole text. */
    private String awaitJs(String fn) throws Exception {
        // Only the last evaluated script is seen. A call to the same function left over from
        // earlier in the test already satisfies this wait, so callers must first wait for
        // something that tells the new call apart.
        await(() -> js().startsWith(fn + "("));
        return js();
    }

    /** The JSON object the page receives as fn's argument (bare or as a quoted string). */
    private JSONObject jsonArg(String fn) throws Exception {
        String call = awaitJs(fn);
        // The text between "fn(" and the final ")" is taken and one pair of surrounding single
        // quotes removed. For example, getImageFormNative('{"a":1}') yields {"a":1}.
        return JSON.parseObject(call.substring(fn.length() + 1, call.length() - 1).replaceAll("^'|'$", ""));
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // ISO-8859-1 maps each byte to one char, so callers can check raw byte values such as
            // 0xFF.
            return new String(BackendServer.readAll(in), StandardCharsets.ISO_8859_1);
        }
    }

    /** The activity the app started last, checked for its action; the test answers it as that app would. */
    private Intent started(String action) {
        // getNextStartedActivity removes the intent from the queue, so each request is answered
        // once, in the order it was started.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, request.getAction());
        return request;
    }

    private void answer(Intent request, Intent result) {
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    }

    /** The camera app: writes the picture to EXTRA_OUTPUT and answers RESULT_OK. */
    private void takePicture(byte[] picture) throws Exception {
        Intent request = started(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera request must carry EXTRA_OUTPUT; the picture goes there rather than into the
        // result, which is answered with null data.
        Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file behind the app's FileProvider Uri (its external_cache root); opening the Uri
        // itself needs java.io opened to reflection on this JVM.
        assertEquals("external_cache", out.getPathSegments().get(0));
        // A Uri path such as "/external_cache/x.jpg" maps to the file x.jpg inside the external
        // cache directory.
        Files.write(new File(activity.getExternalCacheDir(), out.getPath().substring("/external_cache/".length())).toPath(), picture);
        answer(request, null);
    }

    private File picture(String name, String content) throws Exception {
        // Source pictures are written to the internal cache, apart from the external cache the app
        // uses for its own images.
        File f = new File(activity.getCacheDir(), name);
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    private static String b64(String s) {
        return java.util.Base64.getEncoder().encodeToString(s.getBytes());
    }

    @Test
    public void photoTakenForABizKeyIsKeptOfflineRenamedAndUploaded() throws Exception {
        // A photo taken for bizKey "visit1" comes back as base64, with its bizKey and a temporary
        // name ending in "_temp.jpg".
        page("showTakePhoto", "visit1");
        takePicture("photo".getBytes());
        JSONObject got = jsonArg("getImageFormNative");
        assertEquals(b64("photo"), got.getString("base64Str"));
        assertEquals("visit1", got.getString("bizKey"));
        String temp = got.getString("fileName");
        assertTrue(temp, temp.endsWith("_temp.jpg"));

        // An empty name lists no images before the rename, so the temporary file is not yet
        // counted among the kept ones.
        page("getLocalImage", "visit1", "");
        assertEquals("getLocalImageCallback([])", awaitJs("getLocalImageCallback"));
        page("renameFileNameWithBizkey", "visit1", temp);
        assertEquals("renameFileNameCallback(true)", awaitJs("renameFileNameCallback"));
        // Renaming drops "_temp" from the name, for example "x_temp.jpg" becomes "x.jpg". After
        // that the image can be found under its new name.
        String kept = temp.replace("_temp", "");
        page("getLocalImage", "visit1", kept);
        assertTrue(awaitJs("getLocalImageCallback").contains("\"fileName\":\"" + kept + "\""));

        // After a successful upload the local copy is no longer found, and the callback gets no
        // argument. An unknown name fails to upload.
        page("uploadImage", "visit1", kept);
        assertEquals("uploadImageCallback(true)", awaitJs("uploadImageCallback"));
        page("getLocalImage", "visit1", kept);
        assertEquals("getLocalImageCallback()", awaitJs("getLocalImageCallback"));
        page("uploadImage", "visit1", "gone.jpg");
        assertEquals("uploadImageCallback(false)", awaitJs("uploadImageCallback"));
        Files.write(new File(activity.getExternalCacheDir(), "notes.txt").toPath(), "notes".getBytes());
        // A name that climbs out of the bizKey folder finds nothing. A bizKey that climbs out
        // starts no camera and creates no folder.
        page("getLocalImage", "visit1", "../../../notes.txt");
        assertEquals("getLocalImageCallback()", awaitJs("getLocalImageCallback"));
        page("showTakePhoto", "../../visit2");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(activity.getExternalCacheDir(), "visit2").exists());
    }

    @Test
    public void photoPickedWithoutBizKeyIsUploaded() throws Exception {
        File src = picture("picked.jpg", "picked");
        page("showImagePicker", "");
        // With an empty bizKey the picked file is uploaded at once, and its fileUrl on the DMS
        // server returns the same bytes.
        answer(started(Intent.ACTION_PICK), new Intent().setData(Uri.fromFile(src)));
        JSONObject got = jsonArg("getImageFormNative");
        assertTrue(got.getString("fileName").endsWith("_temp.jpg"));
        assertEquals("picked", fetch(CommConstants.DMS_BASE_URL + got.getString("fileUrl")));
    }

    @Test
    public void clippedPhotoAnswersWithBase64() throws Exception {
        // No crop app: the picked picture itself.
        page("imagePickerWithClip");
        answer(started(Intent.ACTION_PICK), new Intent().setData(Uri.fromFile(picture("whole.jpg", "whole"))));
        assertEquals("getImageBase64('" + b64("whole") + "')", awaitJs("getImageBase64"));

        // With a crop app: what it writes to EXTRA_OUTPUT.
        ComponentName crop = new ComponentName("com.android.gallery", "CropActivity");
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(crop);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(crop, filter);
        page("takePhotoWithClip");
        takePicture("uncut".getBytes());
        Intent request = started("com.android.camera.action.CROP");
        Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop request's EXTRA_OUTPUT path is used as a plain file path. Only what is written
        // there reaches the page.
        Files.write(new File(out.getPath()).toPath(), "cut".getBytes());
        answer(request, new Intent());
        assertEquals("getImageBase64('" + b64("cut") + "')", awaitJs("getImageBase64"));
    }

    @Test
    public void multiplePickerAnswersWithEachPicture() throws Exception {
        // The limit is 2. Three pictures are picked, and only the first two are sent to the page,
        // in order.
        page("multipleImagePicker", 2);
        Intent list = shadowOf(activity).getNextStartedActivity();
        // The library's list screen is built from the activity's request. It starts its own
        // picker, which the test answers with three files as ClipData.
        ISListActivity picker = Robolectric.buildActivity(ISListActivity.class, list).setup().get();
        Intent get = shadowOf(picker).getNextStartedActivity();
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("", Uri.fromFile(picture("a.jpg", "a"))));
        picked.getClipData().addItem(new ClipData.Item(Uri.fromFile(picture("b.jpg", "b"))));
        picked.getClipData().addItem(new ClipData.Item(Uri.fromFile(picture("c.jpg", "c"))));
        shadowOf(picker).receiveResult(get, Activity.RESULT_OK, picked);
        // The list screen's result code and intent are handed back to MainActivity, as the
        // framework would do when that screen finishes.
        shadowOf(activity).receiveResult(list, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("getMultipleImageFormNative([\"" + b64("a") + "\",\"" + b64("b") + "\"])",
                awaitJs("getMultipleImageFormNative"));
    }

    @Test
    public void voiceIsRecordedAsMp3AndUploaded() throws Exception {
        // The microphone gives silence at its own pace.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        View popup = activity.findViewById(R.id.chat_voice_popup);
        page("startRecord");
        assertEquals(View.VISIBLE, popup.getVisibility());
        // Ending a recording at once shows the too-short hint.
        page("endRecord");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.voice_rcd_hint_tooshort).getVisibility());

        page("startRecord");
        // A recording of just over a second is long enough. It is encoded, uploaded, and its
        // download URL is passed to the page.
        Thread.sleep(1100);
        page("endRecord");
        assertEquals(View.GONE, popup.getVisibility());
        String url = awaitJs("getRecordUrl").replaceAll("^getRecordUrl\\('(.*)'\\)$", "$1");
        assertTrue(url, url.startsWith(CommConstants.DMS_BASE_URL + "/file/download/"));
        // MP3 frame headers begin with a 0xFF sync byte, so the first byte shows the upload is MP3
        // data.
        assertEquals(0xFF, fetch(url).charAt(0));

        // Cancelling leaves the number of files in the MP3 folder unchanged.
        int kept = new File(CommConstants.SD_DATA_MP3).list().length;
        page("startRecord");
        page("cancelRecord");
        assertEquals(View.GONE, popup.getVisibility());
        assertEquals(kept, new File(CommConstants.SD_DATA_MP3).list().length);
        // The source is static and would carry into later tests if it were not cleared here.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void fileIsDownloadedOpenedAndDeleted() throws Exception {
        String url = CommConstants.DMS_BASE_URL + FileStore.put("doc7", "plan.pdf", "plan".getBytes());
        page("downloadFileUrl", url, "plan.pdf");
        // A successful download reports result "1" and the local path of the saved file.
        JSONObject got = jsonArg("downloadFileUrlCallBack");
        assertEquals("1", got.getString("result"));
        File file = new File(got.getString("path"));
        assertEquals("plan", new String(Files.readAllBytes(file.toPath())));
        page("downloadFileUrl", url, "../plan.pdf");
        // The earlier successful callback is still the last script, so the test waits for the new
        // call, which names "../plan.pdf", before reading its result.
        await(() -> js().contains("../plan.pdf"));
        assertEquals("0", jsonArg("downloadFileUrlCallBack").getString("result"));
        // The traversing name fails with result "0" and writes nothing outside the download
        // folder.
        assertFalse(new File(file.getParentFile().getParentFile(), "plan.pdf").exists());

        page("openFileWithFileName", "plan.pdf");
        Intent chooser = started(Intent.ACTION_CHOOSER);
        // Opening the file by name offers a chooser that wraps a view intent with the pdf type.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        page("deleteFileWithFileName", "plan.pdf");
        assertEquals("deleteFileWithFileNameCallBack(true)", awaitJs("deleteFileWithFileNameCallBack"));
        assertFalse(file.exists());
        // Deleting a second time fails and shows a toast. A traversing name also fails and leaves
        // the outside file in place.
        page("deleteFileWithFileName", "plan.pdf");
        assertEquals("deleteFileWithFileNameCallBack(false)", awaitJs("deleteFileWithFileNameCallBack"));
        assertEquals("文件不存在或已删除", ShadowToast.getTextOfLatestToast());
        File outside = new File(file.getParentFile().getParentFile(), "keep.pdf");
        Files.write(outside.toPath(), "keep".getBytes());
        page("deleteFileWithFileName", "../keep.pdf");
        assertEquals("deleteFileWithFileNameCallBack(false)", awaitJs("deleteFileWithFileNameCallBack"));
        assertTrue(outside.exists());

        // The older forms take a local path.
        File doc = picture("old.pdf", "old");
        // openDocument and deleteDocument take full paths, and each outcome is reported with a
        // toast.
        page("openDocument", doc.getPath());
        started(Intent.ACTION_CHOOSER);
        page("deleteDocument", doc.getPath());
        assertFalse(doc.exists());
        assertEquals("文件删除成功！", ShadowToast.getTextOfLatestToast());
        page("deleteDocument", "/file/old.pdf");
        assertEquals("本地文件不存在！", ShadowToast.getTextOfLatestToast());
        // This four-argument form is checked only for having created the FILE_PATH folder.
        page("downloadFileUrl", "/file/x", "x.pdf", "pdf", "1KB");
        assertTrue(new File(CommConstants.FILE_PATH).isDirectory());
    }

    @Test
    public void locationReachesThePage() throws Exception {
        ShadowLocationManager lm = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // The GPS fix is set before the page asks for its location.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2304);
        here.setLongitude(121.4737);
        lm.simulateLocation(here);
        page("getDeviceLocation");
        JSONObject got = jsonArg("getDeviceLocationCallback");
        // The app asks for BD-09 ("bd09ll"): the device's WGS-84 fix shifted a few hundred metres.
        assertEquals(31.234311, got.getDoubleValue("latitude"), 1e-6);
        // The tolerance is 1e-6 degrees.
        assertEquals(121.484781, got.getDoubleValue("longitude"), 1e-6);
    }

    @Test
    public void deniedPermissionsAndGpsOffShowTheirTips() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        page("showTakePhoto", "visit1");
        // Each denial is delivered with the request code the activity uses for that request: 8 for
        // the camera, 6 for audio and 0 for location. Each one shows its own tip.
        activity.onRequestPermissionsResult(8, new String[]{Manifest.permission.CAMERA}, denied);
        assertEquals(activity.getString(R.string.camera_permission_tip), ShadowToast.getTextOfLatestToast());
        page("startRecord");
        activity.onRequestPermissionsResult(6, new String[]{Manifest.permission.RECORD_AUDIO}, denied);
        assertEquals(activity.getString(R.string.record_permission_tip), ShadowToast.getTextOfLatestToast());
        page("getDeviceLocation");
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, denied);
        assertEquals(activity.getString(R.string.location_permission_tip), ShadowToast.getTextOfLatestToast());

        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With the GPS provider disabled, a location request shows a different tip,
        // location_permission_tip1.
        page("getDeviceLocation");
        assertEquals(activity.getString(R.string.location_permission_tip1), ShadowToast.getTextOfLatestToast());
    }
}
