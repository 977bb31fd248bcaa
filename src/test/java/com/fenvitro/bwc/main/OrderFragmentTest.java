/*
 * Tests the main screen's order list and its entry points, and provides helpers used by the other
 * order tests. order() creates a task for the signed-in user on the test server and advances it to
 * a status. orderList() and row() open the list and scroll to a row. drag() and swipe() send slow
 * touch gestures for paging and pull-to-refresh. The list always ends with a footer row, so its
 * item count is the number of orders plus one while more pages may follow.
 */
package com.fenvitro.bwc.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.fenvitro.bwc.R;
import com.fenvitro.bwc.TestServer;
import com.fenvitro.bwc.api.Urls;
import com.fenvitro.bwc.api.UserInfo;
import com.fenvitro.bwc.login.StartActivityTest;
import com.fenvitro.bwc.order.OrderDetailActivity;
import com.fenvitro.bwc.order.OrderDraft;
import com.fenvitro.bwc.order.OrderEditActivity;
import com.fenvitro.bwc.order.OrderResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static com.fenvitro.bwc.login.StartActivityTest.next;
import static com.fenvitro.bwc.login.StartActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the main screen's order list and its entries; its helpers serve the other order-following tests. */
@RunWith(RobolectricTestRunner.class)
public class OrderFragmentTest {

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Fails early if the intent is for a different screen than the caller expects.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** An order with two images, made on the stand-in for the signed-in user and moved by its back office to the status. */
    public static String order(int status, String content, String... uids) throws Exception {
        // uids go as a JSON array, and both images point at the test server's seed file.
        String u = UserInfo.getInstance().getUtoken(), ids = JSON.toJSONString(uids), img = TestServer.get().url() + "seed/proof.png";
        // The amount is asked from the server and sent back unchanged in the create call.
        String money = TestServer.post(Urls.getMoneyUrl, "utoken", u, "uids", ids).getJSONObject("data").getString("money");
        String tid = TestServer.post(Urls.createTaskUrl, "utoken", u, "uids", ids, "startdate", "2026-01-01", "enddate", "2026-01-02",
                "starttime", "08:00", "endtime", "20:00", "content", content, "money", money, "imgs", "[\"" + img + "\",\"" + img + "\"]")
                .getJSONObject("data").getString("tid");
        // The status picks a string of steps, and each character is applied in turn. For example,
        // status 4 applies 1, 2 and 4, while status 0 applies none and leaves the new task as
        // created.
        for (char to : new String[]{"", "1", "12", "123", "124", "1245"}[status].toCharArray()) {
            TestServer.get().advance(tid, "" + to);
        }
        return tid;
    }

