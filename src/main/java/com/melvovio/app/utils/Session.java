package com.melvovio.app.utils;

import androidx.fragment.app.Fragment;

/**
 * Screen registration under this name; ContentHelper does the work.
 */
public class Session {

    /**
     * Gives the same keys as ContentHelper.lookup.
     */
    public static String screenKey(String moduleTypeId, String kind, String itemId) {
        return ContentHelper.lookup(moduleTypeId, kind, itemId);
    }

    public static void track(Fragment fragment, String screenKey) {
        ContentHelper.attach(fragment, screenKey);
    }
}
