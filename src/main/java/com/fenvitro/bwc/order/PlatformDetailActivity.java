/*
 * Shows one platform's authorization details. The tid and uid extras from the launching intent are
 * posted to the auth image endpoint, and the reply fills an avatar, an authorization image, a
 * nickname, a people count and two times. The request starts from initView once every view is
 * found, and the response is applied on the UI thread.
 */
package com.fenvitro.bwc.order;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.fenvitro.bwc.R;
import com.fenvitro.bwc.api.Urls;
import com.fenvitro.bwc.common2.CircleTransformation;
import com.fenvitro.bwc.common2.HttpRequester;
import com.fenvitro.bwc.main.BaseActivity;

import okhttp3.FormBody;

public class PlatformDetailActivity extends BaseActivity {
    /**
     * Set from the intent in initView; it stays null when the extra is absent.
     */
    private String tid;
    private ImageView avatarView;
    private ImageView authImageView;
    private TextView nameText;
    private TextView peopleCountText;
    private TextView passTimeText;
    private TextView verifyTimeText;

    private void initView() {
        this.setTitle("平台详情");
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("tid") != null) {
            tid = getIntent().getExtras().getString("tid");
        }

        avatarView = (ImageView) findViewById(R.id.avatar);
        authImageView = (ImageView) findViewById(R.id.image);
        nameText = (TextView) findViewById(R.id.text_name);
        peopleCountText = (TextView) findViewById(R.id.text_num);
        passTimeText = (TextView) findViewById(R.id.text_pass_time);
        verifyTimeText = (TextView) findViewById(R.id.text_verify_time);

        // Runs only after every view field is assigned, because the response handler writes to
        // them.
        loadDetail();
    }

    private void loadDetail(){
        FormBody.Builder formbuilder = new FormBody.Builder();
        formbuilder.add("tid", tid);
        formbuilder.add("uid", getIntent().getExtras().getString("uid"));
        // Each reply field is applied only when its key is present, so a missing key leaves that
        // view as the layout set it.
        httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.getAuthImgUrl, formbuilder, true, new HttpRequester.Callback() {
            public void onSuccess(final JSONObject json) {
                PlatformDetailActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // The avatar is drawn through CircleTransformation, while the
                        // authorization image below is loaded without it.
                        if (json.containsKey("avatar"))
                            Glide.with(context).load(json.getString("avatar")).bitmapTransform(new CircleTransformation(context)).into(avatarView);
                        if (json.containsKey("authfile")) {
                            Glide.with(context).load(json.getString("authfile")).into(authImageView);
                        }
                        if (json.containsKey("user_nicename"))
                            nameText.setText(json.getString("user_nicename"));
                        if (json.containsKey("authnum"))
                            peopleCountText.setText("人数：" + json.getString("authnum") + "人");
                        if (json.containsKey("pass_time"))
                            passTimeText.setText("认证于：" + json.getString("pass_time"));
                        if (json.containsKey("verify_time"))
                            verifyTimeText.setText("上传于：" + json.getString("verify_time"));
                    }
                });
            }

            public void onFailure(int status) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_platform_detail);
        initView();
    }

}
