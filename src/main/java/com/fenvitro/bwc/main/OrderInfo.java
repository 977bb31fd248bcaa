package com.fenvitro.bwc.main;

import java.util.List;

/**
 * Field names match the JSON keys of one "result" entry, filled by fastjson through the setters.
 * Every value is a string, counts and money included.
 */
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
     * Holds "0" to "5" in the list screen. Only "3" offers re-editing.
     */
    private String status;
    /**
     * Identifies the order in the detail and edit intents, and serves as the "lastid" paging
     * cursor.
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
     * Returns List<?> while the setter takes List<String>. Callers get elements as Object, and the
     * list screen passes them straight to Glide.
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

    public void setBalance(String paramString) {
        this.balance = paramString;
    }

    public void setContent(String paramString) {
        this.content = paramString;
    }

    public void setDo_fansnum(String paramString) {
        this.do_fansnum = paramString;
    }

    public void setDo_usernum(String paramString) {
        this.do_usernum = paramString;
    }

    public void setFansnum(String paramString) {
        this.fansnum = paramString;
    }

    public void setImgs(List<String> paramList) {
        this.imgs = paramList;
    }

    public void setIs_allow(String paramString) {
        this.is_allow = paramString;
    }

    public void setMoney(String paramString) {
        this.money = paramString;
    }

    public void setOrder(String paramString) {
        this.order = paramString;
    }

    public void setStatus(String paramString) {
        this.status = paramString;
    }

    public void setTid(String paramString) {
        this.tid = paramString;
    }

    public void setUsernum(String paramString) {
        this.usernum = paramString;
    }
}
