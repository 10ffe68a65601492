package indoormap;

import com.melvovio.app.utils.DbRow;

import app.floorplan.FloorPlanFragment;

/**
 * Where a session takes place on a floor plan, named by the session's name.
 */
public class SessionMarker extends MapMarker {

    /**
     * Like ExhibitorMarker: position from xKey and yKey, label from the row's "name" column.
     */
    public SessionMarker(FloorPlanFragment fragment, DbRow row, String xKey, String yKey, float scale) {
        super(fragment, row, xKey, yKey, "name", scale);
    }
}
