/*
 * A single static method forwarding to ContextCompat.getDrawable, which uses the loading call
 * suited to the running API level.
 */
package drawableutil;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Drawable resources on every API level.
 */
public class ResourceCompat {

    public static Drawable getDrawable(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }
}
