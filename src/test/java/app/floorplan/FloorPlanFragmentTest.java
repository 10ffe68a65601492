/*
 * Robolectric tests for the floor plan screen, run after Screens.startStub against an SQL fixture
 * of two maps, five exhibitors and a small routing network. Each test opens TCActivity with intent
 * extras and waits for the map image. It then drives the screen with synthetic touches, clicks and
 * answered activity results, and checks marker containers, alert texts and the intents the screen
 * starts. The helpers place map points on screen the way MapMarker does: divide by the 2.5 scale,
 * then apply the image view's matrix.
 */
package app.floorplan;

import static android.os.Looper.getMainLooper;
import static com.melvovio.app.Screens.sql;
import static com.melvovio.app.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.Screens;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.views.imageviewtouch.ImageViewTouch;
import com.melvovio.app74037403.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import indoormap.GroupCountMarker;
import indoormap.RouteSegment;

@RunWith(RobolectricTestRunner.class)
public class FloorPlanFragmentTest {

    /**
     * Base URL of the map images, which the tests expect to load from a local server on port 8080.
     */
    private static final String IMG = "http://localhost:8080/images/floorplan_";
    /** Two maps (2 inside 1 at 1050,750), the map images 480 x 360 for 1200 x 900 units: scale 2.5. */
    private static final String DATA = "INSERT INTO map VALUES ('1','1','0','Ground floor','" + IMG + "ground.png','1200','900',NULL,NULL),"
            + "('2','1','1','First floor','" + IMG + "first.png','1200','900','1050','750');"
            + "INSERT INTO exhibitors VALUES ('e1','1','1','Acme','300','380'),('e2','1','1','Bean Bar','900','380'),"
            + "('e9','1','1','Nowhere','300','820'),('e4','1','2','Dynamo','300','380'),('e5','1','2','Espresso','900','380');"
            + "INSERT INTO indoor_routing_points VALUES ('p1','1','1',300,450),('p2','1','1',900,450),('p3','1','1',600,100),"
            + "('p6','1','1',1050,750),('p9','1','1',300,800),('q6','1','2',1050,750),('q1','1','2',300,450);"
            + "INSERT INTO indoor_routing_paths VALUES ('r1','1','p1','p2'),('r2','1','p1','p3'),('r3','1','p3','p2'),"
            + "('r4','1','p2','p6'),('r5','1','p6','q6'),('r6','1','q6','q1')";

    /**
     * Kept so that tests can pause and resume the activity they opened.
     */
    private ActivityController<TCActivity> controller;
    private TCActivity activity;

    @Before
    public void setUp() throws Exception {
        // Every test starts from this fixture; rows that a test adds go in after it.
        Screens.startStub();
        sql(DATA);
    }

    private void open(Intent intent) {
        // the window is laid out before the screen starts loading its map, as on a device
        controller = Robolectric.buildActivity(TCActivity.class, intent).create().visible().start().postCreate(null).resume();
        activity = controller.get();
        // A non-null drawable means the map image has loaded, which every later check needs.
        waitUntil(() -> plan().getDrawable() != null);
    }

    private void open(String... extras) {
        open(intent(extras));
    }

