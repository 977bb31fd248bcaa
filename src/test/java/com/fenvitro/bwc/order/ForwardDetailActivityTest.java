/*
 * Robolectric tests of the forward list opened from an order detail's platform row. The first test
 * creates a pushed order with seven platforms and an ended order with one. It pages the first
 * order's list by drag and checks that the status badge appears only on a verified row. The second
 * test points Urls.baseUrl at a one-off local HTTP server whose row has no verify status, and
 * expects the badge to be hidden. It then stops that server and calls TestServer.get() again.
 */
package com.fenvitro.bwc.order;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenvitro.bwc.R;
import com.fenvitro.bwc.TestServer;
import com.fenvitro.bwc.api.Urls;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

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

/** Job 8: the forward list opened from the order detail's platform row. */
@RunWith(RobolectricTestRunner.class)
public class ForwardDetailActivityTest {

    /** The forward list of the order at that position, with its first page loaded. */
    private static RecyclerView forwards(RecyclerView orders, int position, int rows) throws Exception {
        // The detail is opened from the order list first, because the platform row is on the
        // detail screen.
        detail(orders, position).findViewById(R.id.linear_plateform).performClick();
        RecyclerView list = open(ForwardDetailActivity.class, next()).findViewById(R.id.refreshRecyclerview);
        // The adapter holds one extra row beyond the loaded forwards, so the wait is for rows + 1.
        until(() -> list.getAdapter().getItemCount() == rows + 1);
        return list;
    }

    @Test
    public void pagesByLastIdAndBadgeFollowsVerifyStatus() throws Exception {
        TestServer.signIn();
        order(4, "已推送", "1", "2", "3", "4", "5", "6", "7");
        order(5, "已结束", "8");
        // The ended order was created last and sits at position 0, while the pushed order is at
        // position 1.
        RecyclerView orders = orderList(2);

        RecyclerView pushed = forwards(orders, 1, 5);
        View first = row(pushed, 0);
        assertEquals("平台：羊城生活圈", text(first, R.id.text_platform));
        assertEquals("人数：12000", text(first, R.id.text_num));
        // This row is not verified, so its badge stays hidden but keeps its space (INVISIBLE
        // rather than GONE).
        assertEquals(View.INVISIBLE, first.findViewById(R.id.text_status).getVisibility());
        drag(pushed, false);
        until(() -> pushed.getAdapter().getItemCount() == 8);
        assertEquals("平台：东莞工友之家", text(row(pushed, 6), R.id.text_platform));
        drag(pushed, false);
        until(() -> pushed.getAdapter().getItemCount() == 7);

        View verified = row(forwards(orders, 0, 1), 0);
        assertEquals("平台：西湖边的人", text(verified, R.id.text_platform));
        assertEquals(View.VISIBLE, verified.findViewById(R.id.text_status).getVisibility());
    }

    @Test
    public void rowWithoutVerifyStatusShowsNoBadge() throws Exception {
        TestServer.signIn();
        // Port 0 lets the system choose a free port. The real port is read back when building
        // baseUrl.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // One row that has an id and a fan count but no verify status field, inside the usual
            // code, msg and data envelope.
            byte[] body = "{\"code\":0,\"msg\":\"\",\"data\":{\"result\":[{\"id\":\"1\",\"fansnum\":\"10\"}]}}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            // Urls.baseUrl is a static field, so every request from here on, including the
            // activity's, goes to the local server.
            Urls.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // The screen is built straight from an intent with a tid, skipping the order list that
            // would have needed TestServer.
            RecyclerView list = Robolectric.buildActivity(ForwardDetailActivity.class, new Intent().putExtra("tid", "1"))
                    .setup().get().findViewById(R.id.refreshRecyclerview);
            until(() -> list.getAdapter().getItemCount() == 2);
            assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.text_status).getVisibility());
        } finally {
            // The finally block stops the local server and calls TestServer.get() even when an
            // assertion fails, before later tests run.
            server.stop(0);
            TestServer.get();
        }
    }
}
