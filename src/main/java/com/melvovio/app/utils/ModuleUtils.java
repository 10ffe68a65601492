package com.melvovio.app.utils;

import android.app.Activity;

/**
 * Module helpers.
 */
public class ModuleUtils {

    /** The intent extra that names the module a screen is opened for, in module-selection mode. */
    public static final String EXTRA_MODULE_TITLE = "moduletitle";

    /**
     * The title of the module whose selection the screen shows; "" when the screen is not opened
     * for a module selection.
     */
    public static String getTitle(Activity activity) {
        // A missing extra gives "" rather than null, so callers can test with isEmpty.
        String title = activity.getIntent().getStringExtra(EXTRA_MODULE_TITLE);
        return title != null ? title : "";
    }
}