    /** The row at position, scrolled into view. */
    public static View row(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        // Waits until the list has laid the row out after scrolling.
        until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A slow finger drag over the view, held still before it lifts (no fling): down pulls from its top; up drags a list shown at its end. */
    public static void drag(View view, boolean down) throws Exception {
        if (!down) {
            // Scrolls to the last item first, so the upward drag starts from the end of the list.
            row((RecyclerView) view, ((RecyclerView) view).getAdapter().getItemCount() - 1);
        }
        swipe(view, down);
    }

    /** The finger drag alone, with no wait for the app's replies. */
    private static void swipe(View view, boolean down) {
        long t = SystemClock.uptimeMillis();
        // The finger runs from 10 px inside one edge to 10 px inside the other.
        float from = down ? 10 : view.getHeight() - 10, to = down ? view.getHeight() - 10 : 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, from, 0));
        for (int i = 1; i <= 30; i++) {
            // The first 10 of 30 moves cover the whole distance and the other 20 stay at the end
            // point, 100 ms apart. For example, i = 5 is halfway, and any i from 10 on is at the
            // end, so the finger is still when it lifts.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 50, from + (to - from) * Math.min(i, 10) / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 50, to, 0));
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The list on the main screen that the launcher opens for the signed-in user, once it shows that many orders. */
    public static RecyclerView orderList(int orders) throws Exception {
        RecyclerView list = open(MainActivity.class, StartActivityTest.launch()).findViewById(R.id.refreshRecyclerview);
        // The +1 is the footer row.
        until(() -> list.getAdapter().getItemCount() == orders + 1);
        return list;
    }

    /** The detail screen that the row's 查看 opens. */
    public static OrderDetailActivity detail(RecyclerView list, int position) throws Exception {
        row(list, position).findViewById(R.id.text_check).performClick();
        return open(OrderDetailActivity.class, next());
    }

    private static String tidOf(RecyclerView list, int position) throws Exception {
        // The tid is read from the intent that opened the detail screen.
        return detail(list, position).getIntent().getStringExtra("tid");
    }

    @Test
    public void listPagesRefreshesAndReloadsAfterEdit() throws Exception {
        TestServer.signIn();
        String[] tids = new String[11];
        for (int i = 0; i < 11; i++) {
            // With i % 6 the statuses run 0 to 5, then 0 to 4, so tids[10], the newest, has status
            // 4.
            tids[i] = order(i % 6, "内容" + i, "1", "2");
        }
        // ten rows and the load-more footer; newest first: statuses 4 3 2 1 0 5
        RecyclerView list = orderList(10);
        MainActivity main = (MainActivity) list.getContext();
        View first = row(list, 0);
        // The newest order is first in the list.
        assertTrue(text(first, R.id.text_id).startsWith("广告订单：2"));
        assertEquals("选择平台：2总计人数：16800订单金额：168.00", text(first, R.id.text_platform_num)
                + text(first, R.id.text_people_num) + text(first, R.id.text_money));
        assertEquals(2, ((ViewGroup) first.findViewById(R.id.linear_image)).getChildCount());
        int[] badges = {R.mipmap.fragment_order_push, R.mipmap.fragment_order_edit, R.mipmap.fragment_order_ad_auth,
                R.mipmap.fragment_order_finance_auth, R.mipmap.fragment_order_pay, R.mipmap.fragment_order_end};
        for (int i = 0; i < 6; i++) {
            View row = row(list, i);
            // Badges follow the row order, so row i must show badges[i]. Only row 1 offers the
            // re-edit link.
            assertEquals(badges[i], shadowOf(((ImageView) row.findViewById(R.id.image_status)).getDrawable()).getCreatedFromResId());
            assertEquals(i == 1, row.findViewById(R.id.text_reedit).getVisibility() == View.VISIBLE);
        }
        drag(list, false);
        // a second swipe before the page has come asks for no page again
        swipe(list, false);
        // 12 is all 11 orders plus the footer.
        until(() -> list.getAdapter().getItemCount() == 12);
        // The oldest order ends up last, at position 10.
        assertEquals(tids[0], tidOf(list, 10));
        drag(list, false);
        // the empty page takes the footer away
        until(() -> list.getAdapter().getItemCount() == 11);

        // Created after the list loaded, so it can only appear through a refresh.
        String newest = order(0, "新订单", "3");
        row(list, 0);
        ViewGroup swipe = main.findViewById(R.id.swipelayout);
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // The swipe layout holds the list and the spinner, so the spinner is whichever of the two
        // children is not the list.
        View spinner = swipe.getChildAt(1 - swipe.indexOfChild(list));
        // a refresh the server fails stops its spinner too; the next one gets the first page
        for (String server : new String[]{TestServer.get().url() + "down/", TestServer.get().url()}) {
            // The first pass uses a base URL the server fails on; the second uses the real one.
            Urls.baseUrl = server;
            drag(swipe, true);
            // Robolectric plays the spinner's animations but skips View.onAnimationEnd, where the layout calls onRefresh or resets
            end.invoke(spinner);
            until(() -> !((SwipeRefreshLayout) swipe).isRefreshing());
            // The second call lets the layout reset once refreshing has stopped.
            end.invoke(spinner);
        }
        until(() -> list.getAdapter().getItemCount() > 0);
        // 12 orders now exist, but the refresh returns only the first page: 10 rows plus the
        // footer.
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals(newest, tidOf(list, 0));
        drag(list, false);
        // The next page brings in the other two orders (13 items), and the empty page after it
        // removes the footer (12).
        until(() -> list.getAdapter().getItemCount() == 13);
        drag(list, false);
        until(() -> list.getAdapter().getItemCount() == 12);

        row(list, 2).findViewById(R.id.text_reedit).performClick();
        Intent edit = next();
        assertEquals(OrderEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("edit", edit.getStringExtra("type"));
        // After the refresh, row 2 is tids[9], the status-3 order that offers re-editing.
        assertEquals(tids[9], edit.getStringExtra("tid"));
        String edited = order(0, "又一单", "4");
        // Result code 200 from the edit screen makes the list reload. The order created just
        // before must then top a list of 10 rows plus the footer.
        shadowOf(main).receiveResult(edit, 200, null);
        until(() -> list.getAdapter().getItemCount() == 11);
        assertEquals(edited, tidOf(list, 0));
    }

    @Test
    public void pageOrderAndMenuEntriesOpenTheirScreens() throws Exception {
        TestServer.signIn();
        // A fresh sign-in, so this single order is the only one in the list.
        String tid = order(1, "内容", "1");
        // 查看订单 on the order result
        Robolectric.buildActivity(OrderResultActivity.class).setup().get().findViewById(R.id.btn_show_order).performClick();
        Intent page = next();
        assertEquals("order", page.getStringExtra("page"));
        MainActivity main = open(MainActivity.class, page);
        RecyclerView list = main.findViewById(R.id.refreshRecyclerview);
        // One order plus the footer.
        until(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(tid, tidOf(list, 0));

        OrderDraft.getInstance().setContent("旧草稿");
        String[] screens = {"order.SelectPlatformActivity", "me.PersonInfoActivity", "me.MyMessageActivity", "me.FeedbackActivity", "me.SetActivity"};
        // The menu ids are taken to run one after another, so id - 1 indexes screens.
        for (int id = MainActivity.MENU_NEW_ORDER; id <= MainActivity.MENU_SET; id++) {
            shadowOf(main).clickMenuItem(id);
            assertEquals("com.fenvitro.bwc." + screens[id - 1], next().getComponent().getClassName());
        }
        // Opening a new order from the menu clears the draft content set above.
        assertNull(OrderDraft.getInstance().getContent());
    }
}
