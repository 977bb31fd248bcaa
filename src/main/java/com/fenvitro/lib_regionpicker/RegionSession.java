/*
 * Holds state shared by the stacked picker screens as a lazily created singleton: the chosen
 * province and city names, a completion callback, and the list of open picker activities so the
 * last step can close them all. The first call to getInstance creates both the instance and the
 * activity list.
 */
package com.fenvitro.lib_regionpicker;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class RegionSession {

    private String selectedProvince;
    private String selectedCity;
    private Callback callBack;
    /**
     * Activities added here stay referenced by this static list until they are destroyed.
     */
    private static List<Activity> activities;
    private static RegionSession instance;

    private RegionSession() {

    }

    public static RegionSession getInstance() {
        if (instance == null) {
            instance = new RegionSession();
            activities = new ArrayList<>();
        }
        return instance;
    }

    public List<Activity> getActivities() {
        return activities;
    }

    public Callback getCallBack() {
        return callBack;
    }

    public String getSelectCity() {
        return selectedCity;
    }

    public String getSelectProvince() {
        return selectedProvince;
    }

    public void setCallBack(Callback callBack) {
        this.callBack = callBack;
    }

    public void setSelectCity(String selectedCity) {
        this.selectedCity = selectedCity;
    }

    public void setSelectProvince(String selectedProvince) {
        this.selectedProvince = selectedProvince;
    }

    /**
     * 回调接口,地区选择完成时调用
     */
    public interface Callback {
        /**
         * Called after a city is chosen and every registered picker activity has been told to
         * finish.
         */
        void onfinish();
    }

}
