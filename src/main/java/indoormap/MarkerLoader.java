package indoormap;

import com.melvovio.app.utils.DbRow;

import java.util.ArrayList;

import app.floorplan.FloorPlanFragment;
import database.Database;

/**
 * Loads, off the main thread, the places of a map that a tap can select: its exhibitors and
 * sessions with a position, and the maps inside it.
 */
public class MarkerLoader extends Thread {

    /** Told the markers, on the loader's thread. */
    public interface Callback {
        void onLoaded(ArrayList<MapMarker> markers);
    }

    private final FloorPlanFragment fragment;
    private final Callback callback;
    private final String mapId;
    private final String eventId;
    private final float scale;

    public MarkerLoader(FloorPlanFragment fragment, Callback callback, String mapId, String eventId, float scale) {
        this.fragment = fragment;
        this.callback = callback;
        // String.valueOf binds a null id as the text "null" instead of null.
        this.mapId = String.valueOf(mapId);
        this.eventId = String.valueOf(eventId);
        this.scale = scale;
    }

    @Override
    public void run() {
        ArrayList<MapMarker> markers = new ArrayList<>();
        // A position of '0', '0' counts as none. A single zero coordinate still gets a marker.
        for (DbRow row : Database.rawQuery("SELECT * FROM exhibitors WHERE mapid == ? AND eventid == ? AND NOT (x1 == '0' AND y1 == '0')", mapId, eventId)) {
            markers.add(new ExhibitorMarker(fragment, row, "x1", "y1", scale));
        }
        // Sessions keep their position in xpos and ypos, not x1 and y1.
        for (DbRow row : Database.rawQuery("SELECT * FROM sessions WHERE mapid == ? AND eventid == ? AND NOT (xpos == '0' AND ypos == '0')", mapId, eventId)) {
            markers.add(new SessionMarker(fragment, row, "xpos", "ypos", scale));
        }
        // Maps whose parent is this one become GroupMarkers. The list holds exhibitors, then
        // sessions, then maps.
        for (DbRow row : Database.rawQuery("SELECT * FROM map WHERE parentId == ? AND eventid == ?", mapId, eventId)) {
            markers.add(new GroupMarker(fragment, row, eventId, scale));
        }
        // Called even when no row matches, with an empty list then.
        callback.onLoaded(markers);
    }
}
