/*
 * Login screen that also links to registration and password recovery. It posts the phone and
 * password to the login endpoint. On success it saves the returned user data in App.preferences
 * under user_info, fills the UserInfo singleton and replaces itself with MainActivity;
 * StartActivity later reads that key to skip this screen. A remember checkbox decides whether the
 * phone and password stay in preferences, and on start they prefill the form. Typing a phone
 * number swaps the round header image for one saved under that number, if any.
 */
package com.fenvitro.bwc.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenvitro.bwc.R;
import com.fenvitro.bwc.api.Urls;
import com.fenvitro.bwc.api.UserInfo;
import com.fenvitro.bwc.common2.CircleTransformation;
import com.fenvitro.bwc.common2.HttpRequester;
import com.fenvitro.bwc.main.App;
import com.fenvitro.bwc.main.BaseActivity;
import com.fenvitro.bwc.main.MainActivity;
import com.fenvitro.bwc.views.Clear_EditText;

import okhttp3.FormBody;

public class LoginActivity extends BaseActivity {
    private ImageView headerImage;
    private CheckBox rememberCheckBox;
    private Clear_EditText phoneInput;
    private Clear_EditText pwdInput;
    private TextView forgetText;
    private Button loginButton;
    private Button registButton;

    private void initViews() {
        setTitle("登录");
        isShowBack(false);
        headerImage = (ImageView) findViewById(R.id.header);
        rememberCheckBox = (CheckBox) findViewById(R.id.checkbox);
        phoneInput = (Clear_EditText) findViewById(R.id.edit_phone);
        pwdInput = (Clear_EditText) findViewById(R.id.edit_pwd);

        // Draws the default header as a circle with a thin light-grey border; disk caching is off
        // for every header load on this screen.
        Glide.with(LoginActivity.this).load(R.mipmap.activity_login_header_default)
                .bitmapTransform(new CircleTransformation(this, 1, Color.parseColor("#f1f1f1")))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(headerImage);

        forgetText = (TextView) findViewById(R.id.text_forget);
        loginButton = (Button) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(phoneInput.getText().toString())
                        || TextUtils.isEmpty(pwdInput.getText().toString())) {
                    showToast("请填写账号和密码");
                } else {
                    login();
                }
            }
        });
        registButton = (Button) findViewById(R.id.btn_regist);
        registButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RegistActivity.class);
                startActivity(intent);
            }
        });
        forgetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ForgetPwdActivity.class);
                startActivity(intent);
            }
        });
        // Registered before the remembered-phone prefill below, so the setText there fires this
        // watcher and loads the header saved for that number.
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Preferences are keyed by the whole typed phone number, and each keystroke
                // reloads the header. Any text without an entry falls back to the default image.
                // The stored string goes straight to Glide as the image source.
                if (App.preferences.contains(phoneInput.getText().toString())) {
                    Glide.with(context).load(App.preferences.getString(phoneInput.getText().toString(), ""))
                            .bitmapTransform(new CircleTransformation(context, 1, Color.parseColor("#f1f1f1")))
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(headerImage);
                } else {
                    Glide.with(context).load(R.mipmap.activity_login_header_default)
                            .bitmapTransform(new CircleTransformation(context, 1, Color.parseColor("#f1f1f1")))
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(headerImage);
                }
            }
        });
        // An empty or absent phone entry means nothing was remembered, so the form and checkbox
        // keep their defaults.
        if (!App.preferences.getString("phone", "").isEmpty()) {
            phoneInput.setText(App.preferences.getString("phone", ""));
            pwdInput.setText(App.preferences.getString("pwd", ""));
            rememberCheckBox.setChecked(true);
        }
    }

    private void login() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("cus_login", phoneInput.getText().toString());
        params.add("cus_pass", pwdInput.getText().toString());
        httpClient.HttpAsynPostRequest(Urls.baseUrl + Urls.loginUrl, params, true, new HttpRequester.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                SharedPreferences.Editor editor = App.preferences.edit();
                // Unticking the box on a later login removes the saved phone and password, so the
                // next launch shows an empty form.
                if (rememberCheckBox.isChecked()) {
                    editor.putString("phone", phoneInput.getText().toString());
                    editor.putString("pwd", pwdInput.getText().toString());
                } else {
                    editor.remove("phone");
                    editor.remove("pwd");
                }
                // Saved whether or not the box is ticked, so StartActivity can restore the session
                // without asking for credentials again.
                editor.putString("user_info", data.toJSONString());
                editor.apply();
                UserInfo.getInstance().setData(data);
                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
                // Finishing keeps the login screen out of the back stack behind MainActivity.
                finish();
            }

            @Override
            public void onFailure(int errCode) {

            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed by returning true and routed to exitBy2Click instead of closing
        // the screen; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
