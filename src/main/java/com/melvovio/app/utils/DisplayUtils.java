package com.melvovio.app.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * Display sizes and short display texts.
 */
public class DisplayUtils {

    public static int dpToPx(float dp, Context context) {
        // Rounded to the nearest pixel: 10 dp at density 2.625 is 26.25, which gives 26.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPx(int dp) {
        // Uses the system resources' density, so no context is needed.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The first letter of a name, upper-cased; "" for none.
     */
    public static String getInitial(String name) {
        // Trims first, so " x" gives "X".
        return StringUtils.isEmpty(name) ? "" : name.trim().substring(0, 1).toUpperCase();
    }

    /**
     * Text from HTML with the object placeholders and outer white space removed.
     */
    public static String sanitize(String text) {
        // U+FFFC is the object replacement character that HTML conversion leaves where images
        // stood. It is removed before trimming so that one at either end does not shield white
        // space.
        return text.replace("\uFFFC", "").trim();
    }
}
