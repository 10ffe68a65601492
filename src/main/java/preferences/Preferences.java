package preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.utils.DbRow;
import com.melvovio.app.utils.Logger;

/**
 * The signed-in user and the login mode. Sign-in itself belongs to the platform; this only keeps
 * what it left: "loggedin", "loginmode" and the user's "id", "firstname", "name", "imageurl",
 * "company".
 */
public class Preferences {

    private static final String[] USER_KEYS = {"id", "firstname", "name", "imageurl", "company"};
    private static Context context;
    private final SharedPreferences store;

    private Preferences(Context context) {
        store = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public static void init(Context appContext) {
        context = appContext;
    }

    public static Preferences getInstance(Context context) {
        return new Preferences(context);
    }

    public String getString(String key) {
        return store.getString(key, null);
    }

    /**
     * The signed-in user's registrant id, or null.
     */
    public static String getUserId() {
        return getInstance(context).getString("id");
    }

    public static boolean isLoggedIn(Context context) {
        return getInstance(context).store.getBoolean("loggedin", false);
    }

    public static boolean isLoggedIn() {
        return isLoggedIn(context);
    }

    public static String getLoginMode(Context context) {
        return getInstance(context).store.getString("loginmode", "");
    }

    public static DbRow getCurrentUser(Context context) {
        Preferences preferences = getInstance(context);
        DbRow user = new DbRow();
        for (String key : USER_KEYS) {
            user.put(key, preferences.getString(key));
        }
        return user;
    }

    /**
     * The platform renews its session on sign-in, which is not part of this app; nothing to renew here.
     */
    public static void refreshSession(Context context) {
        Logger.log.d("Preferences", "session kept, logged in: " + isLoggedIn(context));
    }
}
