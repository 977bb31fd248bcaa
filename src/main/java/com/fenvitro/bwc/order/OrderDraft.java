/*
 * Holds one order being built across several screens as a single shared object created on first
 * use, so each screen reads and writes the same draft through getInstance instead of passing
 * values along. Fields stay null, or zero for fans, until a screen sets them. clearInstance drops
 * the shared object so the next getInstance starts an empty draft. getPlatforms is the only getter
 * that creates its value, so callers can add to or remove from the returned list and the change
 * stays in the draft.
 */
package com.fenvitro.bwc.order;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OrderDraft {
    /**
     * Shared draft; null until the first getInstance call and again after clearInstance.
     */
    private static OrderDraft instance;
    private String id, orderNum;
    private List<Platform> platforms;
    private String money;
    private String startDate, startTime;
    private String endDate, endTime;
    private int fans;
    private String content;
    private List<File> files;

    private OrderDraft() {

    }

    /**
     * Returns the same object on every call until clearInstance runs, then builds a new empty one.
     */
    public static OrderDraft getInstance() {
        if (instance == null)
            instance = new OrderDraft();
        return instance;
    }


    /**
     * Clears only the static reference, not this object's fields, so a caller still holding the
     * old reference keeps its values while the next getInstance builds an empty draft.
     */
    public void clearInstance() {
        if (instance != null)
            instance = null;
    }

    public String getContent() {
        return content;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getFans() {
        return fans;
    }

    public List<File> getFiles() {
        return files;
    }

    public String getId() {
        return id;
    }

    public String getMoney() {
        return money;
    }

    public String getOrder_num() {
        return orderNum;
    }

    /**
     * Creates an empty list on first access and returns the list itself, so removals made by
     * callers change the draft directly.
     */
    public List<Platform> getPlatforms() {
        if (platforms == null)
            platforms = new ArrayList<>();
        return platforms;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setFans(int fans) {
        this.fans = fans;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setOrder_num(String order_num) {
        this.orderNum = order_num;
    }


    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
}
