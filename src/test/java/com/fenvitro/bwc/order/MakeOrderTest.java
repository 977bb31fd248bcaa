/*
 * Robolectric tests of the whole new-order flow and of re-editing an order sent back. The helpers
 * build on each other. platforms signs in and opens platform selection. times selects the first
 * two platforms and goes on to the time screen. newAd fills the dates and times and reaches the ad
 * editor. confirm writes the ad, adds two images and waits for the price on the confirm screen.
 * Each screen is built from the intent the previous one started, taken with next(). Images go
 * through the public Pictures folder and the PickPhotoActivity picker, answering the storage
 * permission request when it appears.
 */
package com.fenvitro.bwc.order;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.bwc.R;
import com.fenvitro.bwc.TestServer;
import com.fenvitro.bwc.api.Urls;
import com.fenvitro.bwc.main.MainActivity;
import com.fenvitro.lib_regionpicker.Region;
import com.genius.pickphotolib.PickPhotoActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.fenvitro.bwc.login.StartActivityTest.until;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9-13: pick platforms, dates and times, write the ad, confirm and submit, re-edit an order. */
@RunWith(RobolectricTestRunner.class)
public class MakeOrderTest {
    /**
     * 58 characters: four copies of a 13-character sentence plus 6 more. This is longer than the
     * 50 the confirm screen shows before "... 展开全文".
     */
    private static final String AD = "春季新品上市，全场八折起。春季新品上市，全场八折起。春季新品上市，全场八折起。春季新品上市，全场八折起。春季新品上市";
    /**
     * Set by platforms and reEditOrder. confirmAndSubmit checks whether the result screen's
     * buttons finish it.
     */
    private MainActivity main;

    @BeforeClass
    public static void server() {
        // a spinner pick notifies its listener once, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        TestServer.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next() {
        // Takes the next started intent off the queue, or returns null when nothing was started.
        // assertNull(next()) therefore proves a click started no screen.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen, next()).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling after each click lets work that the click posts to the main thread finish before
        // the next check.
        idle();
    }

