/*
 * An arrow marker placed where a route crosses to another map; tapping it opens the floor plan of
 * that map with the same route ends. Its name is the next map's title, or empty when the row has
 * none, and is read once when the marker is built. The click handler is attached in createView, so
 * each view that show() builds gets its own handler.
 */
package indoormap;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.melvovio.app.utils.Navigator;

import app.floorplan.FloorPlanFragment;
import database.Database;

/**
 * Where a route leaves the shown map for another: an arrow that opens the other map's floor plan
 * with the same route.
 */
public class RouteSegment extends MapMarker {

    private final String nextMapId;
    private final String eventId;
    private final String startId;
    private final String endId;

    public RouteSegment(FloorPlanFragment fragment, String x, String y, float scale, String nextMapId, String eventId, String startId, String endId) {
        // Coordinates that fail to parse become 0 through parse.
        super(fragment, parse(x), parse(y), Database.queryOne("map", "id", nextMapId).getString("title", ""), scale);
        this.nextMapId = nextMapId;
        this.eventId = eventId;
        this.startId = startId;
        this.endId = endId;
    }

    @Override
    protected View createView(Context context, Bitmap icon) {
        View view = super.createView(context, icon);
        // The intent carries eventid, the next map's id, both route ends and doNotRemoveSelection,
        // the same extras GroupMarker sends, so the other map can rebuild the route.
        view.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("eventid", eventId);
            intent.putExtra("mapid", nextMapId);
            intent.putExtra("startId", startId);
            intent.putExtra("endId", endId);
            intent.putExtra("doNotRemoveSelection", true);
            Navigator.startTargetActivity(fragment.getActivity(), intent, Navigator.CALLER_CLASS, name);
        });
        return view;
    }

    @Override
    protected float pointFromBottom(View view) {
        // Centres the arrow on the crossing point instead of resting its bottom there.
        return view.getMeasuredHeight() / 2f;
    }
}
