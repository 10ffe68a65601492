package indoormap;

import android.content.Intent;

import com.melvovio.app.utils.DbRow;
import com.melvovio.app.utils.Navigator;

import java.util.ArrayList;

import app.floorplan.FloorPlanFragment;

/**
 * A map inside the shown one (a hall, a floor), at its entrance on the shown map (the map row's
 * x1, y1). Selecting it opens that map with the same group filter.
 */
public class GroupMarker extends MapMarker {

    /** The id of the map the marker stands for. */
    public final String mapId;
    private final String eventId;

    /**
     * Placed at the inner map's entrance (x1, y1) and named by its title.
     */
    public GroupMarker(FloorPlanFragment fragment, DbRow mapRow, String eventId, float scale) {
        super(fragment, mapRow, "x1", "y1", "title", scale);
        this.mapId = mapRow.getString("id");
        this.eventId = eventId;
    }

    /** Opens the marker's map showing the groups of groupIds (none when null). */
    public void selectGroups(ArrayList<String> groupIds) {
        Intent intent = new Intent();
        intent.putExtra("eventid", eventId);
        intent.putExtra("mapid", mapId);
        // Without groupIds the extra is left out altogether rather than put as null.
        if (groupIds != null) {
            intent.putStringArrayListExtra("groupid", groupIds);
        }
        intent.putExtra("doNotRemoveSelection", true);
        // name, the inner map's title, goes along with the caller class, as RouteSegment's arrow
        // does.
        Navigator.startTargetActivity(fragment.getActivity(), intent, Navigator.CALLER_CLASS, name);
    }
}
