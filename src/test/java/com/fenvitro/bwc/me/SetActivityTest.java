/*
 * A Robolectric test of logging out from the settings screen. It signs in, passes the splash
 * screen, and opens the settings screen from MainActivity's menu. Pressing quit must remove
 * user_info from the shared preferences and start StartActivity. It must also finish both the main
 * screen and the settings screen.
 */
package com.fenvitro.bwc.me;

import com.fenvitro.bwc.R;
import com.fenvitro.bwc.TestServer;
import com.fenvitro.bwc.login.StartActivity;
import com.fenvitro.bwc.login.StartActivityTest;
import com.fenvitro.bwc.main.App;
import com.fenvitro.bwc.main.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.fenvitro.bwc.login.StartActivityTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: 退出登录 forgets the user, reopens the start screen and closes every screen. */
@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    @Test
    public void logOut() throws Exception {
        TestServer.signIn();
        // The main screen is built from the intent that the splash started, as in a real launch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, StartActivityTest.launch()).setup().get();
        shadowOf(main).clickMenuItem(MainActivity.MENU_SET);
        // next() takes the intent that the menu click queued.
        SetActivity set = Robolectric.buildActivity(SetActivity.class, next()).setup().get();
        set.findViewById(R.id.text_quit).performClick();
        assertFalse(App.preferences.contains("user_info"));
        assertEquals(StartActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(set.isFinishing());
    }
}
