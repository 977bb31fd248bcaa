/*
 * Final step of password recovery: takes a new password twice and sends it to the reset endpoint.
 * The phone and code that ForgetPwdActivity put in the launching intent go with it. On success it
 * asks AppManager to finish ForgetPwdActivity and then finishes itself, so both recovery screens
 * leave the stack together.
 */
package com.fenvitro.bwc.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.bwc.R;
import com.fenvitro.bwc.api.Urls;
import com.fenvitro.bwc.common2.HttpRequester;
import com.fenvitro.bwc.main.AppManager;
import com.fenvitro.bwc.main.BaseActivity;
import com.fenvitro.bwc.views.Clear_EditText;

import okhttp3.FormBody;

public class SetPwdActivity extends BaseActivity {
    private Clear_EditText pwdInput;
    private Clear_EditText pwdEnsureInput;
    private Button commitButton;

    private void initViews() {
        setTitle("设置密码");
        pwdInput = (Clear_EditText) findViewById(R.id.edit_pwd);
        pwdEnsureInput = (Clear_EditText) findViewById(R.id.edit_pwd_ensure);
        commitButton = (Button) findViewById(R.id.btn_commit);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first field is checked for emptiness; an empty confirmation then fails
                // the equality check instead.
                if (TextUtils.isEmpty(pwdInput.getText().toString())) {
                    showToast("密码不能为空");
                } else if (!pwdInput.getText().toString().equals(pwdEnsureInput.getText().toString())) {
                    showToast("两次输入的密码不一致");
                } else {
                    submitPwd();
                }
            }
        });
    }

    private void submitPwd() {
        // Without extras there is no phone or code to send, so nothing is sent and no message is
        // shown.
        if (getIntent().getExtras() != null) {
            FormBody.Builder params = new FormBody.Builder();
            params.add("cus_login", getIntent().getExtras().getString("phone"));
            params.add("code", getIntent().getExtras().getString("code"));
            params.add("cus_pass", pwdInput.getText().toString());
            httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.repassResetUrl, params, true, new HttpRequester.Callback() {
                @Override
                public void onSuccess(JSONObject data) {
                    // Done before finish() so the user does not land back on the code-entry
                    // screen.
                    AppManager.getInstance().finishActivity(ForgetPwdActivity.class);
                    finish();
                }

                @Override
                public void onFailure(int errCode) {

                }

            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pwd);
        initViews();
    }
}
