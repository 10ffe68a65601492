/*
 * Shows a count as a round badge centred on a map point rather than as a pin above it. The count
 * becomes the marker's name, which the badge displays. The position inherited from MapMarker takes
 * the half-height offset below, so the badge's middle sits on the inner map's entrance point.
 */
package indoormap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.melvovio.app.utils.DisplayUtils;

import app.floorplan.FloorPlanFragment;
import localization.Localizer;

/**
 * A badge with the number of a filter's exhibitors inside the map at a GroupMarker.
 */
public class GroupCountMarker extends MapMarker {

    public GroupCountMarker(FloorPlanFragment fragment, float xMapUnits, float yMapUnits, float scale, int count) {
        super(fragment, xMapUnits, yMapUnits, String.valueOf(count), scale);
    }

    @Override
    protected View createView(Context context, Bitmap icon) {
        // The badge is at least 24 dp square, so a one-digit count still gets a full circle; wider
        // text makes the view wider.
        int size = DisplayUtils.dpToPx(24f, context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Localizer.getColor("actionbarBackgroundColor"));
        TextView badge = new TextView(context);
        badge.setText(name);
        badge.setTextColor(Color.WHITE);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(size);
        badge.setMinHeight(size);
        badge.setBackground(circle);
        return badge;
    }

    @Override
    protected float pointFromBottom(View view) {
        // updatePosition sets translationY to py − h + h/2, so the badge's centre lands on py; for
        // a 60 px badge that is py − 30.
        return view.getMeasuredHeight() / 2f;
    }
}
