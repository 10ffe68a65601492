package com.melvovio.app.utils;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Holder of the post detail's share task; see ShareUtils.ShareTask.
 */
public class ShareLoader {

    /**
     * Adds nothing; the behaviour is entirely ShareUtils.ShareTask's.
     */
    public static class ShareTask extends ShareUtils.ShareTask {

        public ShareTask(Fragment fragment, String url, View shareView, DbRow post) {
            super(fragment, url, shareView, post);
        }
    }
}
