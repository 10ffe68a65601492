/*
 * The activity feed screen hosts an ActivityFeedFragment as a child in feed_box and keeps the six
 * on/off choices of its filter. showFilter edits a copy of those choices in a dialog. Only on OK
 * does it copy them back and pass them to the feed's applyFilter. Results and permission answers
 * are handed to every child fragment.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melvovio.app.BaseFragment;
import com.melvovio.app74037403.R;

import localization.Localizer;

/**
 * The activity feed screen: holds the feed and its filter of the kinds of posts shown. Results
 * and permission answers that reach it are handed on to the feed.
 */
public class ActivityFeedContainerFragment extends BaseFragment {

    /** Shown kinds, in the order of the filter: organizers, attendees, speakers, Twitter, Facebook, Instagram. */
    private final boolean[] shown = {true, true, true, true, true, true};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_activity_feed_container, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a recreation the child manager has already restored the feed, so a new one is
        // added only when feed_box is empty; it gets this screen's arguments.
        if (getFeed() == null) {
            ActivityFeedFragment feed = new ActivityFeedFragment();
            feed.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().add(R.id.feed_box, feed).commitNow();
        }
    }

    /**
     * Null until onViewCreated has added the feed; showFilter's OK button calls it and expects it
     * to be there.
     */
    private ActivityFeedFragment getFeed() {
        return (ActivityFeedFragment) getChildFragmentManager().findFragmentById(R.id.feed_box);
    }

    /**
     * Lets the user choose the kinds of posts; on OK the feed reloads with them.
     */
    public void showFilter() {
        // The dialog works on a clone, so Cancel leaves the shown choices untouched.
        final boolean[] chosen = shown.clone();
        String[] labels = {
                Localizer.getString("activityfeed_label_organizers"),
                Localizer.getString("activityfeed_label_attendees"),
                Localizer.getString("activityfeed_label_speakers"),
                Localizer.getString("activityfeed_label_twitter"),
                Localizer.getString("activityfeed_label_facebook"),
                Localizer.getString("activityfeed_label_instagram")};
        new AlertDialog.Builder(getActivity())
                .setTitle(Localizer.getString("general_action_filter"))
                .setMultiChoiceItems(labels, chosen, (dialog, which, checked) -> chosen[which] = checked)
                .setPositiveButton(Localizer.getString("general_alert_button_ok"), (dialog, which) -> {
                    // Copying into the existing array means the next showFilter clone starts from
                    // the accepted choices.
                    System.arraycopy(chosen, 0, shown, 0, shown.length);
                    getFeed().applyFilter(shown[0], shown[1], shown[2], shown[3], shown[4], shown[5]);
                })
                .setNegativeButton(Localizer.getString("general_alert_button_cancel"), null)
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // TCActivity hands results only to this screen, so each child, the feed included, gets
        // them from here.
        for (Fragment child : getChildFragmentManager().getFragments()) {
            child.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission answers are passed on to the children in the same way.
        for (Fragment child : getChildFragmentManager().getFragments()) {
            child.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