    /**
     * Extras come as key, value pairs, and an odd count throws. Every intent is for event 1 and
     * names the screen Navigator.CALLER_CLASS, the same value that RouteSegment and GroupMarker
     * pass when they open another map.
     */
    private static Intent intent(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TCActivity.class).putExtra("eventid", "1");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent.putExtra(Navigator.EXTRA_SCREEN, Navigator.CALLER_CLASS);
    }

    private ImageViewTouch plan() {
        return activity.findViewById(R.id.floorplan);
    }

    private View box(int id) {
        return activity.findViewById(id);
    }

    private ViewGroup group(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) box(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock by ms and runs what is posted within that span.
     */
    private static void later(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Where the view shows the map point x, y (map units). */
    private float[] onScreen(float x, float y) {
        // Map units to image pixels: 1200 units over a 480-pixel image gives 2.5, so (900, 380)
        // becomes (360, 152) before the matrix is applied.
        float[] point = {x / 2.5f, y / 2.5f};
        plan().getImageViewMatrix().mapPoints(point);
        return point;
    }

    /** Asserts that the shown marker's tip is at x, y. */
    private void markerAt(float... xy) {
        // Only the first marker is checked. Its tip is the view's bottom centre, where MapMarker
        // places a pin, allowing one pixel of difference.
        View v = group(R.id.markerscontainer).getChildAt(0);
        assertEquals(xy[0], v.getTranslationX() + v.getMeasuredWidth() / 2f, 1f);
        assertEquals(xy[1], v.getTranslationY() + v.getMeasuredHeight(), 1f);
    }

    private static void touch(View v, int action, long t, float... xy) {
        // xy holds one x, y pair per finger, and pointer ids follow their order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Down time equals event time; the trailing values are meta state, button state, x and y
        // precision, device, edge flags, source and flags.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A one-finger stroke from x0, y0 to x1, y1 (a tap when they are the same). */
    private void stroke(float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // Down to up takes 40 ms, so a stroke with no movement reads as a tap.
        touch(plan(), MotionEvent.ACTION_DOWN, t, x0, y0);
        touch(plan(), MotionEvent.ACTION_MOVE, t + 20, x1, y1);
        touch(plan(), MotionEvent.ACTION_UP, t + 40, x1, y1);
    }

    /** Two fingers spread from 176 to 316 pixels apart. */
    private void pinchOut() {
        float c = plan().getWidth() / 2f, y = plan().getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(plan(), MotionEvent.ACTION_DOWN, t, c - 88, y);
        // The shifted 1 puts pointer index 1 into the action, marking the second finger's arrival.
        touch(plan(), MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, c - 88, y, c + 88, y);
        for (int i = 1; i <= 14; i++) {
            // Each step moves both fingers 5 px outward; after 14 steps they sit at c ± 158, 316
            // px apart.
            touch(plan(), MotionEvent.ACTION_MOVE, t + 10 * i, c - 88 - 5 * i, y, c + 88 + 5 * i, y);
        }
        touch(plan(), MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 150, c - 158, y, c + 158, y);
        touch(plan(), MotionEvent.ACTION_UP, t + 160, c - 158, y);
    }

    private void pick(int viewId, String exhibitorId) {
        box(viewId).performClick();
        // The picker is started for a result; answering it with RESULT_OK and an id acts as a
        // choice made there.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("id", exhibitorId));
    }

    private static String message() {
        // The message of the latest dialog, whichever test step opened it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsTheEventsRootMapWithItsTitleAndBackground() {
        // Opened without a map id, the screen shows Ground floor at its base image, 480 pixels
        // wide.
        open();
        assertEquals("Ground floor", activity.getSupportActionBar().getTitle());
        assertEquals(480, plan().getDrawable().getIntrinsicWidth());
        assertEquals(0xFFECEFF1, ((ColorDrawable) plan().getBackground()).getColor());
    }

    @Test
    public void zoomPastALevelSwapsTheImageMarkersFollowAndAPauseReloadsTheLevel() {
        // Adds a second image level for map 1; after two pinches the screen should switch to its
        // 960-pixel image.
        sql("INSERT INTO mapv2 VALUES ('z','1','200','" + IMG + "ground_200.png')");
        open("exhibitorid", "e1");
        later(1100);
        pinchOut();
        pinchOut();
        waitUntil(() -> plan().getDrawable().getIntrinsicWidth() == 960);
        // e1's marker tip stays on e1's point under the matrix of the new image.
        markerAt(onScreen(300, 380));

        controller.pause();
        later(1100);
        // While the activity is paused, the image is released.
        assertEquals(null, plan().getDrawable());
        controller.resume();
        waitUntil(() -> plan().getDrawable() != null);
        // The zoomed level survives the pause: resuming loads the 960-pixel image again, not the
        // 480-pixel one.
        assertEquals(960, plan().getDrawable().getIntrinsicWidth());
    }

    @Test
    public void exhibitorOrSessionIsMarkedAndCentred() {
        open("exhibitorid", "e2");
        later(1100);
        // e2 lies at (900, 380), far to the right of the plan; its tip at the view's centre shows
        // the plan was panned to it.
        markerAt(plan().getWidth() / 2f, plan().getHeight() / 2f);

        // The session row is added here, after setUp, so only this part of the test sees it.
        sql("INSERT INTO sessions VALUES ('s1','1','Keynote','1','600','180')");
        open("sessionid", "s1");
        // The content description is the marker's name, set in MapMarker.createView.
        assertEquals("Keynote", group(R.id.markerscontainer).getChildAt(0).getContentDescription());
    }

    @Test
    public void groupsShowTheirExhibitorsAndACountAtTheInnerMap() {
        // Group g1 holds e2 on map 1 and e5 on map 2; g2 holds only e1, which must not show.
        sql("INSERT INTO groupitems VALUES ('i1','g1','e2','exhibitor'),('i2','g1','e5','exhibitor'),('i3','g2','e1','exhibitor')");
        open(intent("mapid", "1").putStringArrayListExtra("groupid", new ArrayList<>(Arrays.asList("g1"))));
        ViewGroup groups = group(R.id.groupcontainer);
        // The count badge follows the map's own group markers, so the wait checks its tag, which
        // MapMarker.show sets.
        waitUntil(() -> groups.getChildCount() > 1 && groups.getChildAt(1).getTag() instanceof GroupCountMarker);
        // the group's exhibitor on this map, then the count of those inside map 2, at its entrance
        assertEquals("Bean Bar", groups.getChildAt(0).getContentDescription());
        TextView count = (TextView) groups.getChildAt(1);
        // Of g1's exhibitors, only e5 lies on map 2.
        assertEquals("1", count.getText().toString());
        float[] inner = onScreen(1050, 750);
        // The badge's vertical centre, not its bottom, matches map 2's entrance at (1050, 750),
        // because pointFromBottom returns half the height.
        assertEquals(inner[1], count.getTranslationY() + count.getMeasuredHeight() / 2f, 1f);
    }

    @Test
    public void categoriesOpenTheSearchAndHideWithoutPositionedGroups() {
        // A categories group with no items keeps the search button hidden.
        sql("INSERT INTO groups VALUES ('g0','1','0','exhibitorcategories')");
        open();
        assertEquals(View.GONE, box(R.id.openSearch).getVisibility());

        // Once g1 has an exhibitor, the button appears and opens the category search for the
        // categories group g0.
        sql("INSERT INTO groupitems VALUES ('i1','g1','e2','exhibitor')");
        open();
        box(R.id.openSearch).performClick();
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Navigator.CATEGORY_SEARCH, search.getStringExtra(Navigator.EXTRA_SCREEN));
        assertEquals("g0", search.getStringExtra("typeid"));
        assertEquals("parentid", search.getStringExtra("type"));
        assertEquals(Navigator.CALLER_CLASS, search.getStringExtra("callerClazz"));
        // The search is limited to the shown map.
        assertEquals("1", search.getStringExtra("mapid"));
    }

    @Test
    public void moduleSelectionShowsTheChosenGroupsUntilClearFilter() {
        sql("INSERT INTO groupitems VALUES ('i1','g1','e2','exhibitor'),('i2','g2','e1','exhibitor')");
        open("moduletitle", "Exhibitors");
        // moduletitle replaces the map title in the action bar.
        assertEquals("Exhibitors", activity.getSupportActionBar().getTitle());
        // the category search writes the selection, and the screen comes back
        activity.getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).edit().putString("selecteditems", ",group:g1").commit();
        // Pausing and resuming make the screen read the selection again.
        controller.pause().resume();
        waitUntil(() -> plan().getDrawable() != null);
        assertEquals("Bean Bar", group(R.id.groupcontainer).getChildAt(0).getContentDescription());

        // Clearing empties the stored selection and the group markers; later(400) runs what the
        // click posts.
        box(R.id.clearFilter).performClick();
        waitUntil(() -> plan().getDrawable() != null);
        later(400);
        // selecteditems is set to "", not removed.
        assertEquals("", activity.getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).getString("selecteditems", null));
        assertEquals(0, group(R.id.groupcontainer).getChildCount());
    }

    @Test
    public void aTapSelectsTheNearestMarkerAndCentresItButADragDoesNot() {
        open();
        // The tap lands 8 px to the right of e2, so the nearest marker wins without an exact hit.
        float[] e2 = onScreen(900, 380);
        // tapped until the markers have been loaded
        waitUntil(() -> {
            if (group(R.id.markerscontainer).getChildCount() == 0) {
                // A tap before the markers have loaded selects nothing, so the tap repeats until a
                // marker shows.
                stroke(e2[0] + 8, e2[1], e2[0] + 8, e2[1]);
            }
            return group(R.id.markerscontainer).getChildCount() > 0;
        });
        later(1100);
        ViewGroup marker = (ViewGroup) group(R.id.markerscontainer).getChildAt(0);
        // Once selected, the marker shows its name label above its icon, so its first child is a
        // TextView.
        assertEquals("Bean Bar", ((TextView) marker.getChildAt(0)).getText().toString());
        markerAt(plan().getWidth() / 2f, plan().getHeight() / 2f);

        float[] e1 = onScreen(300, 380);
        // A 60 px drag ending on e1 pans instead of selecting, so Bean Bar stays chosen.
        stroke(e1[0] - 60, e1[1], e1[0], e1[1]);
        assertEquals("Bean Bar", group(R.id.markerscontainer).getChildAt(0).getContentDescription());
    }

    @Test
    public void navigateShowsOnlyWithRoutingPathsAndTogglesThePicker() {
        open();
        // Each click toggles the route picker.
        box(R.id.openNavigate).performClick();
        assertEquals(View.VISIBLE, box(R.id.routepicker).getVisibility());
        box(R.id.openNavigate).performClick();
        assertEquals(View.GONE, box(R.id.routepicker).getVisibility());

        // Without routing paths the navigate button is hidden.
        sql("DELETE FROM indoor_routing_paths");
        open();
        assertEquals(View.GONE, box(R.id.openNavigate).getVisibility());
    }

    @Test
    public void fromAndToOpenTheLocationPickerAndItsAnswerFillsTheEnd() {
        open();
        box(R.id.to).performClick();
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The to field asks for its location with request code 102.
        assertEquals(102, picker.requestCode);
        assertEquals(Navigator.LOCATION_PICKER, picker.intent.getStringExtra(Navigator.EXTRA_SCREEN));
        // The picker gets map 1's size in map units, 1200 × 900 from the fixture.
        assertEquals(1200, picker.intent.getIntExtra("mapwidth", 0));
        assertEquals(900, picker.intent.getIntExtra("mapheight", 0));
        assertEquals("1", picker.intent.getStringExtra("eventid"));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("id", "e4"));
        // e4 lies on map 2, yet its name still fills the end field.
        assertEquals("Dynamo", text(R.id.end));
        pick(R.id.from, "e1");
        assertEquals("Acme", text(R.id.start));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void routeAcrossTwoMapsTakesTheShortestPathAndItsArrowOpensTheOtherMap() {
        open();
        pick(R.id.from, "e1");
        // The start is on map 1 and the end on map 2, so the route must cross the p6–q6 path,
        // whose two points share coordinates and so have length 0.
        pick(R.id.to, "e4");
        box(R.id.navigate).performClick();
        assertEquals("Acme", group(R.id.routeacontainer).getChildAt(0).getContentDescription());
        // Because the end lies on another map, the second container holds the crossing arrow
        // instead of an end marker.
        View arrow = group(R.id.routebcontainer).getChildAt(0);
        assertEquals(RouteSegment.class, arrow.getTag().getClass());
        Bitmap drawn = Bitmap.createBitmap(plan().getWidth(), plan().getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw produce real pixels.
        box(R.id.pathdrawer).draw(new Canvas(drawn));
        float[] direct = onScreen(600, 450);
        float[] detour = onScreen(600, 100);
        // From p1 to p2 the direct path is 600 units; going through p3 at (600, 100), each leg is
        // hypot(300, 350) ≈ 461, about 922 in all. So only the direct path is drawn, orange at its
        // midpoint (600, 450).
        assertEquals(0xFFFF8F00, drawn.getPixel((int) direct[0], (int) direct[1]));
        assertNotEquals(0xFFFF8F00, drawn.getPixel((int) detour[0], (int) detour[1]));

        arrow.performClick();
        Intent other = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The arrow opens map 2 with the route's ends.
        assertEquals("2", other.getStringExtra("mapid"));
        open(other);
        assertEquals("First floor", activity.getSupportActionBar().getTitle());
        waitUntil(() -> group(R.id.routebcontainer).getChildCount() > 0);
        // On map 2 the containers swap: the end marker Dynamo is in the second, and the crossing
        // arrow is in the first.
        assertEquals("Dynamo", group(R.id.routebcontainer).getChildAt(0).getContentDescription());
        assertEquals(RouteSegment.class, group(R.id.routeacontainer).getChildAt(0).getTag().getClass());

        box(R.id.clearEnd).performClick();
        // Clearing the end removes the views of both route containers.
        assertEquals(0, group(R.id.routeacontainer).getChildCount() + group(R.id.routebcontainer).getChildCount());
    }

    @Test
    public void aMissingEndOrNoRouteShowsTheRouteCalculationAlert() {
        open();
        // With no end picked, navigating fails with the calculation alert.
        box(R.id.navigate).performClick();
        assertEquals("The route could not be calculated.", message());

        // handed in, the route is calculated once the image and the routing network are loaded
        open("startId", "e1", "endId", "e9");
        // The dialog from the first part is still counted, so the wait looks for a second one; e9
        // lies beside p9, which no path in the fixture touches.
        waitUntil(() -> ShadowAlertDialog.getShownDialogs().size() > 1);
        assertEquals("The route could not be calculated.", message());
    }

    @Test
    public void routeWithNeitherEndOnThisMapOffersTheStartsMap() {
        open();
        // Both ends lie on map 2, so the screen offers to open the start's map.
        pick(R.id.from, "e4");
        pick(R.id.to, "e5");
        box(R.id.navigate).performClick();
        assertEquals("The route starts on First floor. Go there?", message());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the button posts before the started intent is read.
        shadowOf(getMainLooper()).idle();
        Intent other = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("2", other.getStringExtra("mapid"));
        // The route's ends travel with the intent.
        assertEquals("e4", other.getStringExtra("startId"));
        assertEquals("e5", other.getStringExtra("endId"));
    }
}
