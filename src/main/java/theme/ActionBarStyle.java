package theme;

import android.content.Context;
import android.graphics.Bitmap;

import localization.Localizer;

/**
 * The look of the action bar from the event's style: its background.
 */
public class ActionBarStyle {

    /**
     * A background for the action bar, filled with the style colour actionbarBackgroundColor
     * (stretched to the bar's size by the drawable that shows it).
     */
    public Bitmap createBackground(Context context) {
        // One pixel is enough because the drawable that shows it stretches it. A missing colour
        // gives 0, a transparent bar.
        Bitmap background = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        background.eraseColor(Localizer.getColor("actionbarBackgroundColor"));
        return background;
    }
}
