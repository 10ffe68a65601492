package indoormap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.DbRow;
import com.melvovio.app.utils.StringUtils;

import app.floorplan.FloorPlanFragment;
import localization.Localizer;

/**
 * A place on a floor plan: an icon (and, once selected, its name) pinned to a point of the map
 * image, which follows the image as it is zoomed and panned.
 */
public class MapMarker {

    /** The position in image pixels: map units divided by the image's scale. */
    public float x;
    public float y;
    protected final FloorPlanFragment fragment;
    protected final String name;
    private boolean selected;
    private View view;

    /**
     * A missing or unreadable coordinate becomes 0 through parse.
     */
    public MapMarker(FloorPlanFragment fragment, DbRow row, String xKey, String yKey, String nameKey, float scale) {
        this(fragment, parse(row.getString(xKey)), parse(row.getString(yKey)), row.getString(nameKey), scale);
    }

    protected MapMarker(FloorPlanFragment fragment, float xMapUnits, float yMapUnits, String name, float scale) {
        this.fragment = fragment;
        // Map units to image pixels, e.g. 300 at scale 2.5 is pixel 120. A scale of 0 gives
        // infinity or NaN.
        this.x = xMapUnits / scale;
        this.y = yMapUnits / scale;
        this.name = name;
    }

    /**
     * 0 for null or a non-number: Float.parseFloat throws NullPointerException or
     * NumberFormatException, and both are RuntimeExceptions.
     */
    static float parse(String value) {
        try {
            return Float.parseFloat(value);
        } catch (RuntimeException e) {
            return 0f;
        }
    }

    /** The distance in image pixels to the image point x, y. */
    public float distanceTo(float x, float y) {
        return (float) Math.hypot(this.x - x, this.y - y);
    }

    /** Marks the marker as the chosen one: it then shows its name too. */
    public void select() {
        selected = true;
    }

    /**
     * Adds the marker's view (tagged with the marker) to container, placed by matrix.
     */
    public void show(ViewGroup container, Bitmap icon, Matrix matrix) {
        // Removing first means a repeated show replaces the view instead of adding a second one.
        remove();
        view = createView(container.getContext(), icon);
        // The tag lets a view in the container be traced back to its marker.
        view.setTag(this);
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Measured now with UNSPECIFIED so that updatePosition has a width and height before any
        // layout pass.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        updatePosition(matrix);
    }

    /** The marker's view: its name when selected, above its icon. */
    protected View createView(Context context, Bitmap icon) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // select only affects the next createView; a view already shown gets its label on the next
        // show.
        if (selected && !StringUtils.isEmpty(name)) {
            TextView label = new TextView(context);
            label.setText(name);
            label.setTextColor(Localizer.getColor("textcolor"));
            label.setBackgroundColor(Color.WHITE);
            label.setPadding(8, 4, 8, 4);
            layout.addView(label);
        }
        if (icon != null) {
            ImageView image = new ImageView(context);
            image.setImageBitmap(icon);
            layout.addView(image);
        }
        // The content description carries the name even when no label is drawn.
        layout.setContentDescription(name);
        return layout;
    }

    /** How far above the view's bottom its point lies: 0 for a pin, whose tip is the point. */
    protected float pointFromBottom(View view) {
        return 0f;
    }

    /** Places the view so that its point is where matrix shows the marker's position. */
    public void updatePosition(Matrix matrix) {
        // Nothing to place before show or after remove.
        if (view == null || matrix == null) {
            return;
        }
        float[] point = {x, y};
        matrix.mapPoints(point);
        // Horizontally centred on the point. The bottom sits on the point, raised by
        // pointFromBottom. E.g. point y 200 and height 60 give a pin translationY 140, and a
        // centred badge 170.
        view.setTranslationX(point[0] - view.getMeasuredWidth() / 2f);
        view.setTranslationY(point[1] - view.getMeasuredHeight() + pointFromBottom(view));
    }

    /** Takes the marker's view off the plan. */
    public void remove() {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }
}
