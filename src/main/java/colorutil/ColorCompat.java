package colorutil;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Colour resources on every API level.
 */
public class ColorCompat {

    /**
     * ContextCompat uses whichever colour lookup the running API level offers.
     */
    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
