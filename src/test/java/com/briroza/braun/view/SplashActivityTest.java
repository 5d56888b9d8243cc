/*
 * Checks the launch screen under Robolectric. With a splash set on the test backend, the first
 * launch fetches it and moves on to login, and the next launch shows the saved image or video. The
 * image test also follows a tap into a web page and a launch left during its countdown; the video
 * test skips with the button. A third test puts off an upgrade prompt and sees it stay away until
 * a newer version is offered. A fourth denies storage and lands on the main screen with the launch
 * extras. Launches share state through MFSPHelper, which holds a non-empty value under
 * CommConstants.URL_DOWN plus the name Splash.show returns once that file is fetched.
 */
package com.briroza.braun.view;

import static com.briroza.braun.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.briroza.braun.R;
import com.briroza.braun.util.CommConstants;
import com.briroza.braun.util.MFSPHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.Accounts;
import backend.BackendServer;
import backend.Splash;
import backend.Upgrade;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Both storage permissions. They are granted before every test so a splash can be saved, and
     * denied again in the storage test.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void setUp() {
        BackendServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        // After every test the backend splash goes back to a png with no link and a countdown of
        // 3, so a video or link set by one test does not reach the next.
        Splash.show("png", Splash.png(), "", 3);
    }

    /** A launch that ends on its own: the next screen it opens. */
    private static Intent next(SplashActivity splash) throws Exception {
        // peek leaves the started intent queued and get then removes it, so calling next twice on
        // one screen returns two successive screens.
        await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void imageIsFetchedForTheNextLaunchThenShownWithCountdownAndLink() throws Exception {
        // The countdown of 3 given here is the number the second launch's skip button shows first.
        String name = Splash.show("png", Splash.png(), "https://news.example/today", 3);
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), next(first).getComponent().getClassName());
        // The first launch moves on before the download ends, so the test waits for the name's
        // entry before starting the launch that shows it.
        await(() -> !MFSPHelper.getString(CommConstants.URL_DOWN + name).isEmpty());

        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView skip = second.findViewById(R.id.skip_btn);
        await(() -> skip.getVisibility() == View.VISIBLE);
        assertEquals(String.format(second.getString(R.string.count_down), 3), skip.getText().toString());
        // Tapping the splash opens a web screen with the link and a title bar. The two calls to
        // next then show that the screen still goes on to login and finishes.
        second.findViewById(R.id.splash_frame).performClick();
        Intent web = next(second);
        assertEquals("https://news.example/today", web.getStringExtra("URL"));
        assertTrue(web.getBooleanExtra("isShowTitle", false));
        assertEquals(LoginActivity.class.getName(), next(second).getComponent().getClassName());
        assertTrue(second.isFinishing());

        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        TextView counting = left.get().findViewById(R.id.skip_btn);
        await(() -> counting.getVisibility() == View.VISIBLE);
        left.pause().stop().destroy(); // the user leaves during the countdown
        // Four seconds of main-looper time cover the three-second countdown, so the null check
        // below shows that the destroyed screen started nothing when its count ran out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void videoIsFetchedThenPlayedWithASkipButton() throws Exception {
        // An mp4 splash with no link and a countdown of 0; the saved path keeps the .mp4 ending,
        // which the second launch checks.
        String name = Splash.show("mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}, "", 0);
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        next(first);
        await(() -> !MFSPHelper.getString(CommConstants.URL_DOWN + name).isEmpty());

        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        VideoView video = second.findViewById(R.id.vv_splash);
        await(() -> video.getVisibility() == View.VISIBLE);
        assertTrue(shadowOf(video).getVideoPath().endsWith(".mp4"));
        assertTrue(video.isPlaying());
        second.findViewById(R.id.skip_btn).performClick();
        assertEquals(LoginActivity.class.getName(), next(second).getComponent().getClassName());
    }

    @Test
    public void aVersionPutOffIsSkippedOnTheNextStartAndALaterOneShowsAgain() throws Exception {
        Splash.show("png", Splash.png(), "", 0);
        // The finally puts the reported version back to 1.0.0 even when an assertion fails, so
        // later launches in other tests get no upgrade prompt.
        try {
            Upgrade.setVersion("1.2.0");
            SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // Closing the prompt puts version 1.2.0 off and lets this launch go on to login.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_version_close).performClick();
            assertEquals(LoginActivity.class.getName(), next(first).getComponent().getClassName());

            // Clearing the dialog record lets the null check below tell whether the following
            // launch showed any dialog at all.
            ShadowDialog.reset();
            assertEquals(LoginActivity.class.getName(), next(Robolectric.buildActivity(SplashActivity.class).setup().get()).getComponent().getClassName());
            assertNull(ShadowDialog.getLatestDialog());

            // A version above the one put off prompts again, with the new number in the title.
            Upgrade.setVersion("1.3.0");
            Robolectric.buildActivity(SplashActivity.class).setup();
            await(() -> ShadowDialog.getLatestDialog() != null);
            TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_version_title);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.found_version_title, "1.3.0"), title.getText().toString());
        } finally {
            Upgrade.setVersion("1.0.0");
        }
    }

    @Test
    public void storageDeniedGoesStraightOnToTheMainScreenWithAToken() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        MainActivity.activity = null; // a home screen left by an earlier test would be "running"
        // A token the backend issued for this phone is stored, and the test expects the screen to
        // go to the main screen rather than to login.
        MFSPHelper.setString("token", Accounts.issueToken("13700000001"));
        Intent intent = new Intent().putExtra("task", "calendar").putExtra("pushMessage", "{\"mobileUrl\":\"m\"}");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Request code 9 with two denials goes straight to the result handler. No await follows,
        // so the main screen intent, with task and pushMessage copied from the launch intent, is
        // started during this call.
        splash.onRequestPermissionsResult(9, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("calendar", main.getStringExtra("task"));
        assertEquals("{\"mobileUrl\":\"m\"}", main.getStringExtra("pushMessage"));
        assertTrue(splash.isFinishing());
    }
}
