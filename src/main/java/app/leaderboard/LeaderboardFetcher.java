package app.leaderboard;

import android.content.Context;

import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DbRow;
import com.melvovio.app.utils.Http;
import com.melvovio.app.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Asks the platform for one page of the event's leaderboard. Runs synchronously; call it off the
 * main thread.
 */
public class LeaderboardFetcher {

    /**
     * The page starting at offset (-1 for the top): rows with Position, Points, FirstName, Name,
     * ImageUrl and RegistrantId, ordered by rank; null when the request fails.
     */
    public List<DbRow> fetch(Context appContext, int offset) {
        // The offset goes into the query unchanged, so -1 reaches the platform as offset=-1.
        String url = AppConfig.getInstance().getApiUrl() + "leaderboard/event/" + AppConfig.getInstance().getEventId()
                + "?offset=" + offset;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Only 200 counts as success; any other status, other 2xx codes included, gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.log.d("LeaderboardFetcher", url + ": status " + connection.getResponseCode());
                return null;
            }
            // A body that is not a JSON array throws and ends in the catch below, which returns
            // null.
            JSONArray array = new JSONArray(new String(Http.readAll(connection.getInputStream()), "UTF-8"));
            List<DbRow> rows = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                DbRow row = new DbRow();
                for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // A JSON null is kept as no value (null), not as the text "null".
                    row.values.put(key, item.isNull(key) ? null : String.valueOf(item.get(key)));
                }
                rows.add(row);
            }
            // An empty array gives an empty list, not null, so callers can tell "no rows" from a
            // failed request.
            return rows;
        } catch (Exception e) {
            // Timeouts, I/O and JSON errors all become null.
            Logger.log.d("LeaderboardFetcher", url + ": " + e);
            return null;
        }
    }
}
