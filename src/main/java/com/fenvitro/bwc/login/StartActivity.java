/*
 * Splash screen that picks the first real screen after a 1.5 second pause on a background thread.
 * If LoginActivity saved a user_info JSON, that data is loaded into UserInfo and MainActivity
 * opens; otherwise LoginActivity opens. Either way the splash then finishes itself.
 */
package com.fenvitro.bwc.login;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.bwc.R;
import com.fenvitro.bwc.api.UserInfo;
import com.fenvitro.bwc.main.App;
import com.fenvitro.bwc.main.BaseActivity;
import com.fenvitro.bwc.main.MainActivity;

public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, which is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // When the app is already running and the launcher fires its MAIN intent again, this
        // activity is not the task root. Finishing at once brings the existing task forward
        // instead of showing the splash over it.
        if(!isTaskRoot()){
            Intent intent = getIntent();
            String action = intent.getAction();
            if(intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        setContentView(R.layout.activity_start);
        isShowActionBar(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View decorView = window.getDecorView();
            // SYSTEM_UI_FLAG_FULLSCREEN：隐藏顶部状态栏
            // SYSTEM_UI_FLAG_HIDE_NAVIGATION：隐藏底部导航栏
            int option = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(option);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Any non-empty saved value counts as a session. It is parsed and installed before
                // MainActivity starts, so that screen finds UserInfo filled.
                if (!App.preferences.getString("user_info", "").isEmpty()) {
                    JSONObject userInfo = JSONObject.parseObject(App.preferences.getString("user_info", ""));
                    UserInfo.getInstance().setData(userInfo);
                    Intent intent = new Intent(context, MainActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                }
                // Finished in both cases so pressing back on the next screen does not return to
                // the splash.
                finish();
            }
        }).start();
    }
}
