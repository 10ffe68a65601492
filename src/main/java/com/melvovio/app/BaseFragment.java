package com.melvovio.app;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base of every screen that TCActivity hosts.
 */
public class BaseFragment extends Fragment {

    /** The screen's inflated view, which a screen may keep across recreations. */
    protected View rootView;
    /** Set when the kept rootView is attached again, so that set-up can be skipped. */
    protected boolean viewReused;

    /**
     * The screen's title: the "title" argument, "" when there is none.
     */
    public String getTitle() {
        return getArguments() != null ? getArguments().getString("title", "") : "";
    }

    /**
     * Called by the host activity on a back press; true when the screen has handled it.
     */
    public boolean onBackPressed() {
        return false;
    }
}
