package com.briroza.braun.view;

import static com.briroza.braun.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.briroza.braun.R;
import com.briroza.braun.help.MFHelper;
import com.briroza.braun.util.CommConstants;
import com.briroza.braun.util.MFSPHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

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

    private static final String HOME = "http://127.0.0.1:18080/bbraun-tower-h5/home";
    private static final String PHONE = "13800000701";

    /** MainActivity opens after sign-in, with the user's token and record stored. */
    @Before
    public void setUp() {
        BackendServer.start();
        MFSPHelper.setString("token", Accounts.issueToken(PHONE));
        MFSPHelper.setString("id", Accounts.user(PHONE).getString("id"));
        MFSPHelper.setString("username", PHONE);
    }

    private static ActivityController<MainActivity> open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static Intent page(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("URL", url);
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.webview);
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String lastJs(Activity a) {
        return shadowOf(web(a)).getLastEvaluatedJavascript();
    }

    /** Calls the bridge method with this name and argument count on the JavaBridge thread, as the page does. */
    static Object js(WebView view, String name, Object... args) throws Throwable {
        Object bridge = shadowOf(view).getJavascriptInterface("eoopWebView");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                AtomicReference<Object> result = new AtomicReference<>();
                AtomicReference<Throwable> error = new AtomicReference<>();
                Thread t = new Thread(() -> {
                    try {
                        result.set(m.invoke(bridge, args));
                    } catch (InvocationTargetException e) {
                        error.set(e.getCause());
                    } catch (Exception e) {
                        error.set(e);
                    }
                }, "JavaBridge");
                t.start();
                t.join();
                shadowOf(Looper.getMainLooper()).idle();
                if (error.get() != null) {
                    throw error.get();
                }
                return result.get();
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object js(Activity a, String name, Object... args) throws Throwable {
        return js(web(a), name, args);
    }

    @Test
    public void pageHostLoadsThePageWithItsTitleBarAndMoreMenu() {
        assertEquals(HOME, shadowOf(web(open(new Intent()).get())).getLastLoadedUrl());
        assertEquals(HOME + "?index=news", shadowOf(web(open(new Intent().putExtra("task", "news")).get())).getLastLoadedUrl());
        MainActivity bare = open(page("http://127.0.0.1:18080/a")).get();
        assertEquals(View.GONE, bare.findViewById(R.id.common_top_layout).getVisibility());
        shadowOf(web(bare)).getWebChromeClient().onReceivedTitle(web(bare), "Page title");
        assertEquals("Page title", ((TextView) bare.findViewById(R.id.common_top_title)).getText().toString());

        MainActivity a = open(page("http://127.0.0.1:18080/b").putExtra("TITLE", "Title").putExtra("isShowTitle", true)
                .putExtra("isShowMore", true)).get();
        shadowOf(web(a)).getWebChromeClient().onReceivedTitle(web(a), "Page title");
        assertEquals("Title", ((TextView) a.findViewById(R.id.common_top_title)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.common_top_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.common_top_right).getVisibility());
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
    public void pageHostGoesBackHandsTheChosenFileToThePageAndShowsVideoFullScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity a = open(new Intent()).get();
        WebView web = web(a);
        shadowOf(web).pushEntryToHistory(HOME);
        shadowOf(web).pushEntryToHistory(HOME + "/next");
        a.findViewById(R.id.common_top_img_left).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());

        AtomicReference<Uri[]> picked = new AtomicReference<>();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, picked::set, null);
        ShadowActivity sa = shadowOf(a);
        Intent chooser = sa.peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri doc = Uri.parse("content://docs/1");
        sa.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(doc));
        assertEquals(doc, picked.get()[0]);

        View video = new View(a);
        WebChromeClient.CustomViewCallback hidden = () -> { };
        shadowOf(web).getWebChromeClient().onShowCustomView(video, hidden);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(a.findViewById(R.id.videoContainer), video.getParent());
        shadowOf(web).getWebChromeClient().onHideCustomView();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertNull(video.getParent());
        assertEquals(View.GONE, a.findViewById(R.id.common_top_layout).getVisibility());

        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageEventsReachThePage() throws Throwable {
        ActivityController<MainActivity> c = open(page("http://127.0.0.1:18080/events"));
        MainActivity a = c.get();
        assertEquals("refreshCalendar()", lastJs(a));
        js(a, "addEnterBackgroundNotification", "onBackground");
        c.pause();
        assertEquals("onBackground('')", lastJs(a));
        c.resume();
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onNetWorkChange(true)", lastJs(a));
        js(a, "openNewWebView", "http://127.0.0.1:18080/child", "Child", true);
        Intent child = shadowOf(a).peekNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(child, Activity.RESULT_CANCELED, null);
        assertEquals("reLoad()", lastJs(a));
    }

    @Test
    public void startUpStoresTheUserRegistersTheDeviceAndShowsTheBlessBubbles() throws Throwable {
        String phone = PHONE;
        MainActivity a = open(new Intent()).get();
        await(() -> Accounts.user(phone).getString("empName").equals(MFSPHelper.getString("empName")));
        String deviceCode = MFHelper.getDeviceId(a);
        await(() -> Home.DEVICES.containsKey(deviceCode));
        assertEquals(phone, Home.DEVICES.get(deviceCode).getString("loginCode"));
        assertEquals("2", Home.DEVICES.get(deviceCode).getString("deviceType"));

        android.view.ViewGroup bubbles = a.findViewById(R.id.rl_web);
        await(() -> bubbles.getChildCount() == 3);
        assertTrue(bubbles.getChildAt(1) instanceof MoveImageView);
        for (String id : new String[]{"1", "2"}) {
            PopupWindow popup = popup();
            assertTrue(popup.isShowing());
            WebView pop = popup.getContentView().findViewById(R.id.wv_popup_window);
            assertEquals(CommConstants.BASE_URL + "/bbraun-tower-h5/bless?id=" + id, shadowOf(pop).getLastLoadedUrl());
            js(pop, "dismiss");
            assertFalse(popup.isShowing());
        }
        PopupWindow last = popup();
        MainActivity again = open(new Intent()).get();
        await(() -> ((android.view.ViewGroup) again.findViewById(R.id.rl_web)).getChildCount() == 3);
        assertTrue(last == popup());
        bubbles.getChildAt(2).performClick();
        assertTrue(popup().isShowing());
    }
}
