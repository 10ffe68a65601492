package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view clipped to a circle, or to a rounded square for icon type 1.
 */
public class RoundedImageView extends AppCompatImageView {

    public static final int ICON_TYPE_CIRCLE = 0;
    public static final int ICON_TYPE_ROUNDED = 1;

    private final Path clip = new Path();
    private int iconType = ICON_TYPE_CIRCLE;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The clip shape: ICON_TYPE_CIRCLE or ICON_TYPE_ROUNDED (corners a quarter of the side). */
    public void setIconType(int iconType) {
        this.iconType = iconType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt on every draw, so the clip follows size changes.
        clip.reset();
        // The shorter side, so the circle fits. In a 100×60 view the circle has radius 30 and the
        // rounded corners have radius 15.
        float side = Math.min(getWidth(), getHeight());
        if (iconType == ICON_TYPE_ROUNDED) {
            clip.addRoundRect(0, 0, getWidth(), getHeight(), side / 4f, side / 4f, Path.Direction.CW);
        } else {
            clip.addCircle(getWidth() / 2f, getHeight() / 2f, side / 2f, Path.Direction.CW);
        }
        // Clipping before super.onDraw keeps the image inside the shape.
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
