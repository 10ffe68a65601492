package com.melvovio.app;

import androidx.fragment.app.Fragment;

/**
 * Base of every screen that TCActivity hosts.
 */
public class BaseFragment extends Fragment {

    /**
     * Called by the host activity on a back press; true when the screen has handled it.
     */
    public boolean onBackPressed() {
        return false;
    }
}
