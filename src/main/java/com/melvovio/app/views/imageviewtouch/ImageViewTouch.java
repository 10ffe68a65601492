/*
 * Feeds each touch event to a scale detector and a scroll detector. A pinch multiplies the current
 * zoom by the gesture's factor around the fingers' focus through zoomTo, and a one-finger drag
 * pans through panBy; the base class keeps both inside its bounds.
 */
package com.melvovio.app.views.imageviewtouch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An ImageViewTouchBase that the user zooms with two fingers and pans with one.
 */
public class ImageViewTouch extends ImageViewTouchBase {

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector panDetector;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: zoom 2 with factor 1.1 asks for 2.2, which zoomTo then clamps between 1
                // and the maximum.
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Drags are skipped during a pinch, so zooming does not also move the image.
                if (!scaleDetector.isInProgress() && e2.getPointerCount() == 1) {
                    // GestureDetector gives the previous position minus the current one, so
                    // negating it moves the image with the finger.
                    panBy(-distanceX, -distanceY);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without an image declines the gesture, so the view gets no more events
        // from it.
        if (getDrawable() == null) {
            return false;
        }
        // The scale detector runs first so that its isInProgress flag is current when onScroll
        // checks it for the same event.
        scaleDetector.onTouchEvent(event);
        panDetector.onTouchEvent(event);
        return true;
    }
}
