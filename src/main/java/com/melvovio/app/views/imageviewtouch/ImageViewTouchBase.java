package com.melvovio.app.views.imageviewtouch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that shows its image through a matrix: a base matrix that fits the image into
 * the view, followed by the user's zoom and pan. The content (the first image set with a reset)
 * fixes the image coordinates; an image set later without a reset, such as a sharper one of the
 * same picture, is drawn over the same area.
 */
public class ImageViewTouchBase extends AppCompatImageView {

    /** Told the zoom (1 = fitted to the view) whenever it changes. */
    public interface OnZoomChangedListener {
        void onZoomChanged(float zoomValue);
    }

    /** Told the image-to-view matrix (in content pixels) whenever it changes. */
    public interface OnMatrixChangedListener {
        void onMatrixChanged(Matrix matrix);
    }

    /**
     * The largest zoom, as a multiple of the fitted size.
     */
    static final float DEFAULT_MAX_ZOOM = 8f;

    /**
     * base fits the content into the view; supp is the user's zoom and pan, applied after it in
     * view pixels.
     */
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private float contentWidth;
    private float contentHeight;
    private boolean fitToScreen;
    private float maxZoom = DEFAULT_MAX_ZOOM;
    private OnMatrixChangedListener matrixListener;
    private OnZoomChangedListener zoomListener;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With MATRIX, setImageMatrix decides where the image is drawn.
        setScaleType(ScaleType.MATRIX);
    }

    public void setOnMatrixChangedListener(OnMatrixChangedListener listener) {
        matrixListener = listener;
    }

    public void setOnZoomChangedListener(OnZoomChangedListener listener) {
        zoomListener = listener;
    }

    /**
     * With true the image is scaled up or down to fit the view; otherwise only scaled down.
     */
    public void setFitToScreen(boolean fit) {
        fitToScreen = fit;
        updateBaseMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        setImageDrawable(drawable, true, null, -1f);
    }

    /**
     * Shows drawable. With reset it becomes the new content, fitted to the view; without, the
     * content and the zoom and pan are kept and the drawable is drawn over the content's area.
     * initialMatrix, when given, becomes the image-to-view matrix; maxZoom 0 or less means the
     * default.
     */
    public void setImageDrawable(Drawable drawable, boolean reset, Matrix initialMatrix, float maxZoom) {
        // The super constructor calls this before this class's fields are initialised, so none of
        // them may be used yet.
        if (baseMatrix == null) {
            // called by the super constructor
            super.setImageDrawable(drawable);
            return;
        }
        // Set on every call, so the plain setImageDrawable restores the default.
        this.maxZoom = maxZoom > 0 ? maxZoom : DEFAULT_MAX_ZOOM;
        // If there is no content with a size yet, this drawable becomes the content even without
        // reset.
        if (reset || contentWidth <= 0) {
            contentWidth = drawable != null ? drawable.getIntrinsicWidth() : 0;
            contentHeight = drawable != null ? drawable.getIntrinsicHeight() : 0;
            suppMatrix.reset();
        }
        super.setImageDrawable(drawable);
        // Refits base, for example to new content.
        updateBaseMatrix();
        if (initialMatrix != null) {
            // supp = initial after the inverse of base, so that base then supp gives initial
            baseMatrix.invert(suppMatrix);
            suppMatrix.postConcat(initialMatrix);
            applyMatrix();
        }
    }

    /**
     * The image-to-view matrix, in content pixels (a copy).
     */
    public Matrix getImageViewMatrix() {
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(suppMatrix);
        return matrix;
    }

    /**
     * The user's zoom: 1 when the image is fitted to the view.
     */
    public float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        // The x scale of supp. Zoom and pan here only scale both axes alike and translate.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Pans the image by dx, dy view pixels, animated over durationMs.
     */
    public void scrollBy(final float dx, final float dy, final double durationMs) {
        // An ease-out pan that ignores the bounds panBy keeps.
        final long start = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            private float doneX;
            private float doneY;

            @Override
            public void run() {
                float t = (float) Math.min(1.0, (SystemClock.uptimeMillis() - start) / durationMs);
                // Ease-out: at t = 0.5, eased = 0.75, so three quarters of the distance is done.
                float eased = 1f - (1f - t) * (1f - t);
                // Applies only the part not yet applied, so at t = 1 the total moved is exactly
                // dx, dy.
                suppMatrix.postTranslate(dx * eased - doneX, dy * eased - doneY);
                doneX = dx * eased;
                doneY = dy * eased;
                applyMatrix();
                if (t < 1f) {
                    // About 60 frames a second.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Refits only when the view's bounds changed.
        if (changed) {
            updateBaseMatrix();
        }
    }

    private void updateBaseMatrix() {
        float width = getWidth();
        float height = getHeight();
        // Waits until the view is laid out and the content has a size; the next layout or content
        // change fits it.
        if (width <= 0 || height <= 0 || contentWidth <= 0 || contentHeight <= 0) {
            return;
        }
        // For example, content 2000×1000 in a 1000×800 view gets scale min(0.5, 0.8) = 0.5. It is
        // drawn 1000×500 and moved down by (800 − 500) / 2 = 150.
        float scale = Math.min(width / contentWidth, height / contentHeight);
        if (!fitToScreen) {
            // A small image keeps its size and is centred.
            scale = Math.min(scale, 1f);
        }
        baseMatrix.setScale(scale, scale);
        baseMatrix.postTranslate((width - contentWidth * scale) / 2f, (height - contentHeight * scale) / 2f);
        applyMatrix();
    }

    /**
     * Zooms to scale (kept between 1 and the maximum zoom) around the view point x, y.
     */
    protected void zoomTo(float scale, float x, float y) {
        // The lower bound 1 stops zooming out past the fitted size.
        scale = Math.max(1f, Math.min(maxZoom, scale));
        // Relative to the current zoom: going from 2 to 3 gives a factor of 1.5.
        float factor = scale / getScale();
        // Scaling about x, y keeps that view point still.
        suppMatrix.postScale(factor, factor, x, y);
        keepInView();
        if (zoomListener != null) {
            zoomListener.onZoomChanged(getScale());
        }
    }

    /**
     * Pans by dx, dy view pixels, keeping the image in view.
     */
    protected void panBy(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        keepInView();
    }

    /**
     * Centres the image on an axis where it is smaller than the view, and otherwise lets no gap
     * open at its edges; then shows the matrix.
     */
    private void keepInView() {
        // The content's bounds in view pixels.
        RectF rect = new RectF(0, 0, contentWidth, contentHeight);
        getImageViewMatrix().mapRect(rect);
        suppMatrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
        applyMatrix();
    }

    private static float shift(float start, float end, float size) {
        if (end - start <= size) {
            // For example, in a 1000 px view, an image spanning 100 to 700 moves by (1000 − 600) /
            // 2 − 100 = 100.
            return (size - (end - start)) / 2f - start;
        }
        // For example, in a 1000 px view, an image spanning 100 to 1600 moves by −100 so that no
        // gap opens at the left.
        return start > 0 ? -start : end < size ? size - end : 0;
    }

    /**
     * Draws the drawable through the matrix, scaled onto the content's area, and tells the
     * matrix listener.
     */
    private void applyMatrix() {
        Matrix display = getImageViewMatrix();
        // display is in content pixels for the listener. draw also rescales the drawable onto the
        // content's area: a 2000 px wide drawable over 1000 px of content is prescaled by 0.5.
        Matrix draw = new Matrix(display);
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            draw.preScale(contentWidth / drawable.getIntrinsicWidth(), contentHeight / drawable.getIntrinsicHeight());
        }
        setImageMatrix(draw);
        if (matrixListener != null) {
            matrixListener.onMatrixChanged(display);
        }
    }
}
