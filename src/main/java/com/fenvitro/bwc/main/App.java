/*
 * An Application subclass that fills the static fields other classes read: the context, the cache
 * directory, the "bwc" preferences, an AppHelper and a Qiniu UploadManager. All of them are set in
 * onCreate, so they are null before it runs. The crash handler is installed last.
 */
package com.fenvitro.bwc.main;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.fenvitro.bwc.api.Urls;
import com.fenvitro.bwc.common2.CrashHandler;
import com.qiniu.android.collect.Config;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.net.URI;

/**
 * 应用入口，保存全局使用的上下文、缓存目录、配置和七牛上传器。
 */
public class App extends Application {

    public static Context appContext;
    // 缓存目录，压缩和裁剪后的图片放在这里
    public static String cacheDir;
    public static SharedPreferences preferences;
    public static AppHelper appHelper;
    public static UploadManager uploadManager;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // 裁剪图片由其他应用写入，优先使用外部缓存目录
        File dir = getExternalCacheDir();
        if (dir == null) {
            dir = getCacheDir();
        }
        cacheDir = dir.getPath();
        preferences = getSharedPreferences("bwc", Context.MODE_PRIVATE);
        appHelper = new AppHelper(this);

        // 上传地址与服务器相同，关闭七牛的日志收集
        Config.isRecord = false;
        Config.isUpload = false;
        Configuration configuration = new Configuration.Builder()
                .zone(new FixedZone(new String[]{URI.create(Urls.baseUrl).getAuthority()}))
                .useHttps(false)
                .build();
        uploadManager = new UploadManager(configuration);

        CrashHandler.getInstance().init(this);
    }
}
