/*
 * Stand-in written for this project: the com.genius library the app was built against is not
 * served by any registry, so this replaces the members the app calls.
 */
package com.genius.tools;

import android.content.Context;

public class DensityUtil {

    // dp 转为像素
    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
