package indoormap;

import com.melvovio.app.utils.DbRow;

import app.floorplan.FloorPlanFragment;

/**
 * An exhibitor's stand on a floor plan, named by the exhibitor's name.
 */
public class ExhibitorMarker extends MapMarker {

    /**
     * Position from the row's xKey and yKey columns, label from its "name" column.
     */
    public ExhibitorMarker(FloorPlanFragment fragment, DbRow row, String xKey, String yKey, float scale) {
        super(fragment, row, xKey, yKey, "name", scale);
    }
}
