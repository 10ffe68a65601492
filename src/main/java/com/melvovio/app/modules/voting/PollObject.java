/*
 * Builds poll objects from the rows of a database cursor, reading the columns title, startdate and
 * enddate. A null date becomes the all-zeros text, so the date getters never return null. The
 * title may still be null. fromCursor creates new objects and leaves the receiver's own fields
 * untouched.
 */
package com.melvovio.app.modules.voting;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * A poll of the event (table votingpolls). Dates are "yyyy-MM-dd HH:mm:ss", all zeros for none.
 */
public class PollObject {

    private static final String NO_DATE = "0000-00-00 00:00:00";

    private String title;
    private String startDate = NO_DATE;
    private String endDate = NO_DATE;

    /**
     * The polls of the cursor's rows.
     */
    public List<PollObject> fromCursor(Cursor cursor) {
        List<PollObject> polls = new ArrayList<>();
        // Iteration starts from the cursor's current position, so rows before it are skipped. The
        // cursor ends past its last row and is not closed here.
        while (cursor.moveToNext()) {
            PollObject poll = new PollObject();
            // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the
            // column.
            poll.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String start = cursor.getString(cursor.getColumnIndexOrThrow("startdate"));
            String end = cursor.getString(cursor.getColumnIndexOrThrow("enddate"));
            poll.startDate = start != null ? start : NO_DATE;
            poll.endDate = end != null ? end : NO_DATE;
            polls.add(poll);
        }
        return polls;
    }

    public String getTitle() {
        return title;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }
}
