/*
 * Stand-in written for this project: the com.genius library the app was built against is not
 * served by any registry, so this replaces the members the app calls.
 */
package com.genius.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateUtils {

    // 按 format 解析 time，返回毫秒数的字符串
    public static String getTime(String time, SimpleDateFormat format) {
        try {
            return String.valueOf(format.parse(time).getTime());
        } catch (ParseException e) {
            throw new IllegalArgumentException("无法解析时间：" + time, e);
        }
    }
}
