/*
 * Tests LoginActivity as the launcher opens it with no saved user. They cover the remember
 * checkbox, which decides whether the phone and password come back prefilled. They check the
 * header image loaded for a known phone, with or without an uploaded avatar, and the refusals that
 * keep the screen open. The header checks read the image request kept in the view's tag instead of
 * waiting for a drawable.
 */
package com.fenvitro.bwc.login;

import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenvitro.bwc.R;
import com.fenvitro.bwc.TestServer;
import com.fenvitro.bwc.api.UserInfo;
import com.fenvitro.bwc.main.App;
import com.fenvitro.bwc.main.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static com.fenvitro.bwc.login.StartActivityTest.next;
import static com.fenvitro.bwc.login.StartActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: logging in, the remember box, the known phone's avatar and the refusals. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    /** The login screen as the launcher opens it when no user is saved. */
    private static LoginActivity open() throws Exception {
        // Without this the launcher would restore a saved user and open MainActivity instead.
        App.preferences.edit().remove("user_info").commit();
        return Robolectric.buildActivity(LoginActivity.class, StartActivityTest.launch()).setup().get();
    }

    /**
     * Package-private because the other login-flow tests reuse it to fill fields.
     */
    static void type(android.app.Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(LoginActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void loginOpensMainAndRemembersWhenChecked() throws Exception {
        String phone = TestServer.newPhone();
        JSONObject user = TestServer.register(phone);
        // an avatar uploaded the way the profile screen does it
        JSONObject token = TestServer.post("index.php?g=upload&m=upload&a=qiniu_uptoken",
                "utoken", user.getString("utoken"), "act", "cus_set_avatar").getJSONObject("data");
        // Uploads the bytes through App.uploadManager with the server's token, so the account has
        // an avatar under token's name.
        assertTrue(App.uploadManager.syncPut(new byte[]{1, 2}, token.getString("name"), token.getString("uptoken"), null).isOK());

        // The order true, false, true checks that unchecking clears what an earlier login
        // remembered and that checking again restores it.
        for (boolean remember : new boolean[]{true, false, true}) {
            LoginActivity login = open();
            type(login, R.id.edit_phone, phone);
            type(login, R.id.edit_pwd, "123456");
            ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(remember);
            login.findViewById(R.id.btn_login).performClick();
            assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
            assertTrue(login.isFinishing());
            // user_info is saved on every login; the checkbox only decides what the next open
            // prefills.
            JSONObject saved = JSON.parseObject(App.preferences.getString("user_info", ""));
            assertEquals(phone, saved.getString("cus_login"));
            // The UserInfo singleton must carry the same utoken that was saved.
            assertEquals(saved.getString("utoken"), UserInfo.getInstance().getUtoken());

            login = open();
            // Checked on a freshly opened screen, so the values come from storage, not from the
            // fields typed above.
            assertEquals(remember ? phone : "", text(login, R.id.edit_phone));
            assertEquals(remember ? "123456" : "", text(login, R.id.edit_pwd));
            assertEquals(remember, ((CheckBox) login.findViewById(R.id.checkbox)).isChecked());
        }
        // the remembered phone is known: its avatar is what the header loads
        LoginActivity login = open();
        // The view's tag holds the pending image request; its private model field is read by
        // reflection to see what was asked for.
        Object request = login.findViewById(R.id.header).getTag();
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        // The avatar URL is the test server's base URL followed by the uploaded name.
        assertEquals(TestServer.get().url() + token.getString("name"), model.get(request));
    }

    @Test
    public void knownPhoneWithoutAvatarKeepsTheDefaultHeader() throws Exception {
        String phone = TestServer.newPhone();
        TestServer.register(phone);
        LoginActivity login = open();
        ImageView header = (ImageView) login.findViewById(R.id.header);
        // Waits for the default header to load before the phone is typed, so the later request is
        // the lookup's own.
        until(() -> header.getDrawable() != null);
        type(login, R.id.edit_phone, phone);
        type(login, R.id.edit_pwd, "123456");
        login.findViewById(R.id.btn_login).performClick();
        // Consumes the MainActivity intent so it does not answer a later next().
        next();

        login = open();
        // Only the phone is typed, with nothing remembered, so any change to the header comes from
        // the phone lookup.
        type(login, R.id.edit_phone, phone);
        Object request = login.findViewById(R.id.header).getTag();
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        // A registered phone with no avatar keeps the default resource id as the request's model.
        assertEquals(R.mipmap.activity_login_header_default, model.get(request));
    }

    @Test
    public void refusalsKeepTheScreen() throws Exception {
        String phone = TestServer.newPhone();
        TestServer.register(phone);
        LoginActivity login = open();
        type(login, R.id.edit_phone, phone);
        login.findViewById(R.id.btn_login).performClick();
        // An empty password is refused at once, with no until(), so the check happens before any
        // request.
        assertEquals("请填写账号和密码", ShadowToast.getTextOfLatestToast());

        type(login, R.id.edit_pwd, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        until(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password leaves the screen open and starts no other screen.
        assertFalse(login.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // One back press only shows the exit toast; the screen stays open.
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }
}
