package com.melvovio.app;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.melvovio.app.views.AlertDialogs;

import localization.Localizer;

/**
 * Base of every screen that TCActivity hosts.
 */
public class BaseFragment extends Fragment {

    /**
     * The screen's view while it exists; dialogs show their feedback on it.
     */
    protected View contentView;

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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentView = view;
    }

    /**
     * Asks the user to log in (sign-in itself belongs to the platform).
     */
    public void openLogin() {
        AlertDialogs.showMessage(getActivity(), true, Localizer.getString("general_label_login"),
                Localizer.getString("general_alert_message_login_required"));
    }
}
