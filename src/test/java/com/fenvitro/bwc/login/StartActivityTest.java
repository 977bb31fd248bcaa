/*
 * Tests StartActivity, the launcher, which opens LoginActivity when no user is saved and
 * MainActivity when one is. Its static helpers are shared by the other test classes. launch() runs
 * the launcher and returns the screen it asks for, next() waits for the next screen the app asks
 * for, and until() idles the main looper until a condition holds or ten seconds pass.
 */
package com.fenvitro.bwc.login;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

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

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the splash screen opens the login, or the main screen for a saved user. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    /** Starts the launcher and waits for the screen its splash thread opens. */
    public static Intent launch() throws Exception {
        // Each call takes one queued intent; the loop repeats until the queue is empty, so the
        // next() below returns the launcher's own choice.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens asked for earlier are not the splash's
        }
        Robolectric.buildActivity(StartActivity.class).setup();
        return next();
    }

    /** Idles the main looper (OkHttp replies and threads post to it) until the condition holds. */
    public static void until(Callable<Boolean> done) throws Exception {
        // Gives up after 10 000 ms and sleeps 50 ms between tries, so background threads can post
        // their results in the meantime.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            // Idling first runs whatever has been posted, so the condition sees the latest state.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            // Fails only after a check has come back false past the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Waits for the next screen the app asks for. */
    public static Intent next() throws Exception {
        // A one-element array lets the lambda store the intent it found, since it cannot assign a
        // local variable.
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so each call to next() returns a
        // different screen.
        until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void withoutSavedUserOpensLogin() throws Exception {
        App.preferences.edit().remove("user_info").commit();
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void savedUserIsRestoredAndSeesOrderList() throws Exception {
        JSONObject user = TestServer.signIn();
        // Clears the singleton, so the values checked below must come from the launcher restoring
        // the saved user.
        UserInfo.getInstance().setData(new JSONObject());

        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(user.getString("utoken"), UserInfo.getInstance().getUtoken());
        assertEquals(user.getString("nickname"), UserInfo.getInstance().getNickname());

        // The main screen is built from the launcher's intent and must show the order list and its
        // no-data text.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.refreshRecyclerview);
        assertNotNull(list);
        TextView empty = (TextView) main.findViewById(R.id.text_nodata);
        assertNotNull(empty);
    }
}
