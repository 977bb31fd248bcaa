/*
 * Signs in against TestServer, creates six orders with statuses 0 to 5, opens the detail screen
 * for each of the six list rows and waits until each shows its status label. It then checks row 1,
 * which carries the status-4 order with the long content, for its counts, amounts, images, text
 * folding and the screens its buttons start. Row 5 is checked for zero progress and the notice
 * dialog. A detail opened with tid "0" is checked as a load failure where taps start nothing.
 */
package com.fenvitro.bwc.order;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.fenvitro.bwc.R;
import com.fenvitro.bwc.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.fenvitro.bwc.login.StartActivityTest.until;
import static com.fenvitro.bwc.main.OrderFragmentTest.detail;
import static com.fenvitro.bwc.login.StartActivityTest.next;
import static com.fenvitro.bwc.main.OrderFragmentTest.order;
import static com.fenvitro.bwc.main.OrderFragmentTest.orderList;
import static com.fenvitro.bwc.main.OrderFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the order detail opened from the order list. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailActivityTest {
    /**
     * Longer than 50 characters, so the detail shows it folded; every other order gets the short
     * text, which is never folded.
     */
    private static final String LONG = "新店开业全场八折，凭本广告到店再送饮品一杯，活动时间有限，欢迎各位新老顾客光临品尝，地址在天河路一号。";

    /**
     * Clicks the view with the given id, takes the started intent through next() and checks its
     * target class and its tid and type extras. Passing null for type asserts that no type extra
     * was set, since getStringExtra returns null for a missing key.
     */
    private static void assertOpens(View screen, int id, Class<?> next, String tid, String type) throws Exception {
        screen.findViewById(id).performClick();
        Intent intent = next();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        assertEquals(tid, intent.getStringExtra("tid"));
        assertEquals(type, intent.getStringExtra("type"));
    }

    @Test
    public void showsEachStatusAndLeadsToPlatformLists() throws Exception {
        TestServer.signIn();
        String tid = null;
        // Only the tid of the status-4 order is kept; the ternary leaves tid unchanged for the
        // other five.
        for (int status = 0; status < 6; status++) {
            String made = order(status, status == 4 ? LONG : "短内容", "1", "2");
            tid = status == 4 ? made : tid;
        }
        RecyclerView list = orderList(6);
        String[] names = {"已结束", "已推送", "待编辑", "广告审核", "财务审核", "待付款"};
        View[] screens = new View[6];
        for (int i = 0; i < 6; i++) {
            // Each row's detail activity is opened and its decor view kept. until polls the status
            // label, so no check below runs against a screen whose data has not arrived.
            View screen = screens[i] = detail(list, i).getWindow().getDecorView();
            String name = names[i];
            until(() -> text(screen, R.id.text_status).equals("状态：" + name));
        }

        View pushed = screens[1];
        // Two text views are joined and compared in one assertion; both counts are full here, 2 of
        // 2 platforms and 16800 of 16800 people.
        assertEquals("转发平台：2/2累计人数：16800/16800", text(pushed, R.id.text_platform_num) + text(pushed, R.id.text_people_num));
        assertTrue(text(pushed, R.id.text_order).startsWith("广告订单：2"));
        assertEquals("订单金额：168.00订单余额：168.00", text(pushed, R.id.text_money) + text(pushed, R.id.text_balance));
        assertEquals(2, ((ViewGroup) pushed.findViewById(R.id.linear_image)).getChildCount());
        // The folded form is the first 50 characters of LONG plus the expand suffix. Each tap on
        // the content toggles between it and the full text with the collapse suffix, compared
        // after trim.
        String folded = LONG.substring(0, 50) + "... 展开全文";
        assertEquals(folded, text(pushed, R.id.text_content).trim());
        pushed.findViewById(R.id.text_content).performClick();
        assertEquals(LONG + " 收起全文", text(pushed, R.id.text_content).trim());
        pushed.findViewById(R.id.text_content).performClick();
        assertEquals(folded, text(pushed, R.id.text_content).trim());
        // Both counters open CheckPlatformActivity for the same order and differ only by type; the
        // platform row opens ForwardDetailActivity with no type.
        assertOpens(pushed, R.id.btn_forward_detail, CheckPlatformActivity.class, tid, "do_list");
        assertOpens(pushed, R.id.btn_num, CheckPlatformActivity.class, tid, "auth_user_list");
        assertOpens(pushed, R.id.linear_plateform, ForwardDetailActivity.class, tid, null);

        // before the push: nothing done, short text as it is, and 转发详情 only shows the notice
        View unpaid = screens[5];
        assertEquals("转发平台：0/2累计人数：0/16800", text(unpaid, R.id.text_platform_num) + text(unpaid, R.id.text_people_num));
        // Tapping short content leaves it as it is, with no suffix, so no trim is needed here.
        unpaid.findViewById(R.id.text_content).performClick();
        assertEquals("短内容", text(unpaid, R.id.text_content));
        unpaid.findViewById(R.id.btn_forward_detail).performClick();
        // Before the push, this button shows the common dialog instead of starting an activity,
        // and the dialog's first button dismisses it.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("转发详情会在24小时后陆续更新，请稍后查看", text(notice.getWindow().getDecorView(), R.id.view_common_dialog_text));
        notice.findViewById(R.id.view_common_dialog_btn1).performClick();
        assertFalse(notice.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // a detail that failed to load: the content and 转发详情 taps do nothing
        View failed = Robolectric.buildActivity(OrderDetailActivity.class, new Intent().putExtra("tid", "0")).setup().get()
                .getWindow().getDecorView();
        // With tid "0" the load fails, and the toast is awaited before tapping so the taps reach a
        // screen already in the failed state.
        until(() -> "订单不存在".equals(ShadowToast.getTextOfLatestToast()));
        failed.findViewById(R.id.text_content).performClick();
        failed.findViewById(R.id.btn_forward_detail).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
