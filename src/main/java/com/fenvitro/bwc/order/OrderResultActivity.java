/*
 * Shows the amount and order number held in the shared OrderDraft and offers two ways out: one
 * asks AppManager to close the other activities, and the other opens MainActivity on its order
 * page and then closes all activities.
 */
package com.fenvitro.bwc.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvitro.bwc.R;
import com.fenvitro.bwc.main.AppManager;
import com.fenvitro.bwc.main.BaseActivity;
import com.fenvitro.bwc.main.MainActivity;

public class OrderResultActivity extends BaseActivity {


    private TextView moneyText;
    private TextView orderNumText;
    private Button homeButton;
    private Button showOrderButton;

    private void initView() {
        this.setTitle("订单结果");

        moneyText = (TextView) findViewById(R.id.text_money);
        orderNumText = (TextView) findViewById(R.id.text_id);
        homeButton = (Button) findViewById(R.id.btn_home);

        moneyText.setText("金额：" + OrderDraft.getInstance().getMoney());
        orderNumText.setText("订单号：" + OrderDraft.getInstance().getOrder_num());

        showOrderButton = (Button) findViewById(R.id.btn_show_order);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the closing of other screens to AppManager; this handler starts nothing
                // new.
                AppManager.getInstance().closeOtherActivity();
            }
        });

        showOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MainActivity is started before closeAllActivity runs, and it gets a "page" extra
                // with the value "order" to read.
                Intent i = new Intent(context, MainActivity.class);
                i.putExtra("page", "order");
                startActivity(i);
                AppManager.getInstance().closeAllActivity();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_result);
        initView();
    }
}
