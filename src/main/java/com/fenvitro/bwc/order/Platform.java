/*
 * One selectable platform entry with its authorization count, time, avatar and name, kept as plain
 * strings with no parsing, plus a select flag that list screens toggle to track which entries the
 * user has ticked.
 */
package com.fenvitro.bwc.order;

public class Platform {
    private String id;
    private String authnum; // 授权人数
    private String authtime; // 授权时间
    private String avatar; // 平台头像
    private String userNicename; // 平台名称
    /**
     * Not part of the platform data; set and read by screens to mark the row as chosen.
     */
    private boolean select;

    public String getAuthnum() {
        return authnum;
    }

    public String getAuthtime() {
        return authtime;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getId() {
        return id;
    }

    public String getUser_nicename() {
        return userNicename;
    }

    public boolean isSelect() {
        return select;
    }

    public void setAuthnum(String authnum) {
        this.authnum = authnum;
    }

    public void setAuthtime(String authtime) {
        this.authtime = authtime;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public void setUser_nicename(String name) {
        this.userNicename = name;
    }

}
