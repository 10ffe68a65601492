/*
 * Fetches the poll list from the platform on a worker thread and replaces the event's rows in
 * votingpolls inside one transaction. It posts refreshPolls to the main thread only after that
 * commit succeeds. A null answer or malformed JSON leaves the stored rows as they were, and the
 * listener is not told.
 */
package polls;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app.modules.activityFeed1.PostApi;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import database.Database;

/**
 * Refreshes the event's polls (table votingpolls) from the platform, then tells the listener on
 * the main thread. When the platform cannot be reached the stored polls stay.
 */
public class PollLoader {

    private static final String[] COLUMNS = {"id", "eventid", "title", "showinactivityfeed", "isactive", "startdate", "enddate"};
    private final PollListener listener;

    public PollLoader(PollListener listener) {
        this.listener = listener;
    }

    public void load() {
        // Read on the calling thread before the worker starts; it decides which rows get deleted.
        final String eventId = AppConfig.getInstance().getEventId();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String answer = PostApi.request("GET", "voting/polls", true);
            if (answer == null) {
                return;
            }
            SQLiteDatabase db = Database.getDatabase();
            db.beginTransaction();
            try {
                JSONArray polls = new JSONArray(answer);
                // The delete and the inserts share the transaction, so a JSONException part way
                // through rolls back the delete as well.
                db.execSQL("DELETE FROM votingpolls WHERE eventid == ?", new Object[]{eventId});
                for (int i = 0; i < polls.length(); i++) {
                    JSONObject poll = polls.getJSONObject(i);
                    Object[] values = new Object[COLUMNS.length];
                    for (int c = 0; c < COLUMNS.length; c++) {
                        // A key missing from the poll object gives null, which is stored as SQL
                        // NULL.
                        values[c] = poll.optString(COLUMNS[c], null);
                    }
                    // The seven placeholders match the seven entries of COLUMNS; adding a column
                    // needs another "?".
                    db.execSQL("INSERT INTO votingpolls (" + String.join(",", COLUMNS) + ") VALUES (?,?,?,?,?,?,?)", values);
                }
                db.setTransactionSuccessful();
            } catch (JSONException e) {
                Logger.Console.debug("PollLoader", "polls: " + e);
                return;
            } finally {
                // When setTransactionSuccessful has not run, ending the transaction rolls it back.
                db.endTransaction();
            }
            main.post(listener::refreshPolls);
        }).start();
    }
}
