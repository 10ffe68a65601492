/*
 * Asks in an alert whether to report a post. On yes, a new thread posts the post's PostId and the
 * user's id to activityfeed/report. The outcome is shown on the main thread as a snackbar on the
 * screen's view, or as a toast when that view is missing or detached.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.utils.DbRow;

import localization.Localizer;
import preferences.Preferences;

/**
 * Asks whether to report a post as abusive; on yes sends the report to the platform and confirms
 * it on the screen's view (or in a toast when the screen has none).
 */
public class ReportAbuseDialog {

    private final Context context;
    private final DbRow post;
    private final View contentView;

    public ReportAbuseDialog(Context context, DbRow post, View contentView) {
        this.context = context;
        this.post = post;
        this.contentView = contentView;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(Localizer.getString("activityfeed_title_report"))
                .setMessage(Localizer.getString("activityfeed_message_report"))
                .setPositiveButton(Localizer.getString("activityfeed_action_report"), (dialog, which) -> send())
                .setNegativeButton(Localizer.getString("general_alert_button_cancel"), null)
                .show();
    }

    private void send() {
        final String postId = post.get("PostId");
        final String registrant = Preferences.getInstance(context).getString("id");
        // Bound to the main looper, so confirm, which touches views, runs on the UI thread after
        // the network thread is done.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // PostApi.request returns null on any exception or non-200 status, so any text that
            // comes back counts as sent.
            final boolean sent = PostApi.request("POST", "activityfeed/report", true, "id", postId,
                    "registrant", registrant) != null;
            main.post(() -> confirm(Localizer.getString(sent ? "activityfeed_message_report_sent"
                    : "general_alert_message_something_wrong")));
        }).start();
    }

    private void confirm(String message) {
        // A snackbar needs an attached view; once the screen is gone, the toast uses the context
        // instead.
        if (contentView != null && contentView.isAttachedToWindow()) {
            Snackbar.make(contentView, message, Snackbar.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
