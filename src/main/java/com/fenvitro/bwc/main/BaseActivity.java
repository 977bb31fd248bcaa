/*
 * The base class for the app's screens. onCreate sets the shared context and HttpRequester,
 * registers the activity with AppManager and shows the back arrow, and onDestroy unregisters it.
 * Subclasses get toasts that can be shown from any thread, a double-back exit, and one pending
 * permission request whose answer is delivered once to the callback that asked.
 */
package com.fenvitro.bwc.main;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.fenvitro.bwc.common2.HttpRequester;
import com.genius.tools.ToastUtils;

/**
 * 所有页面的基类：标题栏、网络请求、提示、双击退出和权限申请。
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Results that carry any other request code are ignored by onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;

    protected Context context;
    protected HttpRequester httpClient;

    /**
     * This is the time of the last hint press, in ms; because it starts at zero, the first press
     * always shows the hint.
     */
    private long exitTime = 0;
    /**
     * Only the latest caller is held, so a second request made before the first answer replaces
     * the earlier callback.
     */
    private PermissionCallback permissionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // HttpRequester 的 Handler 绑定创建它的线程，所以在主线程创建
        httpClient = new HttpRequester(this);
        AppManager.getInstance().addActivity(this);
        // 默认显示返回按钮
        isShowBack(true);
    }

    @Override
    protected void onDestroy() {
        AppManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    public void setTitle(String title) {
        super.setTitle(title);
    }

    public void isShowBack(boolean show) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(show);
        }
    }

    public void isShowActionBar(boolean show) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (show) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    // 任意线程都可以调用
    public void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(context, message);
            }
        });
    }

    // 两秒内按两次返回键退出程序
    public void exitBy2Click() {
        if (System.currentTimeMillis() - exitTime > 2000) {
            showToast("再按一次退出程序");
            // The window is measured from the hint press. Presses at 0 ms and 1500 ms exit, while
            // presses at 0 ms and 2500 ms show the hint twice.
            exitTime = System.currentTimeMillis();
        } else {
            AppManager.getInstance().AppExit(context);
        }
    }

    /**
     * 已有权限时返回 true；否则发起申请，结果通过 callback 返回。
     */
    public boolean requestPermission(String permission, PermissionCallback callback) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The callback is stored only when a dialog is actually requested; when the permission is
        // already held, the method returns true and the callback is never called.
        permissionCallback = callback;
        ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION_REQUEST_CODE);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE && permissionCallback != null) {
            // The callback is cleared before it is called, so a callback that requests again can
            // store its own callback without it being wiped. An empty grant array counts as
            // denied.
            PermissionCallback callback = permissionCallback;
            permissionCallback = null;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callback.onGranted();
            } else {
                callback.onDenied();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 返回按钮关闭当前页面
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }
}
