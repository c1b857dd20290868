/*
 * Turns a count of seconds into a clock string for display.
 */
package com.dorletec.mysql;

import java.util.Locale;

public class SystemUtil {

    /**
     * 秒数转为 HH:mm:ss，不足一小时为 mm:ss
     */
    public static String secToTime(int time) {
        int hour = time / 3600;
        int minute = time % 3600 / 60;
        int second = time % 60;
        // 3725 gives 01:02:05, while 125 has no hour and gives 02:05.
        if (hour > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
        }
        return String.format(Locale.US, "%02d:%02d", minute, second);
    }
}