    private static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(R.id.refreshRecyclerview);
    }

    private static View row(Activity a, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
        // only ask for rows already on screen.
        return list(a).findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean marked(Activity a, int position) {
        return ((CheckBox) row(a, position).findViewById(R.id.checkbox)).isChecked();
    }

    /** A signed-in user's 新建订单 with the first page of platforms loaded. */
    private SelectPlatformActivity platforms() throws Exception {
        TestServer.signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(MainActivity.MENU_NEW_ORDER);
        SelectPlatformActivity a = start(SelectPlatformActivity.class);
        until(() -> list(a).getAdapter().getItemCount() > 0);
        return a;
    }

    /** Picks the spinner entry and waits for the reloaded list to hold n platforms. */
    private static void pick(Activity a, int spinner, String entry, int n) throws Exception {
        Spinner s = (Spinner) a.findViewById(spinner);
        for (int i = 0; i < s.getCount(); i++) {
            Object item = s.getItemAtPosition(i);
            // Region spinners hold Region items and are matched by name. Other spinners are
            // matched on the item itself. If no entry matches, nothing is selected and the wait
            // below runs out.
            if (entry.equals(item instanceof Region ? ((Region) item).getName() : item)) {
                s.setSelection(i);
            }
        }
        // A selection reloads the list. n is the count the adapter must reach after that reload.
        until(() -> list(a).getAdapter().getItemCount() == n);
    }

    private static String entry(Activity a, int spinner, int i) {
        // Casts to Region, so this only works on the region spinners.
        return ((Region) ((Spinner) a.findViewById(spinner)).getItemAtPosition(i)).getName();
    }

    /** The time screen for a draft of the list's first two platforms (12000 and 4800 heads). */
    private SelectTimeActivity times() throws Exception {
        SelectPlatformActivity a = platforms();
        // The two rows hold 12000 and 4800 followers, 16800 in all. The confirm screen later
        // prices that total.
        row(a, 0).performClick();
        row(a, 1).performClick();
        click(a, R.id.btn_next);
        return start(SelectTimeActivity.class);
    }

    /** Sets the picker behind the image: a date (month 1-12) or, with two values, a time. */
    private static void set(Activity a, int image, int... v) {
        a.findViewById(image).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (v.length == 3) {
            ((DatePickerDialog) dialog).updateDate(v[0], v[1] - 1, v[2]);
        } else {
            ((TimePickerDialog) dialog).updateTime(v[0], v[1]);
        }
        // Only the positive button writes the picked value back to the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void fill(Activity a) {
        set(a, R.id.image_date_1, 2030, 5, 10);
        set(a, R.id.image_date_2, 2030, 5, 12);
        set(a, R.id.image_time_1, 8, 30);
        set(a, R.id.image_time_2, 9, 5);
    }

    private OrderEditActivity newAd() throws Exception {
        SelectTimeActivity a = times();
        fill(a);
        click(a, R.id.btn_next);
        return start(OrderEditActivity.class);
    }

    /** Writes n small images into the device's Pictures folder. */
    private static void images(int n) throws Exception {
        // mkdirs creates the folder when it is missing. Files already there are overwritten
        // because the names repeat.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        for (int i = 0; i < n; i++) {
            Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            // Each image gets a different colour so the files differ. For example, image 1 is
            // 0xff001010.
            b.eraseColor(0xff000000 + i * 0x1010);
            try (FileOutputStream out = new FileOutputStream(new File(dir, "img" + i + ".png"))) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static int cells(Activity a) {
        // The count includes the add tile while fewer than nine images are chosen. Seven images
        // give 8 cells, while nine give 9 because the tile is gone.
        return ((GridView) a.findViewById(R.id.gridview)).getAdapter().getCount();
    }

    /** Scrolls the grid to cell i and returns its view with that id. */
    private static View cell(Activity a, int i, int view) {
        GridView grid = (GridView) a.findViewById(R.id.gridview);
        grid.setSelection(i);
        idle();
        // getChildAt counts only visible children, so the index is shifted by the first visible
        // position.
        return grid.getChildAt(i - grid.getFirstVisiblePosition()).findViewById(view);
    }

    /** Taps the add tile, answers the storage permission request if one comes, marks the rows, 完成. */
    private static void pickImages(Activity a, int... rows) {
        // The add tile is always the last cell.
        cell(a, cells(a) - 1, R.id.image).performClick();
        Intent opened = next();
        // An intent with no component is taken as the permission request. The grant is recorded
        // and fed back through onRequestPermissionsResult, after which the picker's intent is
        // queued.
        if (opened.getComponent() == null) {
            ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            opened = next();
        }
        PickPhotoActivity picker = Robolectric.buildActivity(PickPhotoActivity.class, opened).setup().get();
        // The picker is reached by position: its root's second child holds the photo rows, and its
        // first child is the 完成 control. Changing the picker's layout breaks this.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup photos = (ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        for (int row : rows) {
            photos.getChildAt(row).performClick();
        }
        root.getChildAt(0).performClick();
        idle();
    }

    /** The confirm screen of the draft above with two images, once 金额 has come. */
    private OrderComfirmActivity confirm() throws Exception {
        OrderEditActivity a = newAd();
        ((EditText) a.findViewById(R.id.edit)).setText(AD);
        images(2);
        pickImages(a, 0, 1);
        click(a, R.id.btn_next);
        OrderComfirmActivity c = start(OrderComfirmActivity.class);
        // "金额：" is three characters, so a longer text means the amount has arrived.
        until(() -> text(c, R.id.text_money).length() > 3);
        return c;
    }

    private static JSONObject post(String url, String... fields) throws Exception {
        // Returns only the data object of the server's answer.
        return TestServer.post(url, fields).getJSONObject("data");
    }

    @Test
    public void pickPlatforms() throws Exception {
        SelectPlatformActivity a = platforms();
        // 35 entries. Entry 0 is 全国 and entry 3 is 河北省.
        assertEquals(35, ((Spinner) a.findViewById(R.id.spinner_1)).getCount());
        assertEquals("全国 河北省", entry(a, R.id.spinner_1, 0) + " " + entry(a, R.id.spinner_1, 3));
        click(a, R.id.btn_show_select);
        click(a, R.id.btn_next);
        // Neither click may start a screen when nothing is chosen. If either did, next() would
        // return its intent.
        assertNull(next());
        assertEquals("您还没有选择平台！", ShadowToast.getTextOfLatestToast());

        pick(a, R.id.spinner_1, "北京市", 1);
        assertEquals(1, ((Spinner) a.findViewById(R.id.spinner_2)).getCount());
        assertEquals("全市", entry(a, R.id.spinner_2, 0));
        pick(a, R.id.spinner_1, "广东省", 6);
        assertEquals(22, ((Spinner) a.findViewById(R.id.spinner_2)).getCount());
        assertEquals("全省 广州市", entry(a, R.id.spinner_2, 0) + " " + entry(a, R.id.spinner_2, 1));
        // a page asked for before a filter change and answered after it is dropped
        list(a).scrollBy(0, 10000);
        Spinner cities = (Spinner) a.findViewById(R.id.spinner_2);
        cities.getOnItemSelectedListener().onItemSelected(cities, null, 0, 0);
        until(() -> list(a).getAdapter().getItemCount() == 6);
        list(a).scrollBy(0, 10000);
        until(() -> list(a).getAdapter().getItemCount() == 7);
        pick(a, R.id.spinner_2, "广州市", 3);
        pick(a, R.id.spinner_3, "1000以下", 1);
        pick(a, R.id.spinner_3, "不限人数", 3);

        row(a, 0).performClick();
        row(a, 1).performClick();
        idle();
        assertTrue(marked(a, 0) && marked(a, 1) && !marked(a, 2));
        // 12000 + 4800 = 16800.
        assertEquals("已选择：16800人", text(a, R.id.text_select_num));

        click(a, R.id.btn_show_select);
        // The selected list opens for a result, so it can hand changes back.
        ShadowActivity.IntentForResult forResult = shadowOf(a).getNextStartedActivityForResult();
        SelectedPlatformActivity s = Robolectric.buildActivity(SelectedPlatformActivity.class, forResult.intent).setup().get();
        assertEquals("已选：0", text(s, R.id.text_select_num));
        // check_all marks both rows, and pressing it again clears them. Only row 0 is then marked,
        // and deleting it leaves the 4800 platform.
        click(s, R.id.check_all);
        assertEquals("已选：2", text(s, R.id.text_select_num));
        click(s, R.id.check_all);
        row(s, 0).performClick();
        assertEquals("已选：1", text(s, R.id.text_select_num));
        click(s, R.id.btn_delete);
        assertEquals("已选：0", text(s, R.id.text_select_num));
        assertEquals(1, list(s).getAdapter().getItemCount());
        assertEquals("平台：花城美食汇", ((TextView) row(s, 0).findViewById(R.id.text_platform_name)).getText().toString());
        s.onBackPressed();
        // The result carries no intent. The picker screen must unmark row 0 and recount to 4800
        // from the result code alone.
        shadowOf(a).receiveResult(forResult.intent, shadowOf(s).getResultCode(), null);
        idle();
        assertTrue(!marked(a, 0) && marked(a, 1));
        assertEquals("已选择：4800人", text(a, R.id.text_select_num));

        click(a, R.id.btn_next);
        assertEquals(SelectTimeActivity.class.getName(), next().getComponent().getClassName());

        // a province change after a city pick: the city goes back to 全省 and one load asks for the new province
        pick(a, R.id.spinner_1, "浙江省", 2);
        // The city spinner is back at position 0, which is 全省.
        assertEquals(0, ((Spinner) a.findViewById(R.id.spinner_2)).getSelectedItemPosition());
    }

    @Test
    public void pickDatesAndTimes() throws Exception {
        SelectTimeActivity a = times();
        click(a, R.id.btn_next);
        assertEquals("请把日期和时间选择完整", ShadowToast.getTextOfLatestToast());
        set(a, R.id.image_date_2, 2030, 5, 12);
        assertEquals("请先选择开始时间", ShadowToast.getTextOfLatestToast());
        // Clears the toast list, so the check below proves the time refusal showed its own toast.
        ShadowToast.reset();
        set(a, R.id.image_time_2, 9, 5);
        assertEquals("请先选择开始时间", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(a, R.id.text_date_2) + text(a, R.id.text_time_2));

        fill(a);
        set(a, R.id.image_date_2, 2030, 5, 9);
        assertEquals("结束日期必须大于开始日期", ShadowToast.getTextOfLatestToast());
        set(a, R.id.image_time_2, 8, 0);
        assertEquals("结束时间必须大于开始时间", ShadowToast.getTextOfLatestToast());
        assertEquals("2030年5月10日 2030年5月12日 08:30 09:05", text(a, R.id.text_date_1) + " "
                + text(a, R.id.text_date_2) + " " + text(a, R.id.text_time_1) + " " + text(a, R.id.text_time_2));
        OrderDraft d = OrderDraft.getInstance();
        // OrderDraft is a singleton holding the same strings the screen shows, so they carry to
        // the later screens.
        assertEquals("2030年5月10日 2030年5月12日 08:30 09:05",
                d.getStartDate() + " " + d.getEndDate() + " " + d.getStartTime() + " " + d.getEndTime());
        click(a, R.id.btn_next);
        assertEquals(OrderEditActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void writeAd() throws Exception {
        OrderEditActivity a = newAd();
        EditText edit = (EditText) a.findViewById(R.id.edit);
        assertEquals("0/500", text(a, R.id.text_num));
        edit.setText("春季新品上市");
        // The counter shows the character count over the 500 limit, for example 6 for the six
        // characters here.
        assertEquals("6/500", text(a, R.id.text_num));
        click(a, R.id.btn_next);
        assertEquals("请填写内容并选择图片!", ShadowToast.getTextOfLatestToast());

        images(10);
        pickImages(a, 0, 1, 2, 3, 4, 5, 6);
        // Seven images plus the add tile make 8 cells.
        assertEquals(8, cells(a));
        // the picker offers only the two free slots; at 9 the add tile is gone
        pickImages(a, 7, 8, 9);
        assertEquals("最多选择2张", ShadowToast.getTextOfLatestToast());
        assertEquals(9, cells(a));
        // Cell 8 is an image, so it shows a delete button. Deleting cell 0 leaves eight images
        // plus the add tile, still 9 cells, and cell 8 is then the tile, which has no delete
        // button.
        assertEquals(View.VISIBLE, cell(a, 8, R.id.image_delete).getVisibility());
        cell(a, 0, R.id.image_delete).performClick();
        assertEquals(9, cells(a));
        assertEquals(View.INVISIBLE, cell(a, 8, R.id.image_delete).getVisibility());

        edit.setText("");
        click(a, R.id.btn_next);
        assertEquals("请填写内容并选择图片!", ShadowToast.getTextOfLatestToast());
        assertNull(next());
        edit.setText("春季新品上市");
        click(a, R.id.btn_next);
        assertEquals(OrderComfirmActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(8, OrderDraft.getInstance().getFiles().size());
        // img0 was deleted, so the draft starts with img1.
        assertEquals("img1.png", OrderDraft.getInstance().getFiles().get(0).getName());
    }

    @Test
    public void confirmAndSubmit() throws Exception {
        OrderComfirmActivity c = confirm();
        assertEquals("平台选择：2", text(c, R.id.text_platform));
        assertEquals("共计粉丝：16800人", text(c, R.id.text_fans));
        assertEquals("转发日期：2030年5月10日 — 2030年5月12日", text(c, R.id.text_date));
        assertEquals("转发时间：08:30 — 09:05", text(c, R.id.text_time));
        // 16800 followers cost 168.00, which is 1.00 per 100 followers. The raised price test
        // below gives 169.00 for 16900.
        assertEquals("金额：168.00", text(c, R.id.text_money));
        assertEquals(AD.substring(0, 50) + "... 展开全文", text(c, R.id.text_content));
        click(c, R.id.text_content);
        assertTrue(text(c, R.id.text_content).endsWith(AD + " 收起全文"));
        // One child for each of the two chosen images.
        assertEquals(2, ((LinearLayout) c.findViewById(R.id.linear)).getChildCount());

        click(c, R.id.btn_commit);
        Intent[] result = new Intent[1];
        // The lambda cannot assign a local variable, so the array holds the intent the commit
        // started.
        until(() -> (result[0] = next()) != null);
        assertTrue(c.isFinishing());
        // lastid "0" asks for the first page. The newest order comes first, which is the one just
        // submitted.
        JSONObject order = post(Urls.taskListUrl, "utoken", com.fenvitro.bwc.api.UserInfo.getInstance().getUtoken(),
                "lastid", "0").getJSONArray("result").getJSONObject(0);
        assertEquals(AD, order.getString("content"));
        assertEquals(2, order.getJSONArray("imgs").size());
        for (Object url : order.getJSONArray("imgs")) {
            // Image URLs are baseUrl plus a path, and the server must keep a file for that path.
            assertNotNull(TestServer.get().keptFile(url.toString().substring(Urls.baseUrl.length())));
        }

        OrderResultActivity r = Robolectric.buildActivity(OrderResultActivity.class, result[0]).setup().get();
        assertEquals("金额：168.00", text(r, R.id.text_money));
        assertEquals("订单号：" + order.getString("order"), text(r, R.id.text_id));
        // 首页 finishes only the result screen. The second copy's 查看订单 also finishes main and starts
        // a new main screen on the order page.
        click(r, R.id.btn_home);
        assertTrue(r.isFinishing());
        assertFalse(main.isFinishing());
        r = Robolectric.buildActivity(OrderResultActivity.class, result[0]).setup().get();
        click(r, R.id.btn_show_order);
        assertTrue(r.isFinishing() && main.isFinishing());
        Intent home = next();
        assertEquals("order", home.getStringExtra("page"));
        MainActivity m = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        until(() -> list(m).getAdapter().getItemCount() > 0);
        assertEquals("广告订单：" + order.getString("order"), text(m, R.id.text_id));
    }

    @Test
    public void changedPriceStaysWithNewPrice() throws Exception {
        OrderComfirmActivity c = confirm();
        // A count of 4900 for platform "2" raises the total to 16900 and the price to 169.00. The
        // finally block restores 4800 so later tests keep the usual price.
        TestServer.get().setAuthnum("2", 4900);
        try {
            click(c, R.id.btn_commit);
            until(() -> text(c, R.id.text_money).equals("金额：169.00"));
            // When the price has changed, nothing is submitted: the screen shows the new amount
            // and stays open.
            assertNull(next());
            assertFalse(c.isFinishing());
        } finally {
            TestServer.get().setAuthnum("2", 4800);
        }
    }

    @Test
    public void reEditOrder() throws Exception {
        // an order the back office sent back (status 3)
        String utoken = TestServer.signIn().getString("utoken");
        // Platform "3" and a money value are given directly, with no images. The two advances and
        // the move to "3" then put the order in the sent-back status.
        String tid = post(Urls.createTaskUrl, "utoken", utoken, "uids", "[\"3\"]", "startdate", "2030年5月10日",
                "enddate", "2030年5月12日", "starttime", "08:30", "endtime", "09:05", "content", "旧的广告",
                "money", "6.50", "imgs", "[]").getString("tid");
        TestServer.get().advance(tid, null);
        TestServer.get().advance(tid, null);
        TestServer.get().advance(tid, "3");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> list(main).getAdapter().getItemCount() > 0);
        row(main, 0).findViewById(R.id.text_reedit).performClick();
        OrderEditActivity a = Robolectric.buildActivity(OrderEditActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        EditText edit = (EditText) a.findViewById(R.id.edit);
        // The old content arrives asynchronously after the screen opens.
        until(() -> edit.getText().toString().equals("旧的广告"));
        edit.setText("");
        click(a, R.id.btn_next);
        // A re-edit only asks for content, unlike the new-ad check that also needs images.
        assertEquals("请填写内容!", ShadowToast.getTextOfLatestToast());

        edit.setText("新的广告");
        // Granted in advance, so pickImages takes no permission branch here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        images(1);
        pickImages(a, 0);
        click(a, R.id.btn_next);
        until(a::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // A successful re-edit finishes the editor with result code 200.
        assertEquals(200, shadowOf(a).getResultCode());
        JSONObject order = post(Urls.taskInfoUrl, "utoken", utoken, "tid", tid);
        assertEquals("新的广告", order.getString("content"));
        // The order now holds the one new image, and the server keeps its file.
        assertEquals(1, order.getJSONArray("imgs").size());
        assertNotNull(TestServer.get().keptFile(order.getJSONArray("imgs").getString(0).substring(Urls.baseUrl.length())));
    }
}
