package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.view.View;

import com.melvovio.app.utils.DbRow;

/**
 * The report dialog for a post or a comment of the post detail; see ReportAbuseDialog.
 */
public class ReportDialog extends ReportAbuseDialog {

    /**
     * Adds nothing: the report listener view is where the confirmation shows.
     */
    public ReportDialog(Context context, DbRow target, View reportListener) {
        super(context, target, reportListener);
    }
}
