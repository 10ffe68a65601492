package indoormap;

import android.content.Context;
import android.os.Handler;

import com.melvovio.app.utils.DbRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import database.Database;

/**
 * Shortest routes over an event's routing network: the points of indoor_routing_points and the
 * walkable paths of indoor_routing_paths between them, in both directions. A path may join points
 * of two maps (stairs, lifts), so a route can run across maps. A path is as long as the straight
 * line between its points; the maps of one event share their coordinates.
 */
public class Router {

    /** Told, on the main thread, when the network has been loaded. */
    public interface RouterListener {
        void onMapReady();
    }

    /** A point of a route: a routing point (or an exhibitor) on a map, in map units. */
    public static class RouteNode {
        public final String id;
        public final String mapId;
        public final String x;
        public final String y;

        public RouteNode(String id, String mapId, String x, String y) {
            this.id = id;
            this.mapId = mapId;
            this.x = x;
            this.y = y;
        }
    }

    private final String eventId;
    private final Map<String, RouteNode> points = new HashMap<>();
    /**
     * Point id to the ids of its neighbours. Every path is entered in both directions.
     */
    private final Map<String, List<String>> paths = new HashMap<>();
    private boolean ready;
    /**
     * Kept across calls; set it before calculateRoute.
     */
    private RouteNode start;

    /** A router for the map mapId; its network is the whole event's, since routes cross maps. */
    public Router(String mapId, String eventId) {
        this.eventId = String.valueOf(eventId);
    }

    /** Loads the event's network off the main thread, then tells listener. */
    public void start(Context context, final RouterListener listener) {
        // Posting through a main-looper Handler sets ready and calls onMapReady on the main
        // thread.
        final Handler main = new Handler(context.getMainLooper());
        new Thread(() -> {
            // The maps are filled on the worker thread. ready turns true only after that, so while
            // isReady is false they may still be filling.
            load();
            main.post(() -> {
                ready = true;
                listener.onMapReady();
            });
        }).start();
    }

    private void load() {
        for (DbRow row : Database.rawQuery("SELECT * FROM indoor_routing_points WHERE eventid == ?", eventId)) {
            points.put(row.getString("id"), new RouteNode(row.getString("id"), row.getString("mapid"), row.getString("x"), row.getString("y")));
        }
        for (DbRow row : Database.rawQuery("SELECT * FROM indoor_routing_paths WHERE eventid == ?", eventId)) {
            // Added both ways so a path can be walked in either direction. A repeated row only
            // adds a repeated neighbour.
            link(row.getString("startpointid"), row.getString("endpointid"));
            link(row.getString("endpointid"), row.getString("startpointid"));
        }
    }

    private void link(String from, String to) {
        if (!paths.containsKey(from)) {
            paths.put(from, new ArrayList<>());
        }
        paths.get(from).add(to);
    }

    public boolean isReady() {
        return ready;
    }

    public void setStart(RouteNode node) {
        start = node;
    }

    /**
     * The shortest route from the start to end, both included, as a list that may be changed;
     * null when either is not a point of the network or no route joins them.
     */
    public List<RouteNode> calculateRoute(RouteNode end) {
        // Only ids present in points can be routed; any other start or end gives null.
        if (start == null || end == null || !points.containsKey(start.id) || !points.containsKey(end.id)) {
            return null;
        }
        Map<String, Double> distance = new HashMap<>();
        Map<String, String> previous = new HashMap<>();
        Set<String> done = new HashSet<>();
        // Entries are {id, distance}, cheapest first. An id may be queued several times, and stale
        // copies are skipped through done.
        PriorityQueue<Object[]> queue = new PriorityQueue<>((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
        distance.put(start.id, 0.0);
        queue.add(new Object[]{start.id, 0.0});
        while (!queue.isEmpty()) {
            String id = (String) queue.poll()[0];
            // With non-negative lengths, the first time an id is polled its distance is final.
            if (!done.add(id)) {
                continue;
            }
            // Stops once end is settled; nodes farther away are never expanded.
            if (id.equals(end.id)) {
                break;
            }
            List<String> next = paths.containsKey(id) ? paths.get(id) : Collections.<String>emptyList();
            for (String other : next) {
                // Neighbours missing from points are skipped, and so are settled ones.
                if (!points.containsKey(other) || done.contains(other)) {
                    continue;
                }
                // Straight-line length. Points of two maps at the same coordinates, e.g. p6 and q6
                // at 1050, 750, are joined at cost 0.
                double d = distance.get(id) + length(points.get(id), points.get(other));
                if (!distance.containsKey(other) || d < distance.get(other)) {
                    distance.put(other, d);
                    previous.put(other, id);
                    queue.add(new Object[]{other, d});
                }
            }
        }
        // end was never reached from start.
        if (!done.contains(end.id)) {
            return null;
        }
        ArrayList<RouteNode> route = new ArrayList<>();
        // Walks previous back from end to start, which has no previous. Inserting at the front
        // makes the list run from start to end. When start equals end, the route is one node.
        for (String id = end.id; id != null; id = previous.get(id)) {
            route.add(0, points.get(id));
        }
        return route;
    }

    private static double length(RouteNode a, RouteNode b) {
        // Unreadable coordinates count as 0 through parse.
        return Math.hypot(MapMarker.parse(a.x) - MapMarker.parse(b.x), MapMarker.parse(a.y) - MapMarker.parse(b.y));
    }
}
