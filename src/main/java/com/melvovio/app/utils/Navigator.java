package com.melvovio.app.utils;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.TCActivity;

/**
 * Opens a screen: a fragment, named by its class, in a new TCActivity.
 */
public class Navigator {

    public static final String EXTRA_SCREEN = "screen";
    public static final String EXTRA_TITLE = "title";

    public enum Mode { Activity }

    public static void openFragment(FragmentActivity activity, Intent intent, String screen, String title, Mode mode, boolean b) {
        start(activity, intent, screen, title, 0);
    }

    static void start(FragmentActivity activity, Intent intent, String screen, String title, int requestCode) {
        intent.setClass(activity, TCActivity.class);
        intent.putExtra(EXTRA_SCREEN, screen);
        intent.putExtra(EXTRA_TITLE, title);
        activity.startActivityForResult(intent, requestCode);
    }
}
