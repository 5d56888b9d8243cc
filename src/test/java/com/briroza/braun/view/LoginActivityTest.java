/*
 * Exercises the SMS-code login screen against the local backend: requesting a code, the countdown
 * on the code button, signing in, and the checks on empty fields and a wrong code. Fields are
 * filled and buttons clicked through two helpers. Results are read from toasts, the next started
 * activity and the values MFSPHelper stores.
 */
package com.briroza.braun.view;

import static com.briroza.braun.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.briroza.braun.R;
import com.briroza.braun.util.MFSPHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Accounts;
import backend.BackendServer;
import backend.Login;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        BackendServer.start();
    }

    private static void type(LoginActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(LoginActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void smsCodeSignsInAndOpensTheMainScreen() throws Exception {
        String phone = "13800000001";
        // Both extras must pass through login unchanged to the main screen it opens.
        Intent intent = new Intent().putExtra("task", "calendar").putExtra("pushMessage", "{}");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        type(activity, R.id.phone_input, phone);
        click(activity, R.id.tv_code);
        // Login.loginCode returns the code the backend generated for this phone, once one exists,
        // and the toast confirms the request came back.
        await(() -> Login.loginCode(phone) != null && "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        TextView getCode = activity.findViewById(R.id.tv_code);
        // While the countdown runs, the code button shows the remaining time ending in "s" and
        // stays disabled.
        await(() -> getCode.getText().toString().endsWith("s"));
        assertFalse(getCode.isEnabled());

        // Typing the code the backend issued is what lets the sign-in succeed.
        type(activity, R.id.code_input, Login.loginCode(phone));
        click(activity, R.id.login_btn);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("calendar", main.getStringExtra("task"));
        assertEquals("{}", main.getStringExtra("pushMessage"));
        // A successful login stores the token and copies empName and id from the backend's account
        // record.
        assertFalse(MFSPHelper.getString("token").isEmpty());
        assertEquals(Accounts.user(phone).getString("empName"), MFSPHelper.getString("empName"));
        assertEquals(Accounts.user(phone).getString("id"), MFSPHelper.getString("id"));
        assertTrue(activity.isFinishing());
        activity.timer.cancel(); // the countdown's thread would post into the next tests
    }

    @Test
    public void emptyFieldsSendNothingAndAWrongCodeShowsTheServersMessage() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The checks run in order: phone first, then code, so an empty phone field hides the
        // missing code.
        click(activity, R.id.login_btn);
        assertEquals(activity.getString(R.string.login_input_phone), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.phone_input, "13800000002");
        click(activity, R.id.login_btn);
        assertEquals(activity.getString(R.string.login_input_sms), ShadowToast.getTextOfLatestToast());
        // No dialog has been shown, which the test takes as no request having been sent for either
        // empty case.
        assertNull(ShadowDialog.getLatestDialog());

        type(activity, R.id.code_input, "000000");
        click(activity, R.id.login_btn);
        // A wrong code shows the server's own message as the toast, starts no screen and leaves
        // the stored token empty.
        await(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", MFSPHelper.getString("token"));
    }
}
