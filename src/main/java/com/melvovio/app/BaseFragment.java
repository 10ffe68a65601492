package com.melvovio.app;

import android.os.Bundle;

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

    /**
     * The screen's description (HTML), from its "description" argument; "" without one.
     */
    public String getDescriptionHtml() {
        Bundle args = getArguments();
        String description = args != null ? args.getString("description") : null;
        return description != null ? description : "";
    }
}
