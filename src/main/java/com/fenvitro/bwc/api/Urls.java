/*
 * Holds the server root and the relative request paths that callers append to it. Every path is a
 * query string on the same script, so a full address is baseUrl followed by one of these
 * constants. Nothing here performs a request.
 */
package com.fenvitro.bwc.api;

/**
 * 服务器地址和各接口路径。baseUrl 取系统属性 bwc.server，未设置时指向本机的服务器。
 */
public class Urls {
    /**
     * This field is not final, so its value can be replaced at run time, as TestServer does. Code
     * that read it earlier, such as the upload zone App builds in onCreate, keeps the old host.
     * The paths below have no leading slash, so they rely on the root ending in one, as the
     * default does.
     */
    public static String baseUrl = System.getProperty("bwc.server", "http://127.0.0.1:8080/");

    // 注册、登录、找回密码
    public static final String sendSmsUrl = "index.php?g=api&m=customer&a=send_sms";
    public static final String registerUrl = "index.php?g=api&m=customer&a=register";
    public static final String loginUrl = "index.php?g=api&m=customer&a=login";
    public static final String repassSendSmsUrl = "index.php?g=api&m=customer&a=repass_send_sms";
    public static final String repassVerifyUrl = "index.php?g=api&m=customer&a=repass_verify";
    public static final String repassResetUrl = "index.php?g=api&m=customer&a=repass_reset";

    // 订单
    public static final String taskListUrl = "index.php?g=api&m=task&a=task_list";
    public static final String taskInfoUrl = "index.php?g=api&m=task&a=task_info";
    public static final String editTaskUrl = "index.php?g=api&m=task&a=edit_task";
    public static final String createTaskUrl = "index.php?g=api&m=task&a=create_task";
    public static final String getMemberUrl = "index.php?g=api&m=task&a=get_member";
    public static final String getMoneyUrl = "index.php?g=api&m=task&a=get_money";
    public static final String doListUrl = "index.php?g=api&m=task&a=do_list";
    public static final String authUserListUrl = "index.php?g=api&m=task&a=auth_user_list";
    public static final String getAuthImgUrl = "index.php?g=api&m=task&a=get_auth_img";
    public static final String getAuthVideoUrl = "index.php?g=api&m=task&a=get_auth_video";
    public static final String userListUrl = "index.php?g=api&m=task&a=user_list";

    // 个人中心
    public static final String userSetUrl = "index.php?g=api&m=customer&a=user_set";
    public static final String errorLogUrl = "index.php?g=api&m=customer&a=error_log";
    public static final String messageListUrl = "index.php?g=api&m=customer&a=message_list";
}
