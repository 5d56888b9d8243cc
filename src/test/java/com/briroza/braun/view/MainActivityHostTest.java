/*
 * Robolectric tests that drive MainActivity, the WebView host, against the local BackendServer.
 * Each test opens the activity with chosen intent extras and then acts as the page or the system
 * would: it calls the WebView client callbacks, invokes methods on the "eoopWebView" bridge and
 * delivers activity results. It then checks the loaded URLs, the evaluated JavaScript, view
 * visibility, started intents, popups and toasts. setUp stores a token, an id and a username for
 * one phone number before every test, so each activity opens already signed in. The js helpers
 * make each bridge call on a worker thread and then idle the main looper, so UI work the bridge
 * posts has finished before the assertions run.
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
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.briroza.braun.R;
import com.briroza.braun.help.MFHelper;
import com.briroza.braun.util.CommConstants;
import com.briroza.braun.util.MFSPHelper;
import com.umeng.message.PushAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import backend.Accounts;
import backend.BackendServer;
import backend.Home;
import io.agora.openvcall.ui.CallActivity;
import io.agora.openvcall.ui.DealerCallActivity;
import io.agora.openvcall.ui.MeetingCallActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityHostTest {

    /**
     * The URL that loads when the intent carries no "URL" extra; the first test shows that a
     * "task" extra of "news" appends "?index=news" to it.
     */
    private static final String HOME = "http://127.0.0.1:18080/bbraun-tower-h5/home";
    /**
     * The login code for the signed-in user; the device registration test expects it back as
     * "loginCode".
     */
    private static final String PHONE = "13800000701";

    /** MainActivity opens after sign-in, with the user's token and record stored. */
    @Before
    public void setUp() {
        BackendServer.start();
        // The token and id come from the backend's own account records, so anything fetched at
        // startup, such as empName, can be compared with Accounts.user(PHONE).
        MFSPHelper.setString("token", Accounts.issueToken(PHONE));
        MFSPHelper.setString("id", Accounts.user(PHONE).getString("id"));
        MFSPHelper.setString("username", PHONE);
    }

    /**
     * setup() takes the activity through create, start and resume. Tests that need pause, resume
     * or newIntent keep the returned controller rather than just the activity.
     */
    private static ActivityController<MainActivity> open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Only this helper sets "URL"; open(new Intent()) leaves it out, so HOME is loaded.
     */
    private static Intent page(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("URL", url);
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.webview);
    }

    /**
     * This is the latest popup the shadow application has seen, whichever activity showed it. It
     * serves both the more menu and the bless popups.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Only the last script is kept, so each assertion must come before the next call to the page.
     */
    private static String lastJs(Activity a) {
        return shadowOf(web(a)).getLastEvaluatedJavascript();
    }

    /** Calls the bridge method with this name and argument count on the JavaBridge thread, as the page does. */
    private static Object js(WebView view, String name, Object... args) throws Throwable {
        // The bridge is registered under "eoopWebView" only for pages on the app's own host; the
        // link test expects null for another site.
        Object bridge = shadowOf(view).getJavascriptInterface("eoopWebView");
        for (Method m : bridge.getClass().getMethods()) {
            // Overloads are told apart only by argument count. For example, openNewWebView with
            // three arguments and with four arguments resolve to different methods. A method that
            // lacks @JavascriptInterface is skipped, just as the page could not call it.
            if (m.getName().equals(name) && m.getParameterCount() == args.length && m.isAnnotationPresent(JavascriptInterface.class)) {
                // The bridge's class may not be public, and reflective calls on such a class fail
                // with IllegalAccessException unless this is set.
                m.setAccessible(true);
                AtomicReference<Object> result = new AtomicReference<>();
                AtomicReference<Throwable> error = new AtomicReference<>();
                // WebView calls interface methods off the main thread. Running the call on a
                // separate thread reproduces that, so any UI work the bridge does must be posted
                // to the main thread.
                Thread t = new Thread(() -> {
                    try {
                        result.set(m.invoke(bridge, args));
                    } catch (InvocationTargetException e) {
                        // The cause is unwrapped so the test fails with the bridge's own exception
                        // rather than the reflection wrapper.
                        error.set(e.getCause());
                    } catch (Exception e) {
                        error.set(e);
                    }
                }, "JavaBridge");
                t.start();
                t.join();
                // join waits for the bridge call to return. Idling the main looper then runs
                // whatever it posted, such as view changes or evaluateJavascript, before the
                // caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                if (error.get() != null) {
                    // An exception on the worker thread would otherwise be lost; it is rethrown
                    // here on the test thread.
                    throw error.get();
                }
                return result.get();
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object js(Activity a, String name, Object... args) throws Throwable {
        return js(web(a), name, args);
    }

    @Test
    public void pageHostLoadsThePageWithItsTitleBarAndMoreMenu() {
        // With no extras the home page loads, and a "task" extra selects a tab through the query
        // string.
        assertEquals(HOME, shadowOf(web(open(new Intent()).get())).getLastLoadedUrl());
        assertEquals(HOME + "?index=news", shadowOf(web(open(new Intent().putExtra("task", "news")).get())).getLastLoadedUrl());
        // A page opened with only a URL keeps its title bar gone. A received page title is still
        // written into the title text, even though the bar is hidden.
        MainActivity bare = open(page("http://127.0.0.1:18080/a")).get();
        assertEquals(View.GONE, bare.findViewById(R.id.common_top_layout).getVisibility());
        shadowOf(web(bare)).getWebChromeClient().onReceivedTitle(web(bare), "Page title");
        assertEquals("Page title", ((TextView) bare.findViewById(R.id.common_top_title)).getText().toString());

        // When a TITLE extra is given it wins over the title the page reports. isShowTitle makes
        // the bar visible.
        MainActivity a = open(page("http://127.0.0.1:18080/b").putExtra("TITLE", "Title").putExtra("isShowTitle", true)
                .putExtra("isShowMore", true)).get();
        shadowOf(web(a)).getWebChromeClient().onReceivedTitle(web(a), "Page title");
        assertEquals("Title", ((TextView) a.findViewById(R.id.common_top_title)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.common_top_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.common_top_right).getVisibility());
        // The more menu's third item copies the current URL, shows a toast and dismisses the menu.
        // Its second item reloads the page, and its first item finishes the activity. The item
        // views are clicked directly, so they respond even after the menu is dismissed.
        a.findViewById(R.id.iv_more).performClick();
        PopupWindow menu = popup();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.pop_linearlayout_3).performClick();
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://127.0.0.1:18080/b", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isShowing());
        menu.getContentView().findViewById(R.id.pop_linearlayout_2).performClick();
        assertEquals(1, shadowOf(web(a)).getReloadInvocations());
        menu.getContentView().findViewById(R.id.pop_linearlayout_1).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void phoneLinksAndOtherSitesOpenOutsideTheBridgedPage() {
        MainActivity a = open(new Intent()).get();
        WebView web = web(a);
        // An anchor hit-test result makes the navigation look like a user's tap on a link.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, null));
        // A link on the home site stays inside the WebView: false is returned and no activity is
        // started.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, HOME + "/next"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // A tel: link and a link to another site are both handed to an outside activity carrying
        // that Uri, and the WebView does not load them.
        for (String link : new String[]{"tel:10086", "https://other.example/page"}) {
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
            assertEquals(Uri.parse(link), shadowOf(a).getNextStartedActivity().getData());
        }
        assertNull(shadowOf(web(open(page("https://other.example/page")).get())).getJavascriptInterface("eoopWebView"));
    }

    @Test
    public void pageHostGoesBackHandsTheChosenFileToThePageAndShowsVideoFullScreen() {
        MainActivity a = open(new Intent()).get();
        WebView web = web(a);
        AtomicReference<Uri[]> picked = new AtomicReference<>(new Uri[0]);
        // The first chooser request comes without camera permission. Denying request code 1
        // answers the page's callback with null and shows the camera tip.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, picked::set, null);
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(picked.get());
        assertEquals(a.getString(R.string.camera_permission_tip), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Two history entries give the WebView somewhere to go back to. The left title button then
        // goes back one page instead of finishing the activity.
        shadowOf(web).pushEntryToHistory(HOME);
        shadowOf(web).pushEntryToHistory(HOME + "/next");
        a.findViewById(R.id.common_top_img_left).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());

        // Now that permissions are granted, the chooser opens at once. The Uri it returns reaches
        // the page as a one-element array.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, picked::set, null);
        ShadowActivity sa = shadowOf(a);
        Intent chooser = sa.peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri doc = Uri.parse("content://docs/1");
        sa.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(doc));
        assertEquals(doc, picked.get()[0]);

        View video = new View(a);
        WebChromeClient.CustomViewCallback hidden = () -> { };
        // While a custom view such as full-screen video is shown, the WebView is hidden and the
        // view is placed in videoContainer. Hiding it restores the WebView and detaches the view.
        shadowOf(web).getWebChromeClient().onShowCustomView(video, hidden);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(a.findViewById(R.id.videoContainer), video.getParent());
        shadowOf(web).getWebChromeClient().onHideCustomView();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertNull(video.getParent());
        // The title bar stays gone after video, because this activity was opened without
        // isShowTitle.
        assertEquals(View.GONE, a.findViewById(R.id.common_top_layout).getVisibility());

        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageEventsReachThePage() throws Throwable {
        ActivityController<MainActivity> c = open(page("http://127.0.0.1:18080/events"));
        MainActivity a = c.get();
        // The page receives refreshCalendar() as soon as it loads.
        assertEquals("refreshCalendar()", lastJs(a));
        // The page registers the name of its background callback. Pausing the activity then calls
        // that function with an empty string.
        js(a, "addEnterBackgroundNotification", "onBackground");
        c.pause();
        assertEquals("onBackground('')", lastJs(a));
        c.resume();
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered only when the main looper is idled; the page is then told the
        // network is up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onNetWorkChange(true)", lastJs(a));
        // A child page opened for a result makes this page call reLoad() when the child returns,
        // even if the child was cancelled.
        js(a, "openNewWebView", "http://127.0.0.1:18080/child", "Child", true);
        Intent child = shadowOf(a).peekNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(child, Activity.RESULT_CANCELED, null);
        assertEquals("reLoad()", lastJs(a));
    }

    @Test
    public void startUpStoresTheUserRegistersTheDeviceAndShowsTheBlessBubbles() throws Throwable {
        MainActivity a = open(new Intent()).get();
        // The user record is fetched in the background at startup. The test waits until the stored
        // empName matches the backend's.
        await(() -> Accounts.user(PHONE).getString("empName").equals(MFSPHelper.getString("empName")));
        String deviceCode = MFHelper.getDeviceId(a);
        // The device registers under its device id, with deviceType "2", the phone as loginCode
        // and the push registration id.
        await(() -> Home.DEVICES.containsKey(deviceCode));
        assertEquals(PHONE, Home.DEVICES.get(deviceCode).getString("loginCode"));
        assertEquals("2", Home.DEVICES.get(deviceCode).getString("deviceType"));
        String pushToken = PushAgent.getInstance(a).getRegistrationId();
        assertFalse(pushToken.isEmpty());
        assertEquals(pushToken, Home.DEVICES.get(deviceCode).getString("pushDeviceCode"));

        android.view.ViewGroup bubbles = a.findViewById(R.id.rl_web);
        // Once the bubbles are added, rl_web holds three children. The child at index 1 is a
        // draggable MoveImageView.
        await(() -> bubbles.getChildCount() == 3);
        MoveImageView bubble = (MoveImageView) bubbles.getChildAt(1);
        // The bubble image loads asynchronously; a width of 8 pixels shows the backend's bitmap
        // has arrived.
        await(() -> bubble.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) bubble.getDrawable()).getBitmap().getWidth() == 8);
        // Dragging from (5,5) to (-5000,-5000) pulls the bubble far past the top-left edge. After
        // a layout pass its left and top are both 0, so it is held at the corner and the layout
        // does not move it back.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -5000, -5000, 0));
        bubbles.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, bubble.getLeft() + bubble.getTop()); // dragged into the corner, it stays there
        // Two bless popups are shown one after another, for ids 1 and 2. Dismissing the first
        // through its own page's bridge leaves the second one showing.
        for (String id : new String[]{"1", "2"}) {
            PopupWindow popup = popup();
            assertTrue(popup.isShowing());
            WebView pop = popup.getContentView().findViewById(R.id.wv_popup_window);
            assertEquals(CommConstants.BASE_URL + "/bbraun-tower-h5/bless?id=" + id, shadowOf(pop).getLastLoadedUrl());
            js(pop, "dismiss");
            assertFalse(popup.isShowing());
        }
        // A second MainActivity opens its bubbles without showing a new popup, so the latest popup
        // is still the same object. Clicking the bubble at index 2 shows a popup again.
        PopupWindow last = popup();
        MainActivity again = open(new Intent()).get();
        await(() -> ((android.view.ViewGroup) again.findViewById(R.id.rl_web)).getChildCount() == 3);
        assertTrue(last == popup());
        bubbles.getChildAt(2).performClick();
        assertTrue(popup().isShowing());
    }

    @Test
    public void videoCallsCheckPermissionsOnceADayAndHandTheResultToThePage() throws Throwable {
        MainActivity a = open(new Intent()).get();
        ShadowActivity sa = shadowOf(a);
        // The arguments, in order, are the RTC token, RTM token, room name, room id, role, uid,
        // interview record id, CV URL and interviewer id. The first call goes through
        // CheckPermissionActivity before the call screen starts.
        js(a, "joinInterview", "rtc", "rtm", "room1", 11, 2, 501, "rec1", "http://cv", "int1");
        Intent check = sa.peekNextStartedActivityForResult().intent;
        assertEquals(CheckPermissionActivity.class.getName(), check.getComponent().getClassName());
        sa.receiveResult(check, Activity.RESULT_OK, null);
        // After the permission check returns OK, the call screen receives the token, room name,
        // uid and room id as extras.
        Intent call = sa.peekNextStartedActivityForResult().intent;
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("rtc", call.getStringExtra("accessToken"));
        assertEquals("room1", call.getStringExtra("ecHANEL"));
        assertEquals(501, call.getIntExtra("userId", 0));
        assertEquals(11, call.getIntExtra("roomId", 0));
        sa.receiveResult(call, Activity.RESULT_OK, new Intent().putExtra("interviewRecordId", "rec1")
                .putExtra("interviewerId", "int1").putExtra("role", 2));
        // The call screen's result reaches the page with each value quoted, including the integer
        // role 2.
        assertEquals("showCAT('rec1','int1','2')", lastJs(a));

        // Dealer calls take all their values as one JSON string. This time DealerCallActivity
        // starts directly, with no CheckPermissionActivity step before it.
        js(a, "joinDealerInterview", "{\"rtctoken\":\"rtc2\",\"rtmtoken\":\"rtm2\",\"roomName\":\"room2\",\"roomId\":12,"
                + "\"role\":1,\"uid\":502,\"interviewRecordId\":\"rec2\",\"interviewerId\":\"int2\"}");
        Intent dealer = sa.peekNextStartedActivityForResult().intent;
        assertEquals(DealerCallActivity.class.getName(), dealer.getComponent().getClassName());
        assertEquals(502, dealer.getIntExtra("userId", 0));
        assertEquals("room2", dealer.getStringExtra("ecHANEL"));
        sa.receiveResult(dealer, Activity.RESULT_OK, new Intent().putExtra("interviewRecordId", "rec2")
                .putExtra("interviewerId", "int2").putExtra("role", 1));
        assertEquals("showDealerCAT('rec2','int2','1')", lastJs(a));

        js(a, "joinMeetingInterview", "{\"rtctoken\":\"rtc3\",\"rtmtoken\":\"rtm3\",\"roomName\":\"room3\",\"roomId\":13,"
                + "\"role\":1,\"uid\":503,\"talkRecordId\":\"talk3\",\"evaluateStatus\":\"0\",\"avatar\":\"\"}");
        Intent meeting = sa.peekNextStartedActivityForResult().intent;
        assertEquals(MeetingCallActivity.class.getName(), meeting.getComponent().getClassName());
        assertEquals(503, meeting.getIntExtra("userId", 0));
        assertEquals("talk3", meeting.getStringExtra("talkRecordId"));
        // Starting a meeting also sets the call library's Constant.userId to the id stored in
        // setUp.
        assertEquals(Accounts.user(PHONE).getString("id"), io.agora.propeller.Constant.userId);
        sa.receiveResult(meeting, Activity.RESULT_OK, new Intent().putExtra("talkRecordId", "talk3")
                .putExtra("role", 1).putExtra("evaluateStatus", "0"));
        assertEquals("showMeetingCAT('talk3','1','0')", lastJs(a));
    }

    @Test
    public void navigationOpensChildPagesAndSetsTheChrome() throws Throwable {
        MainActivity a = open(page("http://127.0.0.1:18080/nav").putExtra("isShowTitle", true)).get();
        // A three-argument openNewWebView opens a child MainActivity that shows common_top_right.
        // The four-argument form with true shows the more icon, and openNewWebViewWithoutOption
        // hides both.
        js(a, "openNewWebView", "http://127.0.0.1:18080/c1", "C1", true);
        MainActivity child = open(shadowOf(a).getNextStartedActivity()).get();
        assertEquals("http://127.0.0.1:18080/c1", shadowOf(web(child)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, child.findViewById(R.id.common_top_right).getVisibility());
        js(a, "openNewWebView", "http://127.0.0.1:18080/c2", "C2", true, true);
        child = open(shadowOf(a).getNextStartedActivity()).get();
        assertEquals(View.VISIBLE, child.findViewById(R.id.iv_more).getVisibility());
        js(a, "openNewWebViewWithoutOption", "http://127.0.0.1:18080/c3", "C3", true);
        child = open(shadowOf(a).getNextStartedActivity()).get();
        assertEquals(View.GONE, child.findViewById(R.id.iv_more).getVisibility());
        assertEquals(View.GONE, child.findViewById(R.id.common_top_right).getVisibility());
        // goBack from a child page with no history finishes that child activity.
        js(child, "goBack");
        assertTrue(child.isFinishing());

        // "0" hides the back button and "1" shows it again.
        js(a, "isShowNavBackItem", "0");
        assertEquals(View.GONE, a.findViewById(R.id.common_top_img_left).getVisibility());
        js(a, "isShowNavBackItem", "1");
        assertEquals(View.VISIBLE, a.findViewById(R.id.common_top_img_left).getVisibility());
        // The colour string is parsed to ARGB, so "#FF0000" becomes 0xFFFF0000.
        js(a, "setStatusBarColor", "#FF0000");
        assertEquals(0xFFFF0000, a.getWindow().getStatusBarColor());
        // The icon count goes out as a BADGE_COUNT_UPDATE broadcast that names this activity's
        // class.
        js(a, "setAppIconNum", 3);
        Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).findFirst().get();
        assertEquals(3, badge.getIntExtra("badge_count", 0));
        assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }

    @Test
    public void pushMessageOpensItsPage() {
        // A push message whose mobileUrl is relative is opened as BASE_URL plus "/" plus that
        // path.
        ActivityController<MainActivity> c = open(new Intent().putExtra("pushMessage", "{\"mobileUrl\":\"bbraun-tower-h5/msg?id=9\"}"));
        Intent opened = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(CommConstants.BASE_URL + "/bbraun-tower-h5/msg?id=9", opened.getStringExtra("URL"));
        // A later push delivered through onNewIntent with the GOTOMESSAGE action opens the
        // absolute URL exactly as given.
        c.newIntent(new Intent(MainActivity.GOTOMESSAGE).putExtra("pushMessage", "{\"mobileUrl\":\"http://127.0.0.1:18080/m/10\"}"));
        assertEquals("http://127.0.0.1:18080/m/10", shadowOf(c.get()).getNextStartedActivity().getStringExtra("URL"));
    }
}
