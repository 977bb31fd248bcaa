/*
 * Wraps the stored context to report whether a network connection is up and which version name the
 * installed package has; App creates one shared instance.
 */
package com.fenvitro.bwc.main;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态和应用版本号的工具。
 */
public class AppHelper {

    private Context context;

    public AppHelper(Context context) {
        this.context = context;
    }

    // 当前是否有可用的网络
    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Having no active network, or one that is not yet connected, counts as unavailable.
        return info != null && info.isConnected();
    }

    // 应用的版本名，如 "1.0"
    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string means the version could not be read.
            return "";
        }
    }
}
