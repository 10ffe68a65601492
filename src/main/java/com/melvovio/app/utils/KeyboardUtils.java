/*
 * Follows the resumed activity through application lifecycle callbacks and uses it to hide the
 * soft keyboard. init must run before hideKeyboard can do anything. Before init, or while no
 * activity is resumed, hideKeyboard returns without effect. A weak reference holds the activity,
 * so it can still be garbage-collected.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;

/**
 * The soft keyboard. init (from App) follows which activity is in front, so that hideKeyboard
 * needs no arguments.
 */
public class KeyboardUtils {

    /**
     * Starts empty. It is replaced on each resume and cleared when that same activity pauses.
     */
    private static WeakReference<Activity> front = new WeakReference<>(null);

    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                front = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Clears only when the pausing activity is the one held. A pause of any other
                // activity leaves the current front in place.
                if (front.get() == activity) {
                    front = new WeakReference<>(null);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** Hides the keyboard from the focused view of the activity in front, if any. */
    public static void hideKeyboard() {
        Activity activity = front.get();
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        // With nothing focused, the decor view supplies the token of the activity's window
        // instead.
        View view = focus != null ? focus : activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard whether it was shown explicitly or implicitly.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
