/*
 * Turns a millisecond play position into clock text, using Locale.US so the digits stay ASCII in
 * every locale.
 */
package com.ixlerel.dev5820.app713352;

import java.util.Locale;

/**
 * Formats play positions.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss" below an hour and "h:mm:ss" from one hour on; a negative time gives "0:00".
     */
    public static String format(int milliseconds) {
        // Integer division drops the partial second: 3725999 ms is 3725 s, which splits into 1
        // hour, 2 minutes and 5 seconds, so "1:02:05".
        final int totalSeconds = Math.max(milliseconds, 0) / 1000;
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds / 60) % 60;
        final int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
