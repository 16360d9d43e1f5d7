/*
 * One static helper that turns a millisecond count into a zero-padded minutes:seconds string.
 */
package com.baidu.wifiblecollector.net;

import java.util.Locale;

public class TimeFormatter {

    /**
     * Formats milliseconds as "mm:ss", e.g. 75000 gives "01:15". Minutes are not wrapped into
     * hours.
     */
    public static String formatTime(int milliseconds) {
        // Integer division drops leftover milliseconds, so 59999 gives "00:59".
        int totalSeconds = milliseconds / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
