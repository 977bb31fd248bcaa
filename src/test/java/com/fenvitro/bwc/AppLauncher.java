/*
 * A test run that starts the stub server, launches StartActivity with a launcher intent, and then
 * follows the app from screen to screen, printing each screen's class, title and visible texts.
 * After printing a screen it polls for the next started activity and builds that one the same way.
 * It stops when no screen follows or after ten screens.
 */
package com.fenvitro.bwc;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvitro.bwc.login.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The README's start command: starts the server stand-in, opens the launcher under Robolectric and prints each screen it reaches. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        // get starts the server on first use and points Urls.baseUrl at it before the address is
        // printed.
        System.out.println("服务器: " + TestServer.get().url());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName());
        Activity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        for (int screens = 0; activity != null && screens < 10; screens++) {
            print(activity);
            Intent next = null;
            // This polls up to 60 rounds of 50 ms, about three seconds, so that background replies
            // arrive and their main-looper callbacks run before the test gives up on this screen.
            for (int i = 0; next == null && i < 60; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            activity = next == null ? null : (Activity) Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void print(Activity activity) {
        // Idling first runs pending UI work, so the printed texts reflect the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("== " + activity.getClass().getSimpleName() + " 「" + activity.getTitle() + "」" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // Hidden or gone views are skipped together with all of their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
