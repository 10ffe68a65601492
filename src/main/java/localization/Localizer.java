package localization;

import android.content.Context;

/**
 * Texts, colours and style values by key: the string and colour resources of that name.
 */
public class Localizer {

    private static Context context;

    /**
     * Must run before any lookup, which otherwise reads a null context.
     */
    public static void init(Context appContext) {
        context = appContext;
    }

    /**
     * 0 when no resource has that name and type. The lookup by name runs on every call.
     */
    private static int find(String key, String type) {
        return context.getResources().getIdentifier(key, type, context.getPackageName());
    }

    /**
     * The text of key; the key itself when there is no such text.
     */
    public static String getString(String key) {
        return getStringOrDefault(key, key);
    }

    public static String getText(String key) {
        return getString(key);
    }

    public static String getStringOrDefault(String key, String def) {
        int id = find(key, "string");
        // The fallback applies only when the key has no resource; an empty text is returned as it
        // is.
        return id != 0 ? context.getString(id) : def;
    }

    /**
     * A style value (such as an image URL); "" when the key has none.
     */
    public static String getStyleValue(String key) {
        return getStringOrDefault(key, "");
    }

    public static int getColor(String key) {
        int id = find(key, "color");
        // A missing colour gives 0, which is fully transparent, not an error.
        return id != 0 ? context.getResources().getColor(id) : 0;
    }

    public static int getAttrColor(String key) {
        return getColor(key);
    }
}
