package com.melvovio.app;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app74037403.R;

import localization.Localizer;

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
        // The default also covers a key that is missing or null. No arguments at all gives "" too.
        return getArguments() != null ? getArguments().getString("title", "") : "";
    }

    /**
     * The screen's view while it exists; dialogs show their feedback on it.
     */
    protected View contentView;

    /**
     * Where the report dialogs confirm a sent report: the screen's view.
     */
    protected View reportListener;

    /**
     * Loading and empty states asked for by the screen (null: never asked), shown on its views
     * pb_loading and view_data as soon as the view exists.
     */
    private Boolean loading;
    /**
     * Boxed so that null means "never asked": the views then keep the visibility they were
     * inflated with.
     */
    private Boolean empty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screens add their own items to the host's action bar.
        setHasOptionsMenu(true);
    }

    /**
     * Called by the host activity on a back press; true when the screen has handled it.
     */
    public boolean onBackPressed() {
        // By default the host handles the back press as usual.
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
        reportListener = view;
        // This applies loading and empty states that were asked for before the view existed.
        showStates();
    }

    /**
     * Asks the user to log in (sign-in itself belongs to the platform).
     */
    public void openLogin() {
        AlertDialogs.showMessage(getActivity(), true, Localizer.getString("general_label_login"),
                Localizer.getString("general_alert_message_login_required"));
    }

    /**
     * Same as openLogin.
     */
    public void showLoginPrompt() {
        openLogin();
    }

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    /**
     * The screen's view, or null before it is created or after it is gone.
     */
    public View getViewSafe() {
        return getView();
    }

    public Bundle getArgs() {
        return getArguments();
    }

    /**
     * Shows or hides the loading indicator; may be called before the view exists.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        showStates();
    }

    /**
     * Hides the content while the screen has none to show; may be called before the view exists.
     */
    public void setEmpty(boolean empty) {
        this.empty = empty;
        showStates();
    }

    /**
     * Before the view exists nothing is shown. The fields keep the state and onViewCreated applies
     * it.
     */
    private void showStates() {
        View root = getView();
        if (root == null) {
            return;
        }
        View progress = root.findViewById(R.id.pb_loading);
        // A layout without pb_loading or view_data is left alone.
        if (loading != null && progress != null) {
            progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        View content = root.findViewById(R.id.view_data);
        if (empty != null && content != null) {
            // GONE rather than INVISIBLE, so an empty screen's content takes no space.
            content.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
    }
}
