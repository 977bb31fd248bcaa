/*
 * Robolectric tests of the message screen opened from MainActivity's menu. The test first expects
 * an empty list with the no-data label. It then creates an order through TestServer, moves it
 * through a series of statuses and one edit, and reads the resulting messages page by page. Pages
 * are pulled in by an upward drag, and each row's icon and title colour are checked against the
 * status it reports. Reopening the screen checks that already-seen messages use the read colour.
 * The list helper builds a fresh MainActivity and message screen on every call.
 */
package com.fenvitro.bwc.me;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.bwc.R;
import com.fenvitro.bwc.TestServer;
import com.fenvitro.bwc.api.Urls;
import com.fenvitro.bwc.main.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.fenvitro.bwc.login.StartActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: none at first; then the messages the stand-in makes at each move of an order, paged by the last id. */
@RunWith(RobolectricTestRunner.class)
public class MyMessageActivityTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    private static RecyclerView list() {
        // Each call opens a new screen, so a new first-page request goes to TestServer every time.
        return (RecyclerView) PersonInfoActivityTest.open(MainActivity.MENU_MESSAGE, MyMessageActivity.class)
                .findViewById(R.id.refreshRecyclerview);
    }

    /** A finger drags the list up. */
    private static void drag(RecyclerView list) {
        // Simulates one upward drag of 150 pixels, from y 300 to y 150, spread over 100 ms. This
        // brings the list to its end and asks for the next page.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 150, 0));
    }

    private static void check(RecyclerView list, int position, int icon, int colour) {
        // Scrolling and then idling the main looper lays out the row, because findViewByPosition
        // returns null for a row that is not on screen.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getLayoutManager().findViewByPosition(position);
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.avatar)).getDrawable()).getCreatedFromResId());
        assertEquals(ContextCompat.getColor(list.getContext(), colour),
                ((TextView) row.findViewById(R.id.text_title)).getCurrentTextColor());
    }

    @Test
    public void pagesMessagesOfEachMove() throws Exception {
        String utoken = TestServer.signIn().getString("utoken");
        RecyclerView none = list();
        // There is nothing to wait for with until here, since the expected count is 0. A fixed
        // sleep gives the request time to answer, and the idle then delivers the result on the
        // main thread.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, none.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, ((View) none.getParent()).findViewById(R.id.text_nodata).getVisibility());

        // The price the server quotes for platform "1" is sent back unchanged as the order's
        // money.
        String money = TestServer.post(Urls.getMoneyUrl, "utoken", utoken, "uids", "[\"1\"]").getJSONObject("data").getString("money");
        JSONObject order = TestServer.post(Urls.createTaskUrl, "utoken", utoken, "uids", "[\"1\"]", "money", money,
                "startdate", "2025-01-01", "enddate", "2025-01-02", "starttime", "08:00", "endtime", "20:00",
                "content", "广告").getJSONObject("data");
        String tid = order.getString("tid");
        // A null entry advances the order to its next status, "3" moves it to status 3 and "edit"
        // changes its content. Together with the creation, these six moves give the seven messages
        // listed below.
        for (String to : new String[]{null, null, "3", "edit", null, null}) {
            if ("edit".equals(to)) {
                TestServer.post(Urls.editTaskUrl, "utoken", utoken, "tid", tid, "content", "改过的广告");
            } else {
                TestServer.get().advance(tid, to);
            }
        }
        // Newest first: statuses 5 4 2 3 2 on the first page, 1 0 on the second.
        int[] icons = {R.mipmap.activity_mymessage_complete, R.mipmap.activity_mymessage_auth_pass,
                R.mipmap.activity_mymessage_blue_auth, R.mipmap.activity_mymessage_fail, R.mipmap.activity_mymessage_blue_auth,
                R.mipmap.activity_mymessage_red_auth, R.mipmap.activity_mymessage_creat};

        RecyclerView list = list();
        View empty = ((View) list.getParent()).findViewById(R.id.text_nodata);
        // Six items on the first page means five messages plus one extra row the adapter adds.
        // After the first drag the count is 8, which is all seven messages plus that row. After
        // the second drag, which finds nothing more, the count settles at the seven messages
        // alone.
        until(() -> list.getAdapter().getItemCount() == 6);
        assertEquals(View.GONE, empty.getVisibility());
        TextView first = (TextView) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.text_title);
        assertEquals("您的订单" + order.getString("order") + "已结束", first.getText().toString());
        drag(list);
        until(() -> list.getAdapter().getItemCount() == 8);
        drag(list);
        until(() -> list.getAdapter().getItemCount() == 7);
        for (int i = 0; i < 7; i++) {
            // On this first visit every row is unread and uses the text_title colour.
            check(list, i, icons[i], R.color.text_title);
        }

        // Seen once, they come back as read.
        RecyclerView again = list();
        until(() -> again.getAdapter().getItemCount() == 6);
        // The new screen asks for the first page again, and its newest row now uses text_normal
        // because it was shown before.
        check(again, 0, icons[0], R.color.text_normal);
    }
}
