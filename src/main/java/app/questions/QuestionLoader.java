package app.questions;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.melvovio.app.modules.askaquestion.AsyncInputOperations;
import com.melvovio.app.utils.DbRow;

import java.util.ArrayList;

import database.Database;

/**
 * Runs one ask-a-question operation off the main thread: request 10002 queries the local
 * database (an ArrayList of DbRow), request 10001 sends the question to the platform (its
 * JSONObject answer). Without an operation it delivers null.
 */
public class QuestionLoader<T> extends AsyncTaskLoader<T> {

    private final QuestionApi api;
    private final AsyncInputOperations operation;

    public QuestionLoader(Context context, QuestionApi api, AsyncInputOperations operation) {
        super(context);
        this.api = api;
        this.operation = operation;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T loadInBackground() {
        // No operation: the loader delivers null.
        if (operation == null) {
            return null;
        }
        // The casts are unchecked. T must be ArrayList<DbRow> for 10002 and JSONObject for 10001,
        // or the caller gets a ClassCastException.
        switch (operation.getRequestId()) {
            case 10002:
                // Copied so that the result is an ArrayList whatever rawQuery returns.
                return (T) new ArrayList<DbRow>(Database.rawQuery(operation.getRequest().getSqlQuery()));
            case 10001:
                return (T) api.send(operation.getRequest());
            // Unknown ids deliver null, like a missing operation.
            default:
                return null;
        }
    }
}
