/*
 * First step of password recovery: the user enters a phone number, requests an SMS code and
 * submits both for checking. Requesting a code starts a background thread that lowers the shared
 * countdown field once a second and posts a message on each tick. Those messages go to handler,
 * which redraws the code button on the thread that created the activity. When the server accepts
 * the code, the phone and code go as extras to SetPwdActivity, which sends them with the new
 * password.
 */
package com.fenvitro.bwc.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.bwc.R;
import com.fenvitro.bwc.api.Urls;
import com.fenvitro.bwc.common2.HttpRequester;
import com.fenvitro.bwc.main.BaseActivity;
import com.fenvitro.bwc.views.Clear_EditText;

import okhttp3.FormBody;

public class ForgetPwdActivity extends BaseActivity {
    private Button nextButton;
    private Button codeButton;
    private Clear_EditText phoneInput;
    private Clear_EditText codeInput;

    /**
     * Seconds left before another code may be requested, where 60 means idle. The click handler,
     * the countdown thread and handler all read it. Only the value 60 lets a new request through
     * and restores the button text.
     */
    private int countdown = 60;

    private void initViews() {
        setTitle("忘记密码");
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty before the server is asked to check the code;
                // otherwise a toast is shown and nothing is sent.
                if (TextUtils.isEmpty(phoneInput.getText().toString())
                        || TextUtils.isEmpty(codeInput.getText().toString())) {
                    showToast("请填写手机号和验证码");
                } else {
                    verifyCode();
                }
            }
        });

        // phoneInput and codeInput are looked up after the next button's listener is set. This
        // works because the listener reads them only when clicked, by which time initViews has
        // finished.
        codeButton = (Button) findViewById(R.id.btn_code);
        phoneInput = (Clear_EditText) findViewById(R.id.edit_phone);
        codeInput = (Clear_EditText) findViewById(R.id.edit_code);
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a countdown runs, countdown is below 60 and clicks are ignored, even
                // though the button stays enabled.
                if (countdown == 60) {
                    if (TextUtils.isEmpty(phoneInput.getText().toString())) {
                        showToast("手机号不能为空");
                    } else {
                        sendCode();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Counts from 60 down to 1, so the first tick shows 59s and the
                                // last shows 1s, giving 59 ticks about a second apart. Resetting
                                // to 60 afterwards lets the next click through, and the final
                                // message puts the original label back.
                                while (countdown > 1) {
                                    countdown--;
                                    handler.sendEmptyMessage(0x11E);
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                countdown = 60;
                                handler.sendEmptyMessage(0x11E);
                            }
                        }).start();
                    }
                }
            }
        });
    }

    private void sendCode() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("cus_login", phoneInput.getText().toString());
        httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.repassSendSmsUrl, params, false, new HttpRequester.Callback() {
            @Override
            public void onSuccess(JSONObject data) {

            }

            @Override
            public void onFailure(int errCode) {

            }

        });
    }

    private void verifyCode() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("cus_login", phoneInput.getText().toString());
        params.add("code", codeInput.getText().toString());
        httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.repassVerifyUrl, params, true, new HttpRequester.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                // The exact values the server just accepted are forwarded so SetPwdActivity can
                // send them with the new password.
                Intent intent = new Intent(context, SetPwdActivity.class);
                intent.putExtra("phone", phoneInput.getText().toString());
                intent.putExtra("code", codeInput.getText().toString());
                startActivity(intent);
            }

            @Override
            public void onFailure(int errCode) {

            }

        });
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x11E:
                    if (countdown != 60) {
                        codeButton.setText(countdown + "s");
                    } else {
                        codeButton.setText("获取验证码");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        initViews();
    }
}
