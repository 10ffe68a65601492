/*
 * Robolectric tests for the leaderboard screen, run against a stub server whose registrant list
 * each test can replace. Each test opens the leaderboard fragment through open(), which waits for
 * the loading view to go away. It then reads the podium of places 1 to 3 and the ranked list below
 * it, which starts at place 4. Paging is driven by dragToBottom and by direct onRefresh calls, and
 * LeaderboardStub.asked holds the requested offsets in order, with the first load recorded as -1,
 * so it shows which pages were fetched. Other tests cover the user's own row, empty and failed
 * loads, offline toasts, and the intents that taps and the info menu item start.
 */
package app.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.Screens;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app74037403.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.LeaderboardStub;
import stubs.StubServer;

/**
 * Robolectric runs the views, toasts and connectivity service in the JVM, and its shadows let the
 * tests read started intents, toasts and drawable strokes.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardFragmentTest {

    /**
     * The tests expect each one to begin with the seeded data, the normal route and an asked list
     * holding only the coming first load. The waits for two or three requests depend on that
     * starting point.
     */
    @Before
    public void setUp() throws Exception {
        Screens.startStub();
        LeaderboardStub.seed();
    }

    /** n registrants r1..rn, r1 first with 1000 points, 10 less each; every third has a picture. */
    private static void registrants(int n) {
        LeaderboardStub.registrants.clear();
        for (int i = 1; i <= n; i++) {
            // Points fall from 1000 for r1 to 1010 - 10n for rn, so r30 has 710 and each place
            // matches the number in the id. The test i % 3 == 1 gives r1, r4, r7 and so on a
            // picture, and every other registrant an empty picture name, which the tests expect to
            // show as initials.
            LeaderboardStub.add("r" + i, "First" + i, "Last" + i, 1010 - 10 * i, i % 3 == 1 ? "registrant-101.png" : "");
        }
    }

    private static TCActivity open() {
        // Opens the leaderboard with no arguments.
        TCActivity activity = Screens.open(LeaderboardFragment.class.getName(), new Bundle());
        // The loading view turning GONE is how the tests know the first page has been drawn, and
        // every assertion after open() depends on this wait.
        Screens.waitUntil(() -> activity.findViewById(R.id.view_loading).getVisibility() == View.GONE);
        return activity;
    }

    private static LeaderboardFragment fragment(TCActivity activity) {
        // Tests reach the fragment in the main container so they can call onRefresh and the
        // options-menu methods directly, without gestures or toolbar taps.
        return (LeaderboardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.rv_leader);
    }

    private static View row(Activity activity, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out.
        // Callers must first make sure the row is on screen, by waiting or scrolling, or this line
        // throws a NullPointerException.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The rank shown in the first list row once the list shows rank. */
    private static void waitForFirstRank(Activity activity, String rank) {
        // The holder is checked for null before it is read, because row 0 can be briefly absent
        // while the adapter is refilled after a page load. The wait ends only once the new rank is
        // bound.
        Screens.waitUntil(() -> list(activity).findViewHolderForAdapterPosition(0) != null
                && rank.equals(text(row(activity, 0), R.id.tv_rank)));
    }

    private static Intent nextStarted(Activity activity, String screen) {
        // Robolectric hands out started activities in order and removes each one it returns, so
        // consecutive calls after consecutive clicks return the matching intents. A click that
        // started nothing leaves this null.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Every navigation from this screen is expected to use request code 0 and to name the
        // target screen in an extra.
        assertEquals(0, started.requestCode);
        Intent next = started.intent;
        assertEquals(screen, next.getStringExtra(Navigator.EXTRA_SCREEN));
        return next;
    }

    private static SharedPreferences prefs() {
        // Tests edit the login flags in this private preferences file directly, for example
        // setting loggedin to false or loginmode to loginoptional after Screens.logIn.
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /** A user's drag near the end of the list, moving it up. */
    private static void dragToBottom(Activity activity) {
        RecyclerView list = list(activity);
        // With 22 rows on the first page this scrolls to position 18, which brings the last rows
        // on screen so the drag starts at the end of the list.
        list.scrollToPosition(list.getAdapter().getItemCount() - 4);
        // This wait has a condition that is already true and is used only to give the scroll a
        // chance to be laid out before the drag.
        Screens.waitUntil(() -> true);
        long t = SystemClock.uptimeMillis();
        // The gesture starts at mid-width, 20 pixels above the bottom edge of the list.
        float x = list.getWidth() / 2f, y = list.getHeight() - 20;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Eight moves of 40 pixels each, 10 ms apart, carry the finger 320 pixels upward in 80 ms.
        // That pulls the list past its end. The UP event at 100 ms ends at the same point.
        for (int i = 1; i <= 8; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y - 40 * i, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - 320, 0));
    }

    @Test
    public void showsPodiumAndRankedListFromTheTop() {
        // 30 registrants of the example event; Tom Becker and Jonas Berg tie at 95 in that order.
        // Maria Lopez's picture is sent as JSON null.
        LeaderboardStub.registrants.get(0).put("Image", null);
        TCActivity activity = open();
        // Only the first load has happened.
        assertEquals(Arrays.asList(-1), LeaderboardStub.asked);
        // The podium container uses numbered ids: 1 for first place, 2 for second, 3 for third.
        View root = activity.findViewById(R.id.rl_top_leader);
        assertEquals("Aiko Tanaka", text(root, R.id.tv_name1));
        assertEquals("140pt", text(root, R.id.tv_point1));
        assertEquals("Maria Lopez", text(root, R.id.tv_name2));
        // With its picture sent as null, place 2 is expected to show initials made from the first
        // and last name, with the image view hidden.
        assertEquals("ML", text(root, R.id.tv_profile_initial2));
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_profile_initial2).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.iv_profile_picture2).getVisibility());
        assertEquals("Tom Becker", text(root, R.id.tv_name3));
        assertEquals("95pt", text(root, R.id.tv_point3));
        assertEquals(View.GONE, root.findViewById(R.id.iv_profile_picture3).getVisibility());
        assertEquals("TB", text(root, R.id.tv_profile_initial3));
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_profile_initial3).getVisibility());
        // The place 1 picture loads asynchronously, so the test waits for a drawable before
        // checking the frame strokes.
        Screens.waitUntil(() -> ((ImageView) root.findViewById(R.id.iv_profile_picture1)).getDrawable() != null);
        assertEquals(4, shadowOf((GradientDrawable) root.findViewById(R.id.view_profile_pic1).getBackground()).getStrokeWidth());
        assertEquals(2, shadowOf((GradientDrawable) root.findViewById(R.id.view_profile_pic2).getBackground()).getStrokeWidth());

        // A page of 25: places 4 to 25 in the list.
        assertEquals(22, list(activity).getAdapter().getItemCount());
        // The 22 rows are a page of 25 minus the three on the podium. With more than three entries
        // the list container is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_leader_board).getVisibility());
        View first = row(activity, 0);
        // The tie at 95 is broken by order: the second tied entry takes place 4 and shows rank 4,
        // not a shared rank.
        assertEquals("4", text(first, R.id.tv_rank));
        assertEquals("Jonas Berg", text(first, R.id.tv_name));
        assertEquals("95", text(first, R.id.tv_points));
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_profile_picture).getVisibility());
        View second = row(activity, 1);
        // Place 5 has no picture, so its row shows initials and hides the image view.
        assertEquals("PN", text(second, R.id.tv_profile_initial));
        assertEquals(View.GONE, second.findViewById(R.id.iv_profile_picture).getVisibility());
    }

    @Test
    public void pictureTheTextNullIsNoPictureInTheList() {
        registrants(5);
        // Index 3 is r4, the only one of the five besides r1 that would have a picture (4 % 3 ==
        // 1), so setting it to null tests the JSON-null case alone. r4 is place 4 and therefore
        // list row 0.
        LeaderboardStub.registrants.get(3).put("Image", null);
        TCActivity activity = open();
        View row = row(activity, 0);
        assertEquals("FL", text(row, R.id.tv_profile_initial));
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_profile_initial).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.iv_profile_picture).getVisibility());
    }

    @Test
    public void ownRowBelowRankFourIsHighlightedAndScrolledTo() {
        // With 30 registrants r10 is place 10, which sits at list position 10 - 4 = 6 because
        // places 1 to 3 are on the podium.
        registrants(30);
        Screens.logIn("r10", "First10", "Last10", "loginenabled");
        TCActivity activity = open();
        LinearLayoutManager layout = (LinearLayoutManager) list(activity).getLayoutManager();
        // Own row at list position 6: the list starts one row above it.
        assertEquals(5, layout.findFirstVisibleItemPosition());
        // Only the own row gets the highlight colour, and its neighbour keeps a white background
        // (0xFFFFFFFF).
        int highlight = activity.getResources().getColor(R.color.premiumCellBgColor);
        assertEquals(highlight, ((ColorDrawable) row(activity, 6).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) row(activity, 5).getBackground()).getColor());

        // Own row at list position 3 (place 7, rank 4): highlighted, no scroll.
        Screens.logIn("r7", "First7", "Last7", "loginenabled");
        activity = open();
        // No scroll is expected when the own row is already within the first screenful.
        assertEquals(0, ((LinearLayoutManager) list(activity).getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals(highlight, ((ColorDrawable) row(activity, 3).getBackground()).getColor());
    }

    @Test
    public void threeOrFewerShowPodiumAndInstruction() {
        // Both registrants fit on the podium, so the list is hidden and the empty view carries the
        // instruction text.
        registrants(2);
        TCActivity activity = open();
        assertEquals("First1 Last1", text(activity.findViewById(R.id.rl_top_leader), R.id.tv_name1));
        assertEquals("First2 Last2", text(activity.findViewById(R.id.rl_top_leader), R.id.tv_name2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.view_leader_board).getVisibility());
        assertEquals(activity.getString(R.string.leaderboard_label_instruction_text), text(activity.findViewById(R.id.view_empty), R.id.tv_message));
    }

    @Test
    public void noEntriesShowTheEmptyState() {
        // An empty registrant list still fills the podium with blanks: an empty name, and a zero
        // score formatted with a space ("0 pt"), unlike the scored format ("140pt").
        LeaderboardStub.registrants.clear();
        TCActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.view_leader_board).getVisibility());
        assertEquals("0 pt", text(activity.findViewById(R.id.rl_top_leader), R.id.tv_point1));
        assertEquals("", text(activity.findViewById(R.id.rl_top_leader), R.id.tv_name1));
    }

    @Test
    public void dragToBottomLoadsFromTheLastRow() {
        // Sixty registrants give more than two pages of 25, so a drag from the end requests offset
        // 25.
        registrants(60);
        TCActivity activity = open();
        dragToBottom(activity);
        // The new page holds places 26 to 50. Places 26 to 28 go on the podium, so the list starts
        // at rank 29 and replaces the first page rather than extending it.
        waitForFirstRank(activity, "29");
        assertEquals(Arrays.asList(-1, 25), LeaderboardStub.asked);
        // Place 3 is now r28, and 28 % 3 == 1 gives it a picture, so its initials view is hidden.
        assertEquals("First26 Last26", text(activity.findViewById(R.id.rl_top_leader), R.id.tv_name1));
        // Place 3 had initials and now has a picture.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_profile_initial3).getVisibility());
    }

    @Test
    public void loadMoreOfTheLastFewRowsAddsThemBelowTheList() {
        // With 28 registrants the request at offset 25 returns only places 26 to 28, fewer than a
        // page. The test expects these appended to the 22 rows (22 + 3 = 25), with the podium
        // keeping place 1.
        registrants(28);
        TCActivity activity = open();
        dragToBottom(activity);
        Screens.waitUntil(() -> list(activity).getAdapter().getItemCount() == 25);
        assertEquals(Arrays.asList(-1, 25), LeaderboardStub.asked);
        assertEquals("First1 Last1", text(activity.findViewById(R.id.rl_top_leader), R.id.tv_name1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_leader_board).getVisibility());
        // Scrolling to the last position lays out row 24 so it can be read. It holds place 28 (24
        // + 4).
        list(activity).scrollToPosition(24);
        Screens.waitUntil(() -> list(activity).findViewHolderForAdapterPosition(24) != null);
        assertEquals("28", text(row(activity, 24), R.id.tv_rank));
    }

    @Test
    public void refreshLoadsThePageAboveTheFirstRowNeverBelowZero() {
        // Refresh asks for the page above the first list row. After the drag the first row is rank
        // 29, and 29 - 25 gives offset 4, which is places 5 to 29.
        registrants(60);
        TCActivity activity = open();
        dragToBottom(activity);
        waitForFirstRank(activity, "29");
        fragment(activity).onRefresh();
        // Places 5 to 29, kept at the bottom end, which joins onto what was shown.
        Screens.waitUntil(() -> "First5 Last5".equals(text(activity.findViewById(R.id.rl_top_leader), R.id.tv_name1)));
        assertTrue(((LinearLayoutManager) list(activity).getLayoutManager()).getStackFromEnd());
        // The second refresh starts from rank 8, since places 5 to 7 are on the podium. 8 - 25 is
        // negative, so the request is clamped to offset 0 and the list again starts at rank 4.
        fragment(activity).onRefresh();
        waitForFirstRank(activity, "4");
        assertEquals(Arrays.asList(-1, 25, 4, 0), LeaderboardStub.asked);
    }

    @Test
    public void emptyOrFailedLoadKeepsWhatIsShown() {
        // The first load shows the seeded data. Clearing the registrants makes the next refresh
        // return no entries.
        TCActivity activity = open();
        LeaderboardStub.registrants.clear();
        fragment(activity).onRefresh();
        // Waiting for both the second request and the spinner to stop makes sure the empty
        // response has been handled before the failure is set up.
        Screens.waitUntil(() -> LeaderboardStub.asked.size() == 2 && !((SwipeRefreshLayout) activity.findViewById(R.id.view_swipe_refresh)).isRefreshing());
        // Replacing the route makes the next request fail with HTTP 500.
        StubServer.route("leaderboard/event/1", params -> {
            throw new StubServer.Refused(500, "unavailable");
        });
        try {
            fragment(activity).onRefresh();
            Screens.waitUntil(() -> !((SwipeRefreshLayout) activity.findViewById(R.id.view_swipe_refresh)).isRefreshing());
        } finally {
            // install() restores the normal route in finally, so a failed wait cannot leave the
            // refusing route in place.
            LeaderboardStub.install();
        }
        // Neither the empty response nor the failed one may clear the podium, the list or its
        // visibility.
        assertEquals("Aiko Tanaka", text(activity.findViewById(R.id.rl_top_leader), R.id.tv_name1));
        assertEquals("4", text(row(activity, 0), R.id.tv_rank));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_leader_board).getVisibility());
    }

    @Test
    public void secondRequestWhileOneRunsIsDropped() {
        TCActivity activity = open();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.view_swipe_refresh);
        // The first refresh is in flight. Setting the spinner by hand stands in for the pull
        // gesture that would come with the second call.
        fragment(activity).onRefresh();
        swipe.setRefreshing(true);
        // A refresh while one is running is expected to stop the spinner and send nothing.
        fragment(activity).onRefresh();
        assertFalse(swipe.isRefreshing());
        Screens.waitUntil(() -> LeaderboardStub.asked.size() == 2);
        // The pause and the extra wait give any further request time to reach the stub before
        // asked is checked. Only the first refresh, at offset 0, may appear.
        SystemClock.sleep(300);
        Screens.waitUntil(() -> true);
        assertEquals(Arrays.asList(-1, 0), LeaderboardStub.asked);
    }

    @Test
    public void offlineShowsOneToastPerScreen() {
        TCActivity activity = open();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the device look offline. The requests still reach the
        // stub here, and the test counts them to know that each refresh finished.
        shadowOf(cm).setActiveNetworkInfo(null);
        fragment(activity).onRefresh();
        Screens.waitUntil(() -> LeaderboardStub.asked.size() == 2);
        fragment(activity).onRefresh();
        Screens.waitUntil(() -> LeaderboardStub.asked.size() == 3);
        // Two offline refreshes on the same screen produce a single connection toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.general_alert_message_please_check_your_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void podiumAndListRowsOpenTheAttendee() {
        // Logged in with the loginenabled mode, taps may open attendee details.
        Screens.logIn("r1", "First1", "Last1", "loginenabled");
        TCActivity activity = open();
        // A tap on the podium picture, on the podium initials or on a list row each opens the
        // detail screen with that entry's id. In the seeded data, ids 103, 102 and 104 belong to
        // places 1, 3 and 4.
        activity.findViewById(R.id.iv_profile_picture1).performClick();
        assertEquals("103", nextStarted(activity, Navigator.REQUEST_DETAIL).getStringExtra("id"));
        activity.findViewById(R.id.tv_profile_initial3).performClick();
        assertEquals("102", nextStarted(activity, Navigator.REQUEST_DETAIL).getStringExtra("id"));
        row(activity, 0).performClick();
        Intent next = nextStarted(activity, Navigator.REQUEST_DETAIL);
        assertEquals("104", next.getStringExtra("id"));
        assertEquals("Details", next.getStringExtra(Navigator.EXTRA_TITLE));
    }

    @Test
    public void loggedOutUserOpensAttendeesOnlyWithoutLoginEnabled() {
        Screens.logIn("r1", "First1", "Last1", "loginenabled");
        // Turning loggedin off after logIn leaves loginenabled mode with no logged-in user, and
        // the tap is expected to start nothing.
        prefs().edit().putBoolean("loggedin", false).commit();
        TCActivity activity = open();
        row(activity, 0).performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // In loginoptional mode the same tap opens the detail screen without a login. The activity
        // is not reopened, so the mode is read at the time of the tap.
        prefs().edit().putString("loginmode", "loginoptional").commit();
        row(activity, 0).performClick();
        assertEquals("104", nextStarted(activity, Navigator.REQUEST_DETAIL).getStringExtra("id"));
    }

    @Test
    public void infoItemOpensTheInfoScreen() {
        TCActivity activity = open();
        // RoboMenu stands in for the toolbar menu so onCreateOptionsMenu can be called directly.
        // The info item has id 77.
        RoboMenu menu = new RoboMenu(activity);
        fragment(activity).onCreateOptionsMenu(menu, activity.getMenuInflater());
        assertEquals("Info", menu.findItem(77).getTitle().toString());
        fragment(activity).onOptionsItemSelected(menu.findItem(77));
        assertEquals("Info", nextStarted(activity, Navigator.SCREEN_INFO).getStringExtra(Navigator.EXTRA_TITLE));
    }
}
