/*
 * Keeps one process-wide registry of open activities so they can be finished selectively or all at
 * once. The single instance is created eagerly and reached through getInstance. Activities enter
 * through addActivity, which ignores repeats, and leave through the finish and remove methods.
 * Several bulk methods loop over a copy of the list because finishActivity removes entries from
 * the shared list during the loop. AppExit finishes everything, clears notifications, asks the
 * system to kill the package's background processes, then ends the VM.
 */
package com.fenvitro.bwc.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppManager {

    /**
     * Built at class load, so getInstance never returns null and needs no locking.
     */
    private static AppManager instance = new AppManager();

    private ArrayList<Activity> activities;

    private AppManager() {
        activities = new ArrayList<Activity>();
    }

    public static AppManager getInstance() {
        return instance;
    }

    /**
     * An exception from any step is caught and dropped, so the method returns quietly and the
     * later steps are skipped.
     */
    public void AppExit(Context context) {
        try {
            closeAllActivity();
            ActivityManager activityMgr = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            activityMgr.killBackgroundProcesses(context.getPackageName());
            System.exit(0);
        } catch (Exception e) {
        }
    }

    public void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void closeAllActivity() {
        NotificationManager notificationManager = (NotificationManager) App.appContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        // Finishing does not change the list, so it can be walked directly; the clear afterwards
        // empties the registry.
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
    }

    public void closeOtherActivity() {
        // Walks a copy because entries are removed from activities inside the loop, and removing
        // from the list being iterated would throw ConcurrentModificationException.
        List<Activity> killList = new ArrayList<Activity>();
        killList.addAll(activities);
        for (Activity activity : killList) {
            // instanceof also keeps any subclass of MainActivity open and registered.
            if(activity instanceof MainActivity){
                continue;
            }
            activity.finish();
            activities.remove(activity);
        }
    }

    public void finishActivity(Activity activity) {
        if (activity != null) {
            activities.remove(activity);
            activity.finish();
        }
    }

    public void finishActivity(Class<?> cls) {
        List<Activity> killList = new ArrayList<Activity>();
        killList.addAll(activities);
        for (Activity activity : killList) {
            // Exact class match, so subclasses of cls stay open, unlike the instanceof test in
            // closeOtherActivity.
            if (activity.getClass().equals(cls)) {
                finishActivity(activity);
            }
        }
    }

    public void finishActivityExcept(Class<?> cls) {
        List<Activity> killList = new ArrayList<Activity>();
        killList.addAll(activities);
        for (Activity activity : killList) {
            if (!activity.getClass().equals(cls)) {
                finishActivity(activity);
            }
        }
    }

    /**
     * Unlike finishActivity, an activity that was never registered is left running.
     */
    public void removeActivity(Activity activity) {
        if (activities.contains(activity)) {
            activities.remove(activity);
            activity.finish();
        }
    }
}
