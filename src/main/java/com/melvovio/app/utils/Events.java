package com.melvovio.app.utils;

import android.util.Log;

import androidx.fragment.app.Fragment;

/**
 * Screen registration: which module screen a fragment shows. There is no backend for it here, so
 * a registration is written to the log.
 */
public class Events {

    /** The screen a fragment registers as: module type id, screen kind and item id (may be null). */
    public static class Request {
        public final String moduleTypeId;
        public final String kind;
        public final String itemId;

        Request(String moduleTypeId, String kind, String itemId) {
            this.moduleTypeId = moduleTypeId;
            this.kind = kind;
            this.itemId = itemId;
        }
    }

    public static Request createRequest(String moduleTypeId, String kind, String itemId) {
        return new Request(moduleTypeId, kind, itemId);
    }

    public static void register(Fragment fragment, Request request) {
        Log.i("Events", "screen " + request.moduleTypeId + "/" + request.kind + "/" + request.itemId
                + " shown by " + fragment.getClass().getSimpleName());
    }
}
