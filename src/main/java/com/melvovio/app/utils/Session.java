package com.melvovio.app.utils;

import androidx.fragment.app.Fragment;

/**
 * Registers which screen is shown. There is no backend for it here: it goes to the analytics log.
 */
public class Session {

    /**
     * The key of a screen: its module type, its kind ("list", "detail") and the item shown, if any.
     */
    public static String[] screenKey(String moduleTypeId, String kind, String itemId) {
        return new String[]{moduleTypeId, kind, itemId};
    }

    public static void track(Fragment screen, String[] key) {
        Analytics.INSTANCE.trackScreen(key[0] + "/" + key[1], key[2], screen.getClass().getSimpleName());
    }
}
