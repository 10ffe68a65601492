package com.melvovio.app.utils;

import android.content.Context;

import com.melvovio.app74037403.R;

/**
 * The app's event and its platform address, from the string resources event_id and api_url.
 */
public class AppConfig {

    private static AppConfig instance;
    private final Context context;

    private AppConfig(Context context) {
        this.context = context;
    }

    /**
     * Must run before getInstance is used, which returns null until then. The instance keeps this
     * context, so pass the application's.
     */
    public static void init(Context appContext) {
        instance = new AppConfig(appContext);
    }

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * Read from the resources on every call.
     */
    public String getEventId() {
        return context.getString(R.string.event_id);
    }

    public String getApiUrl() {
        return context.getString(R.string.api_url);
    }
}
