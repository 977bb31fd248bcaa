/*
 * The home screen. It puts OrderFragment in the content area, adds an always-visible new-order
 * action plus four overflow entries, and maps each menu id to the screen it opens. Back presses go
 * through the base class's double-back exit instead of finishing. The public MENU_ ids let other
 * code pick an entry, as EditActivityTest does for the profile entry.
 */
package com.fenvitro.bwc.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.fenvitro.bwc.me.FeedbackActivity;
import com.fenvitro.bwc.me.MyMessageActivity;
import com.fenvitro.bwc.me.PersonInfoActivity;
import com.fenvitro.bwc.me.SetActivity;
import com.fenvitro.bwc.order.OrderDraft;
import com.fenvitro.bwc.order.SelectPlatformActivity;

/**
 * 首页：显示订单列表，标题栏菜单进入新建订单、个人资料、我的消息、帮助反馈和设置。
 * 其他页面传来的 "page"（如 "order"）都显示订单列表，这是首页唯一的页面。
 */
public class MainActivity extends BaseActivity {

    /**
     * The same numbers are passed as the order argument in onCreateOptionsMenu, so the menu lists
     * the entries in id order.
     */
    public static final int MENU_NEW_ORDER = 1;
    public static final int MENU_PERSON_INFO = 2;
    public static final int MENU_MESSAGE = 3;
    public static final int MENU_FEEDBACK = 4;
    public static final int MENU_SET = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("我的订单");
        // This turns off the back arrow that the base class enables, because this screen is the
        // root.
        isShowBack(false);
        // 页面重建时订单列表由 FragmentManager 恢复
        if (savedInstanceState == null) {
            // Skipping this step on recreation keeps a second list fragment from being stacked
            // over the restored one.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new OrderFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem newOrderItem = menu.add(Menu.NONE, MENU_NEW_ORDER, 1, "新建订单");
        newOrderItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, MENU_PERSON_INFO, 2, "个人资料").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, MENU_MESSAGE, 3, "我的消息").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, MENU_FEEDBACK, 4, "帮助反馈").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, MENU_SET, 5, "设置").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case MENU_NEW_ORDER:
                // 新订单从空的草稿开始
                OrderDraft.getInstance().clearInstance();
                intent = new Intent(context, SelectPlatformActivity.class);
                break;
            case MENU_PERSON_INFO:
                intent = new Intent(context, PersonInfoActivity.class);
                break;
            case MENU_MESSAGE:
                intent = new Intent(context, MyMessageActivity.class);
                break;
            case MENU_FEEDBACK:
                intent = new Intent(context, FeedbackActivity.class);
                break;
            case MENU_SET:
                intent = new Intent(context, SetActivity.class);
                break;
            default:
                // Any other id, including the home arrow, goes to BaseActivity, which finishes the
                // screen on android.R.id.home.
                return super.onOptionsItemSelected(item);
        }
        // Every matched case assigns intent, so startActivity runs only for the five menu ids.
        startActivity(intent);
        return true;
    }

    @Override
    public void onBackPressed() {
        exitBy2Click();
    }
}
