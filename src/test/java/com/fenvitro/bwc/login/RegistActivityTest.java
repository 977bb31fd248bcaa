/*
 * Registers a fresh phone through RegistActivity, opened from the login screen's register button.
 * The incomplete-form, password-mismatch and wrong-code refusals come first, and a direct login
 * post confirms that none of them created the account. A real SMS code then starts the button's
 * countdown, which reflection shortens so the label returns quickly. The registration succeeds,
 * closes the screen and allows logging in with the chosen password.
 */
package com.fenvitro.bwc.login;

import android.widget.Button;

import com.fenvitro.bwc.R;
import com.fenvitro.bwc.TestServer;
import com.fenvitro.bwc.api.Urls;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static com.fenvitro.bwc.login.LoginActivityTest.type;
import static com.fenvitro.bwc.login.StartActivityTest.next;
import static com.fenvitro.bwc.login.StartActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 3: registering with the SMS code, the countdown and the refusals. */
@RunWith(RobolectricTestRunner.class)
public class RegistActivityTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    /**
     * Some refusals come only after the server answers, so the helper waits for the toast.
     */
    private static void click(RegistActivity a, int id, String toast) throws Exception {
        a.findViewById(id).performClick();
        until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registerWithCodeThenLogIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_regist).performClick();
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, next()).setup().get();
        String phone = TestServer.newPhone();
        type(regist, R.id.edit_phone, phone);
        type(regist, R.id.edit_name, "小王");
        type(regist, R.id.edit_pwd, "abc123");
        // The code and confirmation fields are still empty, so the form counts as incomplete.
        click(regist, R.id.btn_regist, "请将信息填写完整");
        type(regist, R.id.edit_code, "000000");
        type(regist, R.id.edit_pwd_ensure, "abc12");
        click(regist, R.id.btn_regist, "两次密码不一致");
        type(regist, R.id.edit_pwd_ensure, "abc123");
        click(regist, R.id.btn_regist, "验证码错误");
        // The server still does not know the phone, so the refused attempt registered nothing.
        assertEquals("该手机号未注册", TestServer.post(Urls.loginUrl, "cus_login", phone, "cus_pass", "abc123").getString("msg"));

        Button code = (Button) regist.findViewById(R.id.btn_code);
        code.performClick();
        // Once the code is sent, the button shows the seconds left as a 5 followed by one digit
        // and "s", so the countdown has started from the fifties.
        until(() -> TestServer.get().lastCode(phone) != null && code.getText().toString().matches("5\\ds"));
        // Reflection is used to shorten the running countdown from the test.
        Field countdown = RegistActivity.class.getDeclaredField("countdown");
        countdown.setAccessible(true);
        countdown.setInt(regist, 2); // skip most of the minute
        // Returning to the original label shows the countdown ran out and reset the button.
        until(() -> "获取验证码".equals(code.getText().toString()));

        type(regist, R.id.edit_code, TestServer.get().lastCode(phone));
        // The screen must still be open before the successful click, so the finish checked next
        // comes from it.
        assertFalse(regist.isFinishing());
        click(regist, R.id.btn_regist, "注册成功，请重新登录");
        assertTrue(regist.isFinishing());
        // Code 0 means the account now accepts the chosen password.
        assertEquals(0, TestServer.post(Urls.loginUrl, "cus_login", phone, "cus_pass", "abc123").getIntValue("code"));
    }
}
