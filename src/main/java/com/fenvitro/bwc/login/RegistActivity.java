/*
 * Registration form: the user fills in phone, nickname, SMS code and the password twice, requests
 * the code and submits everything to the register endpoint. As on the recovery screen, requesting
 * a code starts a one-second countdown thread that posts to handler. Here the code button is also
 * disabled for the whole countdown, and handler enables it again when the countdown ends. A
 * successful registration closes the screen with a prompt to log in.
 */
package com.fenvitro.bwc.login;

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

public class RegistActivity extends BaseActivity {
    private Clear_EditText phoneInput;
    private Clear_EditText nameInput;
    private Clear_EditText codeInput;
    private Clear_EditText pwdInput;
    private Clear_EditText pwdEnsureInput;
    private Button registButton;
    private Button codeButton;

    /**
     * Seconds left before a new code can be requested, where 60 means idle; the click handler and
     * handler both test for that value.
     */
    private int countdown = 60;

    private void initViews() {
        setTitle("注册");
        phoneInput = (Clear_EditText) findViewById(R.id.edit_phone);
        nameInput = (Clear_EditText) findViewById(R.id.edit_name);
        codeInput = (Clear_EditText) findViewById(R.id.edit_code);
        pwdInput = (Clear_EditText) findViewById(R.id.edit_pwd);
        pwdEnsureInput = (Clear_EditText) findViewById(R.id.edit_pwd_ensure);
        registButton = (Button) findViewById(R.id.btn_regist);

        codeButton = (Button) findViewById(R.id.btn_code);
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new code is requested only when no countdown is running.
                if (countdown == 60) {
                    if (TextUtils.isEmpty(phoneInput.getText().toString())) {
                        showToast("手机号不能为空");
                    } else {
                        // Disabled before the request goes out and kept disabled until handler
                        // sees countdown back at 60.
                        codeButton.setEnabled(false);
                        sendCode();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Counts 60 down to 1, posting 59 ticks (59s to 1s) about a second
                                // apart. It then resets to 60 and posts once more so handler
                                // restores the label and enables the button.
                                while (countdown > 1) {
                                    countdown--;
                                    handler.sendEmptyMessage(0x116);
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                countdown = 60;
                                handler.sendEmptyMessage(0x116);
                            }
                        }).start();
                    }
                }
            }
        });
        registButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: first every field must be filled, then both passwords must
                // match as exact strings. Only then is the form sent.
                if (isFormIncomplete()) {
                    showToast("请将信息填写完整");
                } else if (!pwdInput.getText().toString().equals(pwdEnsureInput.getText().toString())) {
                    showToast("两次密码不一致");
                } else {
                    register();
                }
            }
        });
    }

    /**
     * True if any of the five fields is empty. Whitespace-only text counts as filled, since
     * TextUtils.isEmpty checks length only.
     */
    private boolean isFormIncomplete() {
        return TextUtils.isEmpty(phoneInput.getText().toString())
                || TextUtils.isEmpty(nameInput.getText().toString())
                || TextUtils.isEmpty(codeInput.getText().toString())
                || TextUtils.isEmpty(pwdInput.getText().toString())
                || TextUtils.isEmpty(pwdEnsureInput.getText().toString());
    }

    private void sendCode() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("cus_login", phoneInput.getText().toString());
        // Uses the registration SMS endpoint, not the password-reset one that ForgetPwdActivity
        // uses.
        httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.sendSmsUrl, params, false, new HttpRequester.Callback() {
            @Override
            public void onSuccess(JSONObject data) {

            }

            @Override
            public void onFailure(int errCode) {

            }

        });
    }

    private void register() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("nickname", nameInput.getText().toString());
        params.add("cus_login", phoneInput.getText().toString());
        params.add("cus_pass", pwdInput.getText().toString());
        params.add("code", codeInput.getText().toString());
        httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.registerUrl, params, true, new HttpRequester.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                // Nothing is stored on success; finishing returns to the previous screen, where
                // the user logs in with the new account.
                showToast("注册成功，请重新登录");
                finish();
            }

            @Override
            public void onFailure(int errCode) {

            }

        });
    }

    /**
     * Created while the activity is built on the main thread, so it handles ticks there. That lets
     * it update codeButton, which the countdown thread cannot touch directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x116:
                    if (countdown != 60) {
                        codeButton.setText(countdown + "s");
                    } else {
                        codeButton.setText("获取验证码");
                        codeButton.setEnabled(true);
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
        setContentView(R.layout.activity_regist);
        initViews();
    }
}
