/*
 * Records uncaught exceptions to a log file before the process dies. init must run once at startup
 * to set crashDir and install the handler. When a thread throws, uncaughtException appends a
 * report and then passes the exception to the handler that was installed before, so the normal
 * crash behaviour still happens.
 */
package com.fenvitro.bwc.common2;

import android.content.Context;
import android.os.Build;

import com.fenvitro.bwc.main.App;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常的处理：把异常信息追加写入 crashDir 下的 crash.log，再交给原来的处理器。
 * 帮助反馈页面会上传并删除这个文件。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance = new CrashHandler();

    // 日志目录，以分隔符结尾
    public String crashDir;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        // crashDir is null until this runs, and saveCrashLog uses it without checking, so init
        // must come before the first crash.
        crashDir = context.getFilesDir().getPath() + File.separator + "crash" + File.separator;
        // 重复初始化时不把自己当作原来的处理器
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        saveCrashLog(thread, ex);
        // This is null when no handler existed before init; in that case the report is written and
        // nothing else happens.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    // 写入时间、设备、版本和异常堆栈
    private void saveCrashLog(Thread thread, Throwable ex) {
        File dir = new File(crashDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        PrintWriter writer = null;
        try {
            // If the directory could not be created or the file cannot be opened, the IOException
            // branch catches it, so the earlier handler still runs afterwards.
            writer = new PrintWriter(new FileWriter(crashDir + "crash.log", true));
            writer.println("时间：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
            writer.println("设备：" + Build.BRAND + " " + Build.MODEL + "，Android " + Build.VERSION.RELEASE);
            // The version line is skipped when the crash happens before App has set appHelper.
            if (App.appHelper != null) {
                writer.println("版本：" + App.appHelper.getAppVersion());
            }
            writer.println("线程：" + thread.getName());
            ex.printStackTrace(writer);
            writer.println();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
