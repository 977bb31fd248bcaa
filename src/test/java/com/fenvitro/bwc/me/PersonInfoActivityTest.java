/*
 * Robolectric tests of the profile screen, together with helpers that other test classes share.
 * open reaches any screen from a MainActivity menu item, tapAction clicks a view by its label, and
 * text reads a TextView. One test checks the shown user, edits the nickname through EditActivity,
 * and picks a sex from a popup. It then restarts the app through StartActivityTest.launch to see
 * that both changes survive. The other test runs the gallery-then-crop avatar flow, first with a
 * cancelled crop and then with a completed one whose upload is confirmed by logging in again.
 */
package com.fenvitro.bwc.me;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.bwc.R;
import com.fenvitro.bwc.TestServer;
import com.fenvitro.bwc.api.Urls;
import com.fenvitro.bwc.api.UserInfo;
import com.fenvitro.bwc.common.EditActivity;
import com.fenvitro.bwc.login.StartActivityTest;
import com.fenvitro.bwc.main.App;
import com.fenvitro.bwc.main.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.fenvitro.bwc.login.StartActivityTest.until;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the profile shows the user and saves name, sex and avatar through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PersonInfoActivityTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    /** The screen that MainActivity's menu item opens. */
    public static <T extends Activity> T open(int menuItem, Class<T> screen) {
        // getNextStartedActivity removes the intent it returns. open therefore always builds the
        // screen from the intent this click started, and nothing else is left queued from the main
        // screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(menuItem);
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    public static void tapAction(Activity activity, String text) {
        // Idles first so that action views added after setup exist before the search. If no view
        // carries the text, found.get(0) throws.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsUserAndSavesNameAndSex() throws Exception {
        JSONObject user = TestServer.signIn();
        // These values are set locally before the screen opens. Sex "2" must show as 女, and after
        // the popup pick below "1" must show as 男.
        UserInfo.getInstance().setSex("2");
        UserInfo.getInstance().setRegion("广东省 广州市");
        PersonInfoActivity profile = open(MainActivity.MENU_PERSON_INFO, PersonInfoActivity.class);
        assertEquals(user.getString("nickname"), text(profile, R.id.text_name));
        assertEquals("广东省 广州市", text(profile, R.id.text_region));
        assertEquals("女", text(profile, R.id.text_sex));

        profile.findViewById(R.id.linear_name).performClick();
        // The name row starts EditActivity for a result. The test builds that activity itself from
        // the same intent.
        IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, request.intent).setup().get();
        EditText input = (EditText) edit.findViewById(R.id.activity_single_input_edittext);
        assertEquals(user.getString("nickname"), input.getText().toString());
        assertEquals(1, input.getMaxLines());
        input.setText("新昵称");
        tapAction(edit, "保存");
        assertTrue(edit.isFinishing());
        // Robolectric does not deliver the edit screen's result on its own, so the code code and
        // intent it set are passed back to the profile by hand.
        shadowOf(profile).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("新昵称", text(profile, R.id.text_name));
        // The label updates at once, but UserInfo changes only after an asynchronous save
        // completes, so this step polls.
        until(() -> "新昵称".equals(UserInfo.getInstance().getNickname()));

        profile.findViewById(R.id.linear_sex).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.view_pop_sex_radio1).performClick();
        // Choosing an option is expected to dismiss the popup on its own.
        assertFalse(popup.isShowing());
        assertEquals("男", text(profile, R.id.text_sex));
        until(() -> "1".equals(UserInfo.getInstance().getSex()));

        // the app starts again: the splash restores the saved user, who keeps the changes
        StartActivityTest.launch();
        profile = open(MainActivity.MENU_PERSON_INFO, PersonInfoActivity.class);
        assertEquals("新昵称", text(profile, R.id.text_name));
        assertEquals("男", text(profile, R.id.text_sex));
    }

    @Test
    public void avatarIsCroppedAndUploaded() throws Exception {
        JSONObject user = TestServer.signIn();
        PersonInfoActivity profile = open(MainActivity.MENU_PERSON_INFO, PersonInfoActivity.class);
        File photo = new File(profile.getFilesDir(), "photo.png");
        // Copies the seed image from the test resources into the app's files directory, so the
        // gallery answer can point at a real file.
        try (InputStream in = getClass().getResourceAsStream("/stubserver/seed/avatar.png")) {
            Files.write(photo.toPath(), in.readAllBytes());
        }
        // The crop app gives up without writing its output.
        pickAndCrop(profile, photo);
        // Cancelling the crop without output must produce a failure toast rather than an upload.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("获取图片失败", ShadowToast.getTextOfLatestToast());

        Uri output = pickAndCrop(profile, photo);
        assertTrue(output.getPath().startsWith(App.cacheDir));
        File cropped = new File(output.getPath());
        // The test writes the crop output file itself, in place of a crop app. The screen is then
        // expected to upload that file and delete it, as checked below.
        Files.copy(photo.toPath(), cropped.toPath());
        // RESULT_OK comes with an empty intent, so the screen must find the image at the output
        // Uri it chose, not in the returned data.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        until(() -> "头像上传成功，正在审核".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cropped.exists());
        // Logging in again is the way to read back the avatar URL the server now stores for this
        // user.
        String avatar = TestServer.post(Urls.loginUrl, "cus_login", user.getString("cus_login"), "cus_pass", "123456")
                .getJSONObject("data").getString("avatar");
        assertTrue(avatar, avatar.startsWith(Urls.baseUrl + "cus_set_avatar/"));
    }

    /** Taps the avatar row and answers the gallery with the photo; returns the queued crop request's output. */
    private static Uri pickAndCrop(PersonInfoActivity profile, File photo) {
        profile.findViewById(R.id.linear_avatar).performClick();
        IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The crop request is only peeked at, so it stays queued and the caller can take it with
        // getNextStartedActivityForResult to answer it.
        IntentForResult crop = shadowOf(profile).peekNextStartedActivityForResult();
        assertEquals(Uri.fromFile(photo), crop.intent.getData());
        return crop.intent.getParcelableExtra("output");
    }
}
