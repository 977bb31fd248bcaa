/*
 * Keeps the signed-in user's fields in one process-wide object, filled by setData from a login
 * reply or from the saved "user_info" JSON. The nickname, sex and region setters change the
 * in-memory copy and also patch that saved JSON, so a profile change survives a restart.
 * App.preferences must exist before setData or any setter runs.
 */
package com.fenvitro.bwc.api;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.bwc.main.App;

/**
 * 当前登录用户的信息（单例），由登录返回的数据或保存的 user_info 填充。
 */
public class UserInfo {

    /**
     * The instance is created when the class loads, so getInstance never returns null, but every
     * field stays null until setData runs.
     */
    private static UserInfo instance = new UserInfo();

    private String utoken;
    private String cus_id;
    private String nickname;
    private String avatar;
    private String sex;
    private String region;

    private UserInfo() {
    }

    public static UserInfo getInstance() {
        return instance;
    }

    /**
     * Every field is overwritten, so a key missing from data becomes null instead of keeping its
     * old value.
     */
    public void setData(JSONObject data) {
        utoken = data.getString("utoken");
        cus_id = data.getString("cus_id");
        nickname = data.getString("nickname");
        avatar = data.getString("avatar");
        sex = data.getString("sex");
        region = data.getString("region");
        // 以手机号保存头像地址，登录页输入该手机号时显示；没有头像时登录页显示默认头像
        if (data.getString("cus_login") != null && !TextUtils.isEmpty(avatar)) {
            App.preferences.edit().putString(data.getString("cus_login"), avatar).apply();
        }
    }

    public String getUtoken() {
        return utoken;
    }

    public String getCus_id() {
        return cus_id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
        save("nickname", nickname);
    }

    public String getAvatar() {
        return avatar;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
        save("sex", sex);
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
        save("region", region);
    }

    // 资料修改后同步保存的 user_info，下次启动时恢复的是修改后的资料
    private void save(String key, String value) {
        String saved = App.preferences.getString("user_info", "");
        // When nothing has been saved yet, the change stays in memory only and is lost on restart.
        if (!saved.isEmpty()) {
            JSONObject data = JSONObject.parseObject(saved);
            data.put(key, value);
            App.preferences.edit().putString("user_info", data.toJSONString()).apply();
        }
    }
}
