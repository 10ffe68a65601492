package com.melvovio.app.utils;

import android.content.Context;

/**
 * Addresses on the event platform; see UrlUtils.
 */
public class ApiConfig {

    /**
     * Returns whatever UrlUtils.buildUrl gives for these same arguments.
     */
    public static String getUrl(Context context, String path) {
        return UrlUtils.buildUrl(context, path);
    }
}
