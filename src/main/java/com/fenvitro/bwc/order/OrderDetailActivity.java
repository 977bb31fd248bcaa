/*
 * Shows one task's details, identified by the tid extra in the launch intent. initViews wires the
 * buttons, the content toggle and the platform row, then calls loadDetail. loadDetail posts tid,
 * maps the reply into an OrderInfo kept in orderDetail and runs bindData on the main thread to
 * fill the views and add image thumbnails. The forward button, the count button and the platform
 * row each open another screen with the same tid. Only the forward button checks orderDetail
 * first, and it can show a notice dialog instead.
 */
package com.fenvitro.bwc.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.genius.tools.DensityUtil;
import com.fenvitro.bwc.R;
import com.fenvitro.bwc.api.Urls;
import com.fenvitro.bwc.common2.HttpRequester;
import com.fenvitro.bwc.main.BaseActivity;
import com.fenvitro.bwc.main.OrderInfo;
import com.fenvitro.bwc.views.CommonDialog;

import okhttp3.FormBody;

public class OrderDetailActivity extends BaseActivity {
    private Button forwardButton,numButton;
    private TextView statusText,platformNumText,peopleNumText,contentText,orderText,platformSelectText,peopleSelectText,orderMoneyText,balanceText;

    private LinearLayout imageContainer,platformLayout;
    /**
     * Whether the full content is shown; false at start, so the first tap on long content expands
     * it.
     */
    private boolean isExpanded;
    /**
     * Stays null when the intent has no extras or no tid string.
     */
    private String tid;
    /**
     * Set on the network callback thread in loadDetail and read by the click listeners and by
     * bindData.
     */
    private OrderInfo orderDetail;
    /**
     * Kept as a field so the dialog's own button listener can dismiss it.
     */
    private CommonDialog messageDialog;

