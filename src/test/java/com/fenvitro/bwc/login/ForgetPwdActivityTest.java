/*
 * Walks the forgot-password flow from the login screen's link, against a phone freshly registered
 * on the test server. ForgetPwdActivity refuses a missing and a wrong code before a real SMS code
 * is requested and accepted. SetPwdActivity refuses an empty and a mismatched password, then
 * commits and closes both screens. Direct posts to the login URL confirm that only the new
 * password is accepted.
 */
package com.fenvitro.bwc.login;

import com.fenvitro.bwc.R;
import com.fenvitro.bwc.TestServer;
import com.fenvitro.bwc.api.Urls;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.fenvitro.bwc.login.LoginActivityTest.type;
import static com.fenvitro.bwc.login.StartActivityTest.next;
import static com.fenvitro.bwc.login.StartActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: a code, its verification and a new password; the refusals on both screens. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPwdActivityTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    /**
     * Waits for the toast instead of asserting at once, because some refusals only come after a
     * server reply.
     */
    private static void click(android.app.Activity a, int id, String toast) throws Exception {
        a.findViewById(id).performClick();
        until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void resetPasswordThenLogIn() throws Exception {
        String phone = TestServer.newPhone();
        TestServer.register(phone);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.text_forget).performClick();
        ForgetPwdActivity forget = Robolectric.buildActivity(ForgetPwdActivity.class, next()).setup().get();
        type(forget, R.id.edit_phone, phone);
        // Only the phone is filled in, so the code check refuses before any request.
        click(forget, R.id.btn_next, "请填写手机号和验证码");
        type(forget, R.id.edit_code, "000000");
        click(forget, R.id.btn_next, "验证码错误");
        // A wrong code must not start any screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        forget.findViewById(R.id.btn_code).performClick();
        // The server records the code it sent, and the test reads it back instead of guessing one.
        until(() -> TestServer.get().lastCode(phone) != null);
        type(forget, R.id.edit_code, TestServer.get().lastCode(phone));
        forget.findViewById(R.id.btn_next).performClick();
        SetPwdActivity set = Robolectric.buildActivity(SetPwdActivity.class, next()).setup().get();
        // Each confirm click is checked against a toast, so a refused commit leaves both screens
        // open.
        click(set, R.id.btn_commit, "密码不能为空");
        type(set, R.id.edit_pwd, "654321");
        click(set, R.id.btn_commit, "两次输入的密码不一致");
        type(set, R.id.edit_pwd_ensure, "654321");
        set.findViewById(R.id.btn_commit).performClick();
        // A successful commit finishes SetPwdActivity and ForgetPwdActivity alike.
        until(() -> set.isFinishing() && forget.isFinishing());

        assertEquals(0, TestServer.post(Urls.loginUrl, "cus_login", phone, "cus_pass", "654321").getIntValue("code"));
        // The old password now gets the wrong-password message, so the reset replaced it rather
        // than adding a second one.
        assertEquals("密码错误", TestServer.post(Urls.loginUrl, "cus_login", phone, "cus_pass", "123456").getString("msg"));
    }
}
