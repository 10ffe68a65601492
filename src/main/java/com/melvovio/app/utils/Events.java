package com.melvovio.app.utils;

import androidx.fragment.app.Fragment;

/**
 * Screen registration under this name; ContentHelper does the work.
 */
public class Events {

    /**
     * Keys built here are identical to those from ContentHelper.lookup, ScreenRegistry and
     * Session.
     */
    public static String createRequest(String moduleTypeId, String kind, String itemId) {
        return ContentHelper.lookup(moduleTypeId, kind, itemId);
    }

    public static void register(Fragment fragment, String screenKey) {
        ContentHelper.attach(fragment, screenKey);
    }
}
