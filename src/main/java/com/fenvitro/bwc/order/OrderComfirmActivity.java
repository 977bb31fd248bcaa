/*
 * Shows the order draft held by the OrderDraft singleton for confirmation and turns it into a
 * submitted task. initViews fills the summary views from the draft, adds a thumbnail for each
 * draft file and calls fetchMoney, which stores the quoted amount back into the draft and shows
 * it. Pressing commit runs uploadImages, whose callback collects the returned image URLs into
 * imageUrls and calls submitOrder when the upload reports isover as ok. submitOrder posts the
 * draft fields plus those URLs. A reply carrying newmoney updates the shown amount and keeps the
 * user here; any other reply opens OrderResultActivity.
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

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.genius.tools.DensityUtil;
import com.fenvitro.bwc.R;
import com.fenvitro.bwc.api.UserInfo;
import com.fenvitro.bwc.api.Urls;
import com.fenvitro.bwc.common2.HttpRequester;
import com.fenvitro.bwc.main.AppManager;
import com.fenvitro.bwc.main.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class OrderComfirmActivity extends BaseActivity{
    private TextView platformText,fansText,dateText,timeText,moneyText,contentText;
    /**
     * Whether contentText shows the full content; it starts false, so the first tap on long
     * content expands it.
     */
    private boolean isExpanded;
    private LinearLayout imageContainer;
    private Button commitButton;
    /**
     * URLs returned by the upload callback, in arrival order; submitOrder sends them as the imgs
     * array.
     */
    private List<String> imageUrls;

    private void initViews(){
        setTitle("确定订单");

        platformText = (TextView)findViewById(R.id.text_platform);
        fansText = (TextView)findViewById(R.id.text_fans);
        dateText = (TextView)findViewById(R.id.text_date);
        timeText = (TextView)findViewById(R.id.text_time);
        moneyText = (TextView)findViewById(R.id.text_money);
        contentText = (TextView)findViewById(R.id.text_content);
        imageContainer = (LinearLayout)findViewById(R.id.linear);
        commitButton = (Button)findViewById(R.id.btn_commit);
        imageUrls = new ArrayList<>();

        platformText.setText("平台选择："+OrderDraft.getInstance().getPlatforms().size());
        // Sums each platform's authnum string as an integer, e.g. platforms with "1200" and "300"
        // give 1500 fans.
        int cntFans = 0;
        for(int i=0;i<OrderDraft.getInstance().getPlatforms().size();i++){
            cntFans+=Integer.parseInt(OrderDraft.getInstance().getPlatforms().get(i).getAuthnum());
        }
        fansText.setText("共计粉丝："+cntFans+"人");
        dateText.setText("转发日期：" + OrderDraft.getInstance().getStartDate() + " — " + OrderDraft.getInstance().getEndDate());
        timeText.setText("转发时间：" + OrderDraft.getInstance().getStartTime() + " — " + OrderDraft.getInstance().getEndTime());
        // Content over 50 characters is cut to its first 50 plus an ellipsis and a red expand
        // link, parsed as HTML; e.g. an 80-character text shows characters 0 to 49. Shorter
        // content is set as plain text with no link.
        if(OrderDraft.getInstance().getContent().length()>50){
            contentText.setText(Html.fromHtml(OrderDraft.getInstance().getContent().substring(0,50)+"... <font color='red' size='24'>展开全文</font>"));
        }else{
            contentText.setText(OrderDraft.getInstance().getContent());
        }

        contentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Short content never gets a link, so taps on it do nothing; long content switches
                // between the cut and full forms on each tap.
                if(OrderDraft.getInstance().getContent().length()>50){
                    if(isExpanded){
                        contentText.setText(Html.fromHtml("  "+OrderDraft.getInstance().getContent().substring(0,50)+"... <font color='red' size='24'>展开全文</font>"));
                        isExpanded = false;
                    }else{
                        contentText.setText(Html.fromHtml("  "+OrderDraft.getInstance().getContent()+"  <font color='red' size='24'>收起全文</font>"));
                        isExpanded = true;
                    }
                }
            }
        });

        for(int i=0;i<OrderDraft.getInstance().getFiles().size();i++){
            ImageView tempView = new ImageView(context);
            // Each thumbnail is a 40dp square converted to pixels, while the margins of 10 are
            // passed to setMargins as raw pixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.dip2px(context,40),DensityUtil.dip2px(context,40));
            params.setMargins(10,10,10,10);
            tempView.setLayoutParams(params);

            // Glide loads the image asynchronously and center-crops it to the square; thumbnails
            // are appended in the order of the draft's file list.
            Glide.with(context).load(OrderDraft.getInstance().getFiles().get(i)).centerCrop().into(tempView);

            imageContainer.addView(tempView);
        }

        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first keeps URLs from an earlier commit, such as one answered with
                // newmoney, from being sent a second time.
                imageUrls.clear();
                uploadImages();
            }
        });

        fetchMoney();
    }

    private void uploadImages(){
        if(OrderDraft.getInstance().getFiles().size()>0){
            FormBody.Builder builder = new FormBody.Builder();
            // The form carries user_id from UserInfo and act cus_task alongside the files;
            // onFailure is empty, so a failed upload submits nothing and changes no view.
            builder.add("user_id", UserInfo.getInstance().getCus_id());
            builder.add("act", "cus_task");

            httpClient.uploadFilesToQiniu(OrderDraft.getInstance().getFiles(),builder, true, new HttpRequester.Callback() {
                @Override
                public void onFailure(int code) {

                }

                @Override
                public void onSuccess(JSONObject obj) {
                    // Each success callback may carry one url; it is added here on the callback's
                    // thread, and submitOrder reads the list when it is called.
                    if(obj.containsKey("url")){
                        imageUrls.add(obj.getString("url"));
                    }

                    // the order is submitted once the last upload reports completion
                    if(obj.containsKey("isover")){
                        if(obj.getString("isover").equals("ok")){
                            submitOrder();
                        }
                    }
                }
            });
        }
    }

    private void fetchMoney(){
        FormBody.Builder builder = new FormBody.Builder();

        // Builds a JSON array of each selected platform's id and sends it as a string in the uids
        // field.
        JSONArray uids = new JSONArray();
        for (int i=0;i<OrderDraft.getInstance().getPlatforms().size();i++){
            uids.add(OrderDraft.getInstance().getPlatforms().get(i).getId());
        }

        builder.add("uids", uids.toJSONString());
        httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.getMoneyUrl, builder, true, new HttpRequester.Callback() {
            @Override
            public void onFailure(final int code) {
            }

            @Override
            public void onSuccess(final JSONObject result) {
                // runOnUiThread posts the view update to the main thread so moneyText can be
                // touched from this callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(result.containsKey("money")){
                            // The quote is saved in the draft because submitOrder sends the
                            // draft's money, not the shown text; a reply without money leaves both
                            // unchanged.
                            OrderDraft.getInstance().setMoney(result.getString("money"));
                            moneyText.setText("金额："+result.getString("money"));
                        }
                    }
                });

            }
        });
    }

    private void submitOrder(){
        FormBody.Builder builder = new FormBody.Builder();

        JSONArray uids = new JSONArray();
        for (int i=0;i<OrderDraft.getInstance().getPlatforms().size();i++){
            uids.add(OrderDraft.getInstance().getPlatforms().get(i).getId());
        }

        // Same uids array as fetchMoney, built from the same draft platform list.
        builder.add("uids", uids.toJSONString());
        builder.add("starttime",OrderDraft.getInstance().getStartTime());
        builder.add("endtime",OrderDraft.getInstance().getEndTime());
        builder.add("startdate",OrderDraft.getInstance().getStartDate());
        builder.add("enddate",OrderDraft.getInstance().getEndDate());
        builder.add("content",OrderDraft.getInstance().getContent());
        builder.add("money",OrderDraft.getInstance().getMoney());

        JSONArray imgs = new JSONArray();
        // imgs holds the uploaded URLs in the order the callbacks added them.
        imgs.addAll(imageUrls);
        builder.add("imgs",imgs.toJSONString());

        httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.createTaskUrl, builder, true, new HttpRequester.Callback() {
            @Override
            public void onFailure(final int code) {


            }

            @Override
            public void onSuccess(final JSONObject result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A newmoney reply replaces the draft amount and the shown total and does
                        // not navigate; pressing commit again uploads the files again and sends
                        // the new amount.
                        if(result.containsKey("newmoney")){
                            OrderDraft.getInstance().setMoney(result.getString("newmoney"));
                            moneyText.setText("金额："+result.getString("newmoney"));
                        }else{
                            // Otherwise tid and order are copied into the draft when present, then
                            // the result screen opens and closeOtherActivity is called.
                            if(result.containsKey("tid")){
                                OrderDraft.getInstance().setId(result.getString("tid"));
                            }

                            if(result.containsKey("order")){
                                OrderDraft.getInstance().setOrder_num(result.getString("order"));
                            }

                            Intent i = new Intent(context,OrderResultActivity.class);
                            startActivity(i);
                            AppManager.getInstance().closeOtherActivity();
                        }
                    }
                });

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_comfirm);
        initViews();
    }
}
