package com.melvovio.app.utils;

import android.content.Context;

import com.melvovio.app74037403.R;

/**
 * Addresses on the event platform.
 */
public class UrlUtils {

    /**
     * The platform's address (the api_url resource) followed by path.
     */
    public static String buildUrl(Context context, String path) {
        // Plain concatenation: any slash between the two must come from api_url or path.
        return context.getString(R.string.api_url) + path;
    }
}
