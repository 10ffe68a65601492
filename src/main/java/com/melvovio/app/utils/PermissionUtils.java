package com.melvovio.app.utils;

import androidx.fragment.app.FragmentActivity;

/**
 * The storage permission as the post detail asks for it; see Permissions.
 */
public class PermissionUtils {

    /**
     * True when the permission is held, or is not needed to share.
     */
    public static boolean hasPermission(FragmentActivity activity) {
        // Always true from Android 10 on, whatever was granted, because shouldRequestStorage is
        // then false.
        return !Permissions.shouldRequestStorage(activity);
    }

    public static void requestPermission(FragmentActivity activity, int requestCode) {
        Permissions.requestStorage(activity, requestCode);
    }
}
