package com.melvovio.app.utils;

import android.util.Log;

/**
 * Logging to android.util.Log; log, Console, Instance and Companion are the same logger.
 */
public class Logger {

    /**
     * One instance under four names, so any of them can be used. debug is the same as d.
     */
    public static final Logger log = new Logger();
    public static final Logger Console = log;
    public static final Logger Instance = log;
    public static final Logger Companion = log;

    public void d(String tag, String message) {
        Log.d(tag, message);
    }

    public void debug(String tag, String message) {
        d(tag, message);
    }

    public void error(String tag, String message) {
        Log.e(tag, message);
    }
}
