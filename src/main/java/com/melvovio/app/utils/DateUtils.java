package com.melvovio.app.utils;

/**
 * Dates as the screens show them.
 */
public class DateUtils {

    /**
     * How long ago the time was ("5 minutes ago", "Yesterday", ...), in the device's language.
     */
    public static String formatTimeAgo(long epochMs) {
        // Resolution is whole minutes, so seconds are never shown. A time in the future reads as
        // "in ...".
        return android.text.format.DateUtils.getRelativeTimeSpanString(epochMs, System.currentTimeMillis(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Gives the same relative text as formatTimeAgo, not a clock time.
     */
    public static String formatTime(long epochMs) {
        return formatTimeAgo(epochMs);
    }
}
