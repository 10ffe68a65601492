package com.melvovio.app.utils;

import androidx.fragment.app.Fragment;

/**
 * Registers the screen a fragment shows (module type, screen kind, item). There is no backend for
 * it here: the registration is tracked like any other event.
 */
public class ContentHelper {

    /**
     * The key of a screen: module type id, kind ("list", "detail") and item id (may be null).
     */
    public static String lookup(String moduleTypeId, String screenKind, String itemId) {
        // lookup("12", "detail", "5") gives "12/detail/5". With a null item, lookup("12", "list",
        // null) gives "12/list".
        return moduleTypeId + "/" + screenKind + (itemId != null ? "/" + itemId : "");
    }

    public static void attach(Fragment fragment, String screenKey) {
        // Logged as "screen;<fragment class>;<key>" through Analytics.
        Analytics.tracker.trackEvent("screen", fragment.getClass().getSimpleName(), screenKey);
    }
}
