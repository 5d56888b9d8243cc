/*
 * Drives the registration screen under Robolectric against the backend started before each test,
 * typing into fields by view id and clicking its buttons. One test takes the full path: it
 * requests a code, requests it again, registers with the code the backend issued, and opens the
 * login screen with the phone filled in. The other clicks register after each field is filled, so
 * each missing-field message shows in turn. It then sees an invalid mail rejected, and finally a
 * code the server refuses. The test and the screen share the activity's timer field, the backend's
 * Accounts and Login records, and the latest toast.
 */
package com.briroza.braun.view;

import static com.briroza.braun.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.briroza.braun.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Timer;
import java.util.TimerTask;

import backend.Accounts;
import backend.BackendServer;
import backend.Login;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @Before
    public void setUp() {
        BackendServer.start();
    }

    /**
     * Replaces the whole text of the view with this id; the cast fails if the id names a view that
     * is not an EditText.
     */
    private static void type(RegisterActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void codeThenRegistrationOpensLoginWithThePhone() throws Exception {
        String phone = "13900000001";
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.name_input, "王芳");
        type(activity, R.id.phone_input, phone);
        type(activity, R.id.mail_input, "wang.fang@example.com");
        activity.findViewById(R.id.tv_code).performClick();
        // Sending runs off the main thread, so the test waits until the backend holds a code for
        // this phone and the confirmation toast has shown.
        await(() -> Login.regCode(phone) != null && "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // Keeps the first countdown's timer so the test can see that the second click swaps in a
        // new one and cancels this one.
        Timer first = activity.timer;
        activity.findViewById(R.id.tv_code).performClick();
        await(() -> activity.timer != first);
        // a second countdown ends the first, which would otherwise tick the same count down too
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));

        // The code is read back from the backend, so the register click carries exactly the code
        // that was issued for this phone.
        type(activity, R.id.code_input, Login.regCode(phone));
        activity.findViewById(R.id.register_btn).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals("王芳", Accounts.user(phone).getString("empName"));

        // Building the login screen from the very intent that was started shows that the phone
        // travels as an extra the login screen puts in its field.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertEquals(phone, ((EditText) next.findViewById(R.id.phone_input)).getText().toString());
        activity.timer.cancel(); // the countdown's thread would post into the next tests
    }

    @Test
    public void eachMissingFieldShowsItsToastAndAServerErrorShowsItsMessage() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each row pairs a field with the message expected while that field is empty. The loop
        // clicks before it types, so row i's message shows while rows 0 to i-1 are filled.
        int[][] steps = {
                {R.id.name_input, R.string.login_input_name},
                {R.id.phone_input, R.string.login_input_phone},
                {R.id.code_input, R.string.login_input_sms},
                {R.id.mail_input, R.string.login_input_mail},
        };
        // Lined up with steps. The mail value has no domain, so the click after the loop meets the
        // mail format check. Once a full mail is typed, the server rejects the code.
        String[] values = {"李雷", "13900000002", "123456", "li.lei"};
        for (int i = 0; i < steps.length; i++) {
            activity.findViewById(R.id.register_btn).performClick();
            assertEquals(activity.getString(steps[i][1]), ShadowToast.getTextOfLatestToast());
            type(activity, steps[i][0], values[i]);
        }
        activity.findViewById(R.id.register_btn).performClick();
        assertEquals(activity.getString(R.string.login_input_mail_error), ShadowToast.getTextOfLatestToast());

        type(activity, R.id.mail_input, "li.lei@example.com");
        activity.findViewById(R.id.register_btn).performClick();
        await(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
