/*
 * A Robolectric test that signs in a fresh user, opens the profile screen, and drives EditActivity
 * from its name-editing request. It checks that saving an empty text returns "" and leaves the
 * shown name unchanged. It also checks that the "max" type gives eight lines and hides the 未输入
 * placeholder, and that both the back key and the home arrow ask before discarding.
 */
package com.fenvitro.bwc.common;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvitro.bwc.R;
import com.fenvitro.bwc.TestServer;
import com.fenvitro.bwc.main.MainActivity;
import com.fenvitro.bwc.me.PersonInfoActivity;
import com.fenvitro.bwc.me.PersonInfoActivityTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: saving an empty text, discarding through back and home, and max mode. */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    @BeforeClass
    public static void server() {
        // This runs once for the class, so every test here uses the same server.
        TestServer.get();
    }

    /** Answers the discard question with the button showing the text. */
    private static void answer(int button, String text) {
        // Only the most recent dialog is read, so this must be called right after the action that
        // opens it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("是否放弃编辑？", ((TextView) dialog.findViewById(R.id.view_common_dialog_text)).getText().toString());
        assertEquals(text, ((TextView) dialog.findViewById(button)).getText().toString());
        dialog.findViewById(button).performClick();
    }

    @Test
    public void emptySaveKeepsNameAndLeavingAsks() throws Exception {
        TestServer.signIn();
        PersonInfoActivity profile = PersonInfoActivityTest.open(MainActivity.MENU_PERSON_INFO, PersonInfoActivity.class);
        String name = PersonInfoActivityTest.text(profile, R.id.text_name);
        profile.findViewById(R.id.linear_name).performClick();
        // The profile screen's launch is recorded rather than run. Its intent is reused to build
        // EditActivity and to hand the result back through receiveResult.
        IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, request.intent).setup().get();
        ((EditText) edit.findViewById(R.id.activity_single_input_edittext)).setText("");
        PersonInfoActivityTest.tapAction(edit, "保存");
        assertEquals("", shadowOf(edit).getResultIntent().getStringExtra("result"));
        shadowOf(profile).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // An empty result must not replace the earlier name.
        assertEquals(name, PersonInfoActivityTest.text(profile, R.id.text_name));

        // "max" gives eight lines and the placeholder 未输入 is not shown.
        Intent max = new Intent(request.intent).putExtra("type", "max").putExtra("content", "未输入");
        edit = Robolectric.buildActivity(EditActivity.class, max).setup().get();
        EditText input = (EditText) edit.findViewById(R.id.activity_single_input_edittext);
        assertEquals(8, input.getMinLines());
        assertEquals(8, input.getMaxLines());
        assertEquals("", input.getText().toString());

        edit.onBackPressed();
        // The back key is answered with 否, which must keep the editor open. The home arrow is then
        // answered with 是, which must finish it.
        answer(R.id.view_common_dialog_btn1, "否");
        assertFalse(edit.isFinishing());
        shadowOf(edit).clickMenuItem(android.R.id.home);
        answer(R.id.view_common_dialog_btn2, "是");
        assertTrue(edit.isFinishing());
    }
}
