/*
 * Starts a TCActivity for a fragment screen. It puts the fragment's class name and a title into
 * the intent, next to whatever extras the caller already set. Every open and start variant ends in
 * startPickerForResult with request code 0. Their enum and boolean arguments do not change what is
 * started. clearSelection instead works inside the current activity, replacing a fragment with a
 * fresh instance of its class that has a copy of its arguments.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.melvovio.app.TCActivity;

/**
 * Opens a screen: a fragment, named by its class, in a new TCActivity, with the intent's extras as
 * its arguments. Screens without a request code report their result on request code 0.
 */
public class Navigator {

    /**
     * These are the extra keys under which TCActivity receives the screen's class name and the
     * title.
     */
    public static final String EXTRA_SCREEN = "screen";
    public static final String EXTRA_TITLE = "title";

    // Screens of this app
    public static final String CALLER_CLASS = "app.floorplan.FloorPlanFragment";
    public static final String POST_DETAIL = "com.melvovio.app.modules.activityFeed1.ActivityFeedDetailFragment";
    // Screens of the larger program, which are not part of this code
    public static final String LOCATION_PICKER = "com.melvovio.app.modules.floorplan.LocationPickerFragment";
    public static final String CATEGORY_SEARCH = "com.melvovio.app.modules.search.CategorySearchFragment";
    public static final String ATTENDEE_PROFILE = "com.melvovio.app.modules.attendees.AttendeeDetailFragment";
    /**
     * Some constants share one class name: REQUEST_DETAIL equals ATTENDEE_PROFILE, PICTURE_DETAIL
     * equals PICTURE_VIEWER, and ADD_POST equals COMMENT_LIST. Either name opens the same
     * fragment.
     */
    public static final String REQUEST_DETAIL = ATTENDEE_PROFILE;
    public static final String SCREEN_INFO = "com.melvovio.app.modules.info.InfoFragment";
    public static final String PICTURE_VIEWER = "com.melvovio.app.modules.pictures.PictureViewerFragment";
    public static final String PICTURE_DETAIL = PICTURE_VIEWER;
    public static final String COMMENT_LIST = "com.melvovio.app.modules.activityFeed1.PostEditorFragment";
    public static final String ADD_POST = COMMENT_LIST;
    public static final String LIKED_BY = "com.melvovio.app.modules.activityFeed1.LikedByFragment";

    /**
     * Each of the four enums has the single constant Activity. Passing one selects the matching
     * overload, and all those overloads behave the same.
     */
    public enum Mode { Activity }

    public enum LaunchMode { Activity }

    public enum Target { Activity }

    public enum TargetType { Activity }

    public static void startPickerForResult(Activity activity, Intent intent, String screen, String title, int requestCode) {
        // setClass replaces any component already set, so the intent always goes to TCActivity.
        // The caller's other extras stay, and an existing "screen" or "title" extra is
        // overwritten.
        intent.setClass(activity, TCActivity.class);
        intent.putExtra(EXTRA_SCREEN, screen);
        intent.putExtra(EXTRA_TITLE, title);
        // A request code of 0 or more asks for a result, which comes back to this activity's
        // onActivityResult. Every shortcut below uses code 0.
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openFragment(Activity activity, Intent intent, String screen, String title, Mode mode, boolean b) {
        startPickerForResult(activity, intent, screen, title, 0);
    }

    public static void open(Activity activity, Intent intent, String screen, String title, LaunchMode mode, boolean b) {
        startPickerForResult(activity, intent, screen, title, 0);
    }

    public static void openScreen(Activity activity, Intent intent, String screen, String title, Target target, boolean b) {
        startPickerForResult(activity, intent, screen, title, 0);
    }

    public static void startSearch(Activity activity, Intent intent, String screen, String title, TargetType type, boolean b) {
        startPickerForResult(activity, intent, screen, title, 0);
    }

    public static void openScreen(Activity activity, Intent intent, String screen, String title) {
        startPickerForResult(activity, intent, screen, title, 0);
    }

    public static void startForResult(Activity activity, Intent intent, String screen, String title) {
        startPickerForResult(activity, intent, screen, title, 0);
    }

    public static void startTargetActivity(Activity activity, Intent intent, String screen, String title) {
        startPickerForResult(activity, intent, screen, title, 0);
    }

    /**
     * Shows the screen again without its selection: a new instance of the fragment, with its
     * current arguments, takes its place.
     */
    public static void clearSelection(Activity activity, Fragment fragment) {
        // The fragment manager's factory creates the new instance from the fragment's own class
        // name, so it has the same concrete class as the old one.
        Fragment fresh = fragment.getParentFragmentManager().getFragmentFactory()
                .instantiate(activity.getClassLoader(), fragment.getClass().getName());
        // Copying into a new Bundle keeps the old and new fragments from sharing one arguments
        // object.
        fresh.setArguments(new Bundle(fragment.getArguments()));
        // The fresh fragment takes the container slot identified by the old fragment's id. commit
        // runs the swap later on the main thread, and it throws IllegalStateException once the
        // activity's state has been saved.
        fragment.getParentFragmentManager().beginTransaction().replace(fragment.getId(), fresh).commit();
    }
}
