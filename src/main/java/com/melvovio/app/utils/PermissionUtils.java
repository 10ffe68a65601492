package com.melvovio.app.utils;

import androidx.fragment.app.FragmentActivity;

/**
 * The storage permission as the post detail asks for it; see Permissions.
 */
public class PermissionUtils {

    /**
     * True when the permission must be requested first (not when it is held).
     */
    public static boolean hasPermission(FragmentActivity activity) {
        return Permissions.shouldRequestStorage(activity);
    }

    public static void requestPermission(FragmentActivity activity, int requestCode) {
        Permissions.requestStorage(activity, requestCode);
    }
}
