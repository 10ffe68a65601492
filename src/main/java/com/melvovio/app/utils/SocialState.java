package com.melvovio.app.utils;

import android.content.Context;

/**
 * State kept about the social networks' apps.
 */
public class SocialState {

    /**
     * What is pending when the user comes back to the app.
     */
    public static class Pending {

        /**
         * Notes that a social network's app was opened from here.
         */
        public static void setLaunchedApp(Context context, Boolean launched) {
            // A null argument stores false. apply writes in the background, but reads see the
            // value at once.
            context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                    .putBoolean("launchedapp", Boolean.TRUE.equals(launched)).apply();
        }
    }
}
