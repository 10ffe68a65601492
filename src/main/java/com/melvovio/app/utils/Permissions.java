package com.melvovio.app.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

/**
 * Runtime permissions. The result of a request reaches the activity, which hands it to its screen.
 */
public class Permissions {

    /**
     * True when the storage permission must be asked for before a picture can be saved for
     * sharing: before Android 10 saving to the shared pictures needs it.
     */
    public static boolean shouldRequestStorage(FragmentActivity activity) {
        // From Android 10 on this is false without checking the grant.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStorage(FragmentActivity activity, int requestCode) {
        // The answer arrives in the activity's onRequestPermissionsResult under requestCode.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }
}
