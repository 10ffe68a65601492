package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.melvovio.app.utils.DisplayUtils;

import java.util.List;

import indoormap.Router;
import localization.Localizer;

/**
 * Draws the part of a route that lies on the shown map, over the map image: route points are in
 * map units, divided by the initial scale into image pixels and placed by the image's matrix.
 */
public class PathDrawer extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Matrix matrix;
    /**
     * With 1, map units equal image pixels.
     */
    private float initScale = 1f;
    private List<Router.RouteNode> route;
    private String mapId;

    public PathDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(DisplayUtils.dpToPx(4f, context));
        paint.setColor(Localizer.getColor("floorplanRouteColor"));
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
        invalidate();
    }

    /** Map units per image pixel. */
    public void setInitScale(float scale) {
        initScale = scale;
        invalidate();
    }

    /** The route to draw where it runs on the map mapId; null for none. */
    public void setRoute(List<Router.RouteNode> route, String mapId) {
        this.route = route;
        this.mapId = mapId;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until both the route and the matrix are set.
        if (route == null || matrix == null) {
            return;
        }
        // Draws one segment for each pair of consecutive nodes, so a route with fewer than two
        // nodes draws nothing.
        for (int i = 1; i < route.size(); i++) {
            Router.RouteNode a = route.get(i - 1);
            Router.RouteNode b = route.get(i);
            // A segment is drawn only when both of its ends are on this map.
            if (!a.mapId.equals(mapId) || !b.mapId.equals(mapId)) {
                continue;
            }
            // Coordinates are strings; a value that is not a number makes parseFloat throw. With
            // initScale 2, a node at (400, 300) becomes image pixel (200, 150).
            float[] line = {Float.parseFloat(a.x) / initScale, Float.parseFloat(a.y) / initScale,
                    Float.parseFloat(b.x) / initScale, Float.parseFloat(b.y) / initScale};
            // mapPoints writes the view coordinates back into line.
            matrix.mapPoints(line);
            canvas.drawLine(line[0], line[1], line[2], line[3], paint);
        }
    }
}
