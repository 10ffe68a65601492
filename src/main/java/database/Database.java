/*
 * Wraps one SQLiteOpenHelper kept in a static field, so init must run before any query because
 * getDatabase uses that helper. Every read goes through query, which runs raw SQL on the writable
 * database and copies each row into a DbRow keyed by column name, reading every value as a string.
 * The other query methods build the SQL text from the table and column arguments and bind only the
 * value.
 */
package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvovio.app.utils.DbRow;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The app's local SQLite database (app.db), created from assets/schema.sql.
 */
public class Database {

    private static SQLiteOpenHelper helper;

    public static void init(final Context context) {
        // onCreate runs only when app.db does not exist yet.
        helper = new SQLiteOpenHelper(context, "app.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                try (InputStream in = context.getAssets().open("schema.sql");
                     Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter(";")) {
                    while (scanner.hasNext()) {
                        String statement = scanner.next().trim();
                        // Blank pieces, such as the text after the last ';', are skipped.
                        if (!statement.isEmpty()) {
                            db.execSQL(statement);
                        }
                    }
                } catch (IOException e) {
                    // A missing asset becomes an unchecked exception, so creation fails instead of
                    // leaving an empty database.
                    throw new IllegalStateException("schema.sql", e);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    /**
     * Rows of a query whose ? placeholders take args.
     */
    public static List<DbRow> rawQuery(String sql, String... args) {
        return query(sql, args);
    }

    private static List<DbRow> query(String sql, String[] args) {
        List<DbRow> rows = new ArrayList<>();
        // try-with-resources closes the cursor even when a read throws.
        try (Cursor cursor = getDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                DbRow row = new DbRow();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.values.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Rows of table where columnExpr == value; columnExpr may be a column name or a condition
     * that ends in one ("eventid == '1' AND name").
     */
    public static List<DbRow> queryList(String table, String columnExpr, String value, String orderBy) {
        // Only value is bound; table, columnExpr and orderBy are pasted in. Example: columnExpr
        // "eventid == '1' AND name" with value x gives WHERE eventid == '1' AND name == ?.
        return query("SELECT * FROM " + table + " WHERE " + columnExpr + " == ?"
                + (orderBy != null ? " ORDER BY " + orderBy : ""), new String[]{value});
    }

    /**
     * The first row of table where columnExpr == value, or an empty row.
     */
    public static DbRow queryOne(String table, String columnExpr, String value) {
        List<DbRow> rows = query("SELECT * FROM " + table + " WHERE " + columnExpr + " == ? LIMIT 1", new String[]{value});
        // Callers get an empty DbRow, never null, when nothing matches.
        return rows.isEmpty() ? new DbRow() : rows.get(0);
    }

    public static DbRow getRow(String table, String column, String value) {
        return queryOne(table, column, value);
    }

    public static int count(String table, String column, String value) {
        // COUNT(*) always returns one row, so get(0) exists; the alias n lets DbRow read it by
        // name.
        return Integer.parseInt(query("SELECT COUNT(*) AS n FROM " + table + " WHERE " + column + " == ?",
                new String[]{value}).get(0).getString("n"));
    }

    public static int countRows(String table) {
        // With no args, the varargs call passes an empty array, and the SQL has no placeholders.
        return Integer.parseInt(rawQuery("SELECT COUNT(*) AS n FROM " + table).get(0).getString("n"));
    }
}