    private void initViews(){
        setTitle("订单详情");
        if(getIntent().getExtras()!=null && getIntent().getExtras().getString("tid")!=null){
            tid = getIntent().getExtras().getString("tid");
        }

        forwardButton = (Button)findViewById(R.id.btn_forward_detail);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to read until the detail has loaded. A null or "0" is_allow shows a
                // notice instead of opening the forward list. Any other value opens it.
                if(orderDetail==null){
                    return;
                }
                if(orderDetail.getIs_allow()==null || orderDetail.getIs_allow().equals("0")){
                    messageDialog = new CommonDialog(context);
                    messageDialog.setContent("转发详情会在24小时后陆续更新，请稍后查看")
                            .setButton1("确定", null, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    messageDialog.dismiss();
                                }
                            }).show();
                }else{
                    Intent i = new Intent(context,CheckPlatformActivity.class);
                    i.putExtra("tid",tid);
                    // The type extra is the only difference from the count button's intent, which
                    // passes auth_user_list with the same tid.
                    i.putExtra("type","do_list");
                    startActivity(i);
                }
            }
        });
        numButton = (Button)findViewById(R.id.btn_num);
        numButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context,CheckPlatformActivity.class);
                i.putExtra("tid",tid);
                i.putExtra("type","auth_user_list");
                startActivity(i);
            }
        });
        statusText = (TextView)findViewById(R.id.text_status);
        platformNumText = (TextView)findViewById(R.id.text_platform_num);
        peopleNumText = (TextView)findViewById(R.id.text_people_num);
        contentText = (TextView)findViewById(R.id.text_content);
        orderText = (TextView)findViewById(R.id.text_order);
        platformSelectText = (TextView)findViewById(R.id.text_platform_select);
        peopleSelectText = (TextView)findViewById(R.id.text_people_select);
        orderMoneyText = (TextView)findViewById(R.id.text_money);
        balanceText = (TextView)findViewById(R.id.text_balance);

        contentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // orderDetail is assigned only when loadDetail succeeds. Before that, this
                // listener and the forward button do nothing.
                if(orderDetail!=null && orderDetail.getContent().length()>50){
                    // Taps alternate between the first 50 characters with an expand link and the
                    // full text with a collapse link.
                    if(isExpanded){
                        contentText.setText(Html.fromHtml("  "+orderDetail.getContent().substring(0,50)+"... <font color='red' size='24'>展开全文</font>"));
                        isExpanded = false;
                    }else{
                        contentText.setText(Html.fromHtml("  "+orderDetail.getContent()+"  <font color='red' size='24'>收起全文</font>"));
                        isExpanded = true;
                    }
                }
            }
        });
        imageContainer = (LinearLayout)findViewById(R.id.linear_image);
        platformLayout = (LinearLayout)findViewById(R.id.linear_plateform);
        platformLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context,ForwardDetailActivity.class);
                i.putExtra("tid",tid);
                startActivity(i);
            }
        });

        loadDetail();
    }

    private void bindData(){
        // Status codes "0" to "5" each map to a red label, from awaiting payment to ended; any
        // other code leaves statusText unchanged.
        if(orderDetail.getStatus().equals("0")){
            statusText.setText(Html.fromHtml("状态：<font color='red'>待付款</font>"));
        }else if(orderDetail.getStatus().equals("1")){
            statusText.setText(Html.fromHtml("状态：<font color='red'>财务审核</font>"));
        }else if(orderDetail.getStatus().equals("2")){
            statusText.setText(Html.fromHtml("状态：<font color='red'>广告审核</font>"));
        }else if(orderDetail.getStatus().equals("3")){
            statusText.setText(Html.fromHtml("状态：<font color='red'>待编辑</font>"));
        }else if(orderDetail.getStatus().equals("4")){
            statusText.setText(Html.fromHtml("状态：<font color='red'>已推送</font>"));
        }else if(orderDetail.getStatus().equals("5")){
            statusText.setText(Html.fromHtml("状态：<font color='red'>已结束</font>"));
        }

        // Same 50-character cut as the tap handler: e.g. 120 characters show characters 0 to 49,
        // an ellipsis and the red link.
        if(orderDetail.getContent().length()>50){
            contentText.setText(Html.fromHtml(orderDetail.getContent().substring(0,50)+"... <font color='red' size='24'>展开全文</font>"));
        }else{
            contentText.setText(orderDetail.getContent());
        }
        // Done/total pairs, e.g. 3 of 5 platforms forwarded shows 3/5; the count fields are
        // concatenated as they arrive.
        platformNumText.setText("转发平台："+orderDetail.getDo_usernum()+"/"+orderDetail.getUsernum());
        peopleNumText.setText("累计人数："+orderDetail.getDo_fansnum()+"/"+orderDetail.getFansnum());
        orderText.setText("广告订单："+orderDetail.getOrder());
        platformSelectText.setText("选择平台："+orderDetail.getUsernum());
        peopleSelectText.setText("总计人数："+orderDetail.getFansnum());
        orderMoneyText.setText("订单金额："+orderDetail.getMoney());
        balanceText.setText("订单余额："+orderDetail.getBalance());

        // Thumbnails are appended, not replaced, so each bindData call adds one 40dp view per
        // image URL; initViews calls loadDetail once.
        for(int i=0;i<orderDetail.getImgs().size();i++){
            ImageView tempView = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.dip2px(context,40),DensityUtil.dip2px(context,40));
            params.setMargins(10,10,10,10);
            tempView.setLayoutParams(params);

            Glide.with(context).load(orderDetail.getImgs().get(i)).centerCrop().into(tempView);

            imageContainer.addView(tempView);
        }
    }

    private void loadDetail(){
        FormBody.Builder builder = new FormBody.Builder();

        builder.add("tid",tid);
        // onFailure is empty, so a failed load leaves orderDetail null and every view without
        // data.
        httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.taskInfoUrl, builder, false, new HttpRequester.Callback() {
            @Override
            public void onFailure(int code) {

            }

            @Override
            public void onSuccess(JSONObject obj) {
                // The reply is serialised and parsed again so that fastjson maps its keys onto
                // OrderInfo's fields; this runs before the post, so orderDetail is set when
                // bindData runs.
                orderDetail = JSONObject.parseObject(obj.toJSONString(),OrderInfo.class);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bindData();
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        initViews();
    }
}
