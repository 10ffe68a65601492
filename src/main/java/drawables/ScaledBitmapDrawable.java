package drawables;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap drawn at its pixel size, whatever the screen density, and filtered when a view scales
 * it: image pixels then stay the unit of the view's matrix.
 */
public class ScaledBitmapDrawable extends BitmapDrawable {

    public ScaledBitmapDrawable(Bitmap bitmap) {
        super(null, bitmap);
        // Matching the bitmap's density makes the intrinsic size equal the pixel size.
        setTargetDensity(bitmap.getDensity());
        // Smooths the image when a matrix scales it.
        setFilterBitmap(true);
    }
}
