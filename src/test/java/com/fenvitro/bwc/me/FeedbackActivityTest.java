/*
 * Robolectric tests of the feedback screen reached from MainActivity's menu. One test sends a
 * crash through CrashHandler and checks that the crash log holds its message. It then submits
 * feedback and expects the log to be gone once the thank-you dialog has been answered. The other
 * test checks the refusal toasts for missing text or frequency, then submits with no log on disk.
 * Both sign in through TestServer first and end in the shared thanks helper.
 */
package com.fenvitro.bwc.me;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvitro.bwc.R;
import com.fenvitro.bwc.TestServer;
import com.fenvitro.bwc.common2.CrashHandler;
import com.fenvitro.bwc.main.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.fenvitro.bwc.login.StartActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: feedback is posted, the crash log CrashHandler wrote is uploaded and deleted, then thanks. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @BeforeClass
    public static void server() {
        // Runs once before any test in the class, so TestServer's instance exists before signIn or
        // any screen makes a request.
        TestServer.get();
    }

    /** Waits for the thank-you dialog and presses 确定. */
    private static void thanks(FeedbackActivity screen) throws Exception {
        // Polls with StartActivityTest.until because the dialog appears only after the
        // submission's work completes. The second condition skips any latest dialog that lacks the
        // common dialog's text view.
        until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.view_common_dialog_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("谢谢您的反馈，我们会尽快修复问题", ((TextView) dialog.findViewById(R.id.view_common_dialog_text)).getText().toString());
        // The first button of the common dialog is expected to close the feedback screen, which
        // the next line checks through isFinishing.
        dialog.findViewById(R.id.view_common_dialog_btn1).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void crashLogIsUploadedWithFeedback() throws Exception {
        TestServer.signIn();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        // The recorder is installed before init. The assertSame below expects CrashHandler to pass
        // the crash on to whichever handler was the default at that moment, so reversing these two
        // steps would hand the crash to the runner's own handler instead.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        try {
            CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
            RuntimeException crash = new IllegalStateException("崩溃测试");
            CrashHandler.getInstance().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn[0]);
        } finally {
            // Restores the original default handler even when an assertion fails, so later tests
            // in the same JVM are not left with the recorder.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // crashDir is joined to the file name by plain string concatenation, so the path is only
        // right if crashDir already ends with a separator.
        File log = new File(CrashHandler.getInstance().crashDir + "crash.log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("崩溃测试"));

        FeedbackActivity screen = PersonInfoActivityTest.open(MainActivity.MENU_FEEDBACK, FeedbackActivity.class);
        ((EditText) screen.findViewById(R.id.edit_content)).setText("打开订单时闪退");
        // A frequency choice is required alongside the text, as the second test's toast shows.
        screen.findViewById(R.id.radio_2).performClick();
        screen.findViewById(R.id.btn_commit).performClick();
        thanks(screen);
        // The log written before the screen opened must have been deleted by the time the thanks
        // dialog has been answered.
        assertFalse(log.exists());
    }

    @Test
    public void needsTextAndFrequencyThenThanksAtOnceWithoutLog() throws Exception {
        TestServer.signIn();
        // Removes any log an earlier test left behind, so this submission runs the path without an
        // upload.
        new File(CrashHandler.getInstance().crashDir + "crash.log").delete();
        FeedbackActivity screen = PersonInfoActivityTest.open(MainActivity.MENU_FEEDBACK, FeedbackActivity.class);
        screen.findViewById(R.id.btn_commit).performClick();
        assertEquals("请输入内容并选择频率", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.edit_content)).setText("建议");
        screen.findViewById(R.id.btn_commit).performClick();
        // Text alone is still refused: the count of 2 shows that the second click produced a
        // second toast rather than moving on.
        assertEquals(2, ShadowToast.shownToastCount());

        screen.findViewById(R.id.radio_4).performClick();
        screen.findViewById(R.id.btn_commit).performClick();
        thanks(screen);
    }
}
