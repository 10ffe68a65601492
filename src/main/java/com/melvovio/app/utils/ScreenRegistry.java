package com.melvovio.app.utils;

import android.util.Log;

import androidx.fragment.app.Fragment;

/**
 * Registers a shown screen (module type, screen kind, item) with the platform's statistics; here
 * it goes to the log.
 */
public class ScreenRegistry {

    /**
     * A screen as the statistics know it.
     */
    public static class Screen {
        public final String moduleTypeId;
        public final String kind;
        public final String itemId;

        Screen(String moduleTypeId, String kind, String itemId) {
            this.moduleTypeId = moduleTypeId;
            this.kind = kind;
            this.itemId = itemId;
        }
    }

    public static Screen buildScreen(String moduleTypeId, String kind, String itemId) {
        return new Screen(moduleTypeId, kind, itemId);
    }

    public static void register(Fragment fragment, Screen screen) {
        Log.i("ScreenRegistry", fragment.getClass().getSimpleName() + " module " + screen.moduleTypeId
                + " " + screen.kind + (screen.itemId != null ? " " + screen.itemId : ""));
    }
}
