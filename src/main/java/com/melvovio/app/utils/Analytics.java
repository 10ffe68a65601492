package com.melvovio.app.utils;

/**
 * Usage tracking. There is no analytics backend here: events are written to the log.
 * tracker and INSTANCE are the same tracker.
 */
public class Analytics {

    public static final Analytics tracker = new Analytics();
    public static final Analytics INSTANCE = tracker;

    /**
     * Values are joined with ";" into one debug line. For example, trackAction("open", "poll",
     * "7") logs "open;poll;7", and a null value shows as "null".
     */
    public void trackEvent(String... values) {
        Logger.log.d("Analytics", String.join(";", values));
    }

    public void trackAction(String action, String type, String id) {
        trackEvent(action, type, id);
    }

    public void trackLaunch(String type, String launcherId, String module) {
        trackEvent(type, launcherId, module);
    }

    public void trackScreen(String type, String id, String screen) {
        trackEvent(type, id, screen);
    }

    public void setLauncher(String type, String launcherId) {
        trackEvent(type, launcherId);
    }
}
