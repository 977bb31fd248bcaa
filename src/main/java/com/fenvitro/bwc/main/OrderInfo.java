/*
 * Data holder for one order from the task-list response. OrderFragment builds a list of these with
 * fastjson's JSONArray.parseArray, which matches JSON keys to the bean properties named by these
 * setters, so the underscore spellings must stay as they are for the mapping to line up. Every
 * field is a string except imgs, a list of image sources that Glide loads as thumbnails.
 */
package com.fenvitro.bwc.main;

import java.util.List;

public class OrderInfo {
    private String balance;
    private String content;
    private String do_fansnum;
    private String do_usernum;
    private String fansnum;
    private List<String> imgs;
    private String is_allow;
    private String money;
    private String order;
    /**
     * Compared as text against "0" through "5" in OrderFragment, which picks a status image from
     * it.
     */
    private String status;
    /**
     * Sent back as lastid for paging and as the tid extra when the detail or edit screen is
     * opened.
     */
    private String tid;
    private String usernum;

    public String getBalance() {
        return this.balance;
    }

    public String getContent() {
        return this.content;
    }

    public String getDo_fansnum() {
        return this.do_fansnum;
    }

    public String getDo_usernum() {
        return this.do_usernum;
    }

    public String getFansnum() {
        return this.fansnum;
    }

    /**
     * Declared as List<?> though the field holds strings, so callers get elements as Object, which
     * Glide's load accepts.
     */
    public List<?> getImgs() {
        return this.imgs;
    }

    public String getIs_allow() {
        return this.is_allow;
    }

    public String getMoney() {
        return this.money;
    }

    public String getOrder() {
        return this.order;
    }

    public String getStatus() {
        return this.status;
    }

    public String getTid() {
        return this.tid;
    }

    public String getUsernum() {
        return this.usernum;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDo_fansnum(String do_fansnum) {
        this.do_fansnum = do_fansnum;
    }

    public void setDo_usernum(String do_usernum) {
        this.do_usernum = do_usernum;
    }

    public void setFansnum(String fansnum) {
        this.fansnum = fansnum;
    }

    public void setImgs(List<String> imgs) {
        this.imgs = imgs;
    }

    public void setIs_allow(String is_allow) {
        this.is_allow = is_allow;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public void setUsernum(String usernum) {
        this.usernum = usernum;
    }
}
