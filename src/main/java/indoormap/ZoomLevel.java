package indoormap;

/**
 * A map image for zooms above zoom (1 = the map fitted to the screen).
 */
public class ZoomLevel {

    public final float zoom;
    public final String imageUrl;

    /**
     * zoom is relative to the fitted map: 2 means twice the fitted size.
     */
    public ZoomLevel(float zoom, String imageUrl) {
        this.zoom = zoom;
        this.imageUrl = imageUrl;
    }
}
