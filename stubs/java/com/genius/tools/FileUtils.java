/*
 * Stand-in written for this project: the com.genius library the app was built against is not
 * served by any registry, so this replaces the members the app calls.
 */
package com.genius.tools;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class FileUtils {

    // 字节数转为可读的大小，如 1572864 -> "1.5MB"
    public static String getFormatSize(double size) {
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return new BigDecimal(size).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + units[unit];
    }
}
