/*
 * Robolectric tests of the platform screen of an ended order, reached from the order detail by one
 * of two buttons. The forward-detail button shows forwarding details, and the count button shows
 * count-verification videos. show prepares a signed-in order with seven platforms and opens the
 * screen. It leaves the screen's root view and list in fields for the test that follows, which
 * pages through the list and opens a row.
 */
package com.fenvitro.bwc.order;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.VideoView;

import com.fenvitro.bwc.R;
import com.fenvitro.bwc.TestServer;
import com.fenvitro.bwc.common.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.fenvitro.bwc.login.StartActivityTest.until;
import static com.fenvitro.bwc.main.OrderFragmentTest.detail;
import static com.fenvitro.bwc.main.OrderFragmentTest.drag;
import static com.fenvitro.bwc.login.StartActivityTest.next;
import static com.fenvitro.bwc.main.OrderFragmentTest.open;
import static com.fenvitro.bwc.main.OrderFragmentTest.order;
import static com.fenvitro.bwc.main.OrderFragmentTest.orderList;
import static com.fenvitro.bwc.main.OrderFragmentTest.row;
import static com.fenvitro.bwc.main.OrderFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the platforms of an ended order, in both modes, opened from its detail. */
@RunWith(RobolectricTestRunner.class)
public class CheckPlatformActivityTest {
    /**
     * Both fields are set by show and read by each test afterwards. Each test runs on a fresh
     * instance of the class.
     */
    private View screen;
    private RecyclerView list;

    /** A finished order with seven platforms; its detail's button opens the screen with the first page of five. */
    private void show(int button) throws Exception {
        TestServer.signIn();
        // Status 5 with seven platform ids. With five rows per page, seven platforms give one full
        // page and a remainder of 2.
        order(5, "内容", "1", "2", "3", "4", "5", "6", "7");
        OrderDetailActivity detail = detail(orderList(1), 0);
        // The status label reads only "状态：" until the detail has loaded, so its button can be
        // pressed only after it changes.
        until(() -> !text(detail.getWindow().getDecorView(), R.id.text_status).equals("状态："));
        detail.findViewById(button).performClick();
        screen = open(CheckPlatformActivity.class, next()).getWindow().getDecorView();
        list = screen.findViewById(R.id.refreshRecyclerview);
        // Six items are the five platforms of the first page plus one extra row the adapter adds.
        // The remainder label then reads 7 minus 5, which is 2.
        until(() -> list.getAdapter().getItemCount() == 6);
        assertEquals("查看剩余：2", text(screen, R.id.text_count));
    }

    @Test
    public void doListPagesAndOpensPlatformDetail() throws Exception {
        show(R.id.btn_forward_detail);
        assertEquals("您可以在此查看您所选平台的转发情况", text(screen, R.id.text_title));
        View first = row(list, 0);
        assertEquals("羊城生活圈", text(first, R.id.text_title));
        assertEquals("人数：12000", text(first, R.id.text_people_num));
        assertTrue(text(first, R.id.text_time).startsWith("认证：20"));
        drag(list, false);
        // The second page brings all seven platforms plus the extra row, and nothing remains. The
        // next drag finds nothing more and leaves the seven rows.
        until(() -> list.getAdapter().getItemCount() == 8);
        assertEquals("查看剩余：0", text(screen, R.id.text_count));
        drag(list, false);
        until(() -> list.getAdapter().getItemCount() == 7);

        // Row 6 is the seventh and last platform. Its detail must show that platform's name and
        // count.
        row(list, 6).performClick();
        View platform = open(PlatformDetailActivity.class, next()).getWindow().getDecorView();
        until(() -> text(platform, R.id.text_name).equals("东莞工友之家"));
        assertEquals("人数：999人", text(platform, R.id.text_num));
        assertTrue(text(platform, R.id.text_pass_time).startsWith("认证于：2"));
        assertTrue(text(platform, R.id.text_verify_time).startsWith("上传于：2"));
    }

    @Test
    public void authUserListPagesAndPlaysVideo() throws Exception {
        show(R.id.btn_num);
        assertEquals("您可以在此查看您所选平台的人数认证视频", text(screen, R.id.text_title));
        View first = row(list, 0);
        assertEquals("人数：12000", text(first, R.id.text_people_num));
        // In this mode the date is compared in full, while the other mode checks only its prefix.
        assertEquals("认证：2024-03-02", text(first, R.id.text_time));
        drag(list, false);
        until(() -> list.getAdapter().getItemCount() == 8);

        row(list, 6).performClick();
        VideoActivity video = open(VideoActivity.class, next());
        String path = TestServer.get().url() + "seed/auth.mp4";
        // The video view must play the seed file served by TestServer, addressed through
        // TestServer's own URL.
        assertEquals(path, shadowOf((VideoView) video.findViewById(R.id.videoview)).getVideoURIString());
    }
}
