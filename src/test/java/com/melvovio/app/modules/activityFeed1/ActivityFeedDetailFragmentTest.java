/*
 * Robolectric tests for the post detail screen, opened in TCActivity with the extras the feed
 * passes, against the stub server seeded by PostStub before each test. The helpers wait for the
 * post and its comments, bind comment rows by scrolling, take the next started intent, click spans
 * in the post text and drop the network. The tests cover how a post renders, paging and refresh,
 * likes, comments, sharing, text links, social posts, settings and reports, plus the result a back
 * press hands to the feed.
 */
package com.melvovio.app.modules.activityFeed1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.Screens;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app74037403.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.PostStub;

/**
 * The fixed 360 by 740 dp screen keeps the layout the same on every run, including the drag
 * distances used in the paging test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class ActivityFeedDetailFragmentTest {

    private TCActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test starts from PostStub's seed data; a test that needs more data adds it before
        // opening the screen.
        Screens.startStub();
        PostStub.seed();
    }

    /** The detail of postId as the feed opens it, once its post and comments show. */
    private void open(String postId, int comments) {
        Bundle args = new Bundle();
        args.putString("KEY_EXTRA_DATA", postId);
        args.putBoolean("shareEnabled", true);
        activity = Screens.open(Navigator.POST_DETAIL, args);
        // Ready once the data view is visible and the comment adapter holds exactly the expected
        // count; with comments 0 the adapter is not checked at all.
        Screens.waitUntil(() -> view(R.id.view_data).getVisibility() == View.VISIBLE && (comments == 0
                || list().getAdapter() != null && list().getAdapter().getItemCount() == comments));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.rv_comments);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null until the row is bound, so the list
        // scrolls there first and the looper runs until the holder exists.
        list().scrollToPosition(position);
        Screens.waitUntil(() -> list().findViewHolderForAdapterPosition(position) != null);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private Intent started() {
        // Each call takes one started intent off the queue; null means nothing new was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void tap(String part) {
        TextView post = (TextView) view(R.id.tv_post_text);
        // part must occur in the text with a ClickableSpan over its first character; the first
        // such span is clicked, with the post view as widget.
        int at = post.getText().toString().indexOf(part);
        ((Spanned) post.getText()).getSpans(at, at + 1, ClickableSpan.class)[0].onClick(post);
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the screen's connectivity check sees no connection and
        // shows the no-connection toast.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void showsPostWithItsComments() {
        open("102", 1);
        assertEquals(View.GONE, view(R.id.pb_loading).getVisibility());
        assertEquals("Grace Hopper", text(R.id.tv_name));
        assertEquals(View.VISIBLE, view(R.id.iv_profile_picture).getVisibility());
        assertEquals("Ready for my talk on compilers. See you there @Ada_Lovelace! #TechConf", text(R.id.tv_post_text));
        assertEquals(View.VISIBLE, view(R.id.iv_post_image).getVisibility());
        assertEquals("Hall A, Main stage", text(R.id.tv_location));
        assertEquals("20 minutes ago", text(R.id.tv_post_time));
        assertEquals("1", text(R.id.tv_like));
        assertEquals("1", text(R.id.tv_reply));
        assertEquals("Ada Lovelace", text(R.id.tv_like_detail));
        assertEquals(View.GONE, view(R.id.view_on_social).getVisibility());
        View comment = row(0);
        assertEquals("Edsger Dijkstra", ((TextView) comment.findViewById(R.id.tv_comment_user_name)).getText().toString());
        // The comment has no profile picture, so initials from first and last name show instead.
        assertEquals("ED", ((TextView) comment.findViewById(R.id.tv_comment_user_initial)).getText().toString());
        assertEquals(View.GONE, comment.findViewById(R.id.iv_comment_user_profile_picture).getVisibility());
        assertEquals("Front row seat taken :)", ((TextView) comment.findViewById(R.id.tv_comment)).getText().toString());
        assertEquals("15 minutes ago", ((TextView) comment.findViewById(R.id.tv_comment_time)).getText().toString());
    }

    @Test
    public void withoutPostIdTheScreenCloses() {
        // Without KEY_EXTRA_DATA the activity is already finishing when setup returns, so there is
        // nothing to wait for.
        activity = Screens.open(Navigator.POST_DETAIL, new Bundle());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void postThatCannotBeHadKeepsLoading() throws Exception {
        activity = Screens.open(Navigator.POST_DETAIL, bundle("KEY_EXTRA_DATA", "999"));
        // The sleep gives the failed load of unknown post 999 time to end. The always-true
        // condition then only idles the main looper once, so anything the load posted is applied.
        Thread.sleep(1000);
        Screens.waitUntil(() -> true);
        assertEquals(View.VISIBLE, view(R.id.pb_loading).getVisibility());
        assertEquals(View.GONE, view(R.id.view_data).getVisibility());
    }

    @Test
    public void dragToTheEndLoadsNextCommentsAndRefreshStartsOver() {
        for (int i = 1; i <= 26; i++) {
            // MinutesAgo of 60 - i makes Comment 1 the oldest at 59 minutes and Comment 26 the
            // newest at 34; the assertions expect the oldest first.
            PostStub.addComment("PostId=n" + i, "ParentId=108", "RegistrantId=1", "PostText=Comment " + i, "MinutesAgo=" + (60 - i));
        }
        // The first page holds 20 of the 26 comments.
        open("108", 20);
        RecyclerView list = list();
        long t = SystemClock.uptimeMillis();
        // An upward drag: down at y 250, moves from 230 in steps of 40 down to -2970 at times
        // t+277 to t+597, then up at -3000 at t+700. This flings the list past its end, so the
        // next page loads.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 250, 0));
        for (int y = 230; y >= -3000; y -= 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - y / 10, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 50, -3000, 0));
        // The second page brings the remaining 6.
        Screens.waitUntil(() -> list.getAdapter().getItemCount() == 26);
        assertEquals("Comment 26", ((TextView) row(25).findViewById(R.id.tv_comment)).getText().toString());
        assertEquals("Comment 1", ((TextView) row(0).findViewById(R.id.tv_comment)).getText().toString());

        PostStub.addComment("PostId=n27", "ParentId=108", "RegistrantId=2", "PostText=Comment 27");
        ((ActivityFeedDetailFragment) activity.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        // A refresh starts over with only the first page of 20, and the reply count from the
        // platform now counts the added comment: 27.
        Screens.waitUntil(() -> list.getAdapter().getItemCount() == 20 && text(R.id.tv_reply).equals("27"));
        assertEquals("Comment 1", ((TextView) row(0).findViewById(R.id.tv_comment)).getText().toString());
    }

    @Test
    public void likeUpdatesSummaryOpensLikersAndIsReturnedOnBack() {
        // Login mode loginenabled with a signed-in user lets the like go through.
        Screens.logIn("4", "Edsger", "Dijkstra", "loginenabled");
        PostStub.posts.get(0).remove("SourceType"); // post 101, a native post without a source type
        open("101", 3);
        assertTrue(view(R.id.view_reply).isEnabled());
        view(R.id.view_like).performClick();
        // The count goes from the seeded 3 to 4 once the stub accepts the like.
        Screens.waitUntil(() -> text(R.id.tv_like).equals("4"));
        // The signed-in user comes first in the summary, then the number of other likers.
        assertEquals("Edsger Dijkstra and 3 others", text(R.id.tv_like_detail));
        // Full opacity marks the post as liked by this user.
        assertEquals(1.0f, view(R.id.iv_like).getAlpha(), 0);
        assertTrue(PostStub.likes.get("101").contains("4"));

        // The like summary opens the likers list for this post, with type 1.
        view(R.id.tv_like_detail).performClick();
        Intent likedBy = started();
        assertEquals(Navigator.LIKED_BY, likedBy.getStringExtra(Navigator.EXTRA_SCREEN));
        assertEquals(1, likedBy.getIntExtra("type", 0));
        assertEquals("101", likedBy.getStringExtra("KEY_EXTRA_DATA"));

        // The back press returns the new like count and the liked flag; the last test in this
        // class feeds such a result into the feed.
        activity.onBackPressed();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("KEY_UPDATE_POST", result.getStringExtra("type"));
        assertEquals("4", result.getStringExtra("KEY_LIKE_COUNT"));
        assertEquals("1", result.getStringExtra("KEY_POST_LIKED_BY_USER"));
    }

    @Test
    public void likeAsksGuestsToLogInAndNeedsConnection() {
        open("101", 3);
        // No user is signed in, so the like only shows the login dialog.
        view(R.id.view_like).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Screens.logIn("4", "Edsger", "Dijkstra", "");
        offline();
        // Signed in but offline, the like is refused with a toast.
        view(R.id.view_like).performClick();
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        // Post 101 keeps its three seeded likes, so neither attempt reached the stub.
        assertEquals(3, PostStub.likes.get("101").size());
    }

    @Test
    public void commentEditorResultAddsTheComment() {
        Screens.logIn("4", "Edsger", "Dijkstra", "");
        open("101", 3);
        // Replying opens the comment screen with KEY_SCREEN_TYPE 1 for this post.
        view(R.id.view_reply).performClick();
        Intent editor = started();
        assertEquals(Navigator.COMMENT_LIST, editor.getStringExtra(Navigator.EXTRA_SCREEN));
        assertEquals(1, editor.getIntExtra("KEY_SCREEN_TYPE", 0));
        assertEquals("101", editor.getStringExtra("KEY_EXTRA_DATA"));

        // Simulates the editor's result: a success type plus the new comment as JSON.
        Intent data = new Intent().putExtra("type", "KEY_COMMENT_SUCCESS").putExtra("KEY_EXTRA_DATA",
                "{\"PostId\":\"c9\",\"FirstName\":\"Edsger\",\"name\":\"Dijkstra\",\"PostText\":\"See you there\"}");
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, data);
        // The reply count rises from 3 to 4, and the comment is appended as the fourth row without
        // a reload.
        assertEquals("4", text(R.id.tv_reply));
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Edsger Dijkstra", ((TextView) row(3).findViewById(R.id.tv_comment_user_name)).getText().toString());
        activity.onBackPressed();
        // The raised count is returned to the caller.
        assertEquals("4", shadowOf(activity).getResultIntent().getStringExtra("KEY_COMMENT_COUNT"));
    }

    @Test
    public void shareSendsThePostLinkForUsersOnly() {
        open("101", 3);
        // As a guest, the share button shows the login dialog and starts nothing.
        view(R.id.ll_share).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(null, started());

        Screens.logIn("4", "Edsger", "Dijkstra", "");
        // Once signed in, the share is triggered through the options menu item with id 77.
        activity.getSupportFragmentManager().getFragments().get(0).onOptionsItemSelected(new RoboMenuItem(77));
        Screens.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // What starts is a chooser wrapping an ACTION_SEND whose text ends with the post's share
        // link.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://localhost:8080/activityfeed2/event/1/post/101"));
    }

    @Test
    public void textTapsOpenHashtagFeedMentionsLinksAndProfiles() {
        open("102", 1);
        // A hashtag opens the feed screen filtered to that tag, which is passed without its #.
        tap("#TechConf");
        Intent hashtag = started();
        assertEquals(ActivityFeedFragment.class.getCanonicalName(), hashtag.getStringExtra(Navigator.EXTRA_SCREEN));
        assertEquals("KEY_SOURCE_HASHTAG", hashtag.getStringExtra("type"));
        assertEquals("TechConf", hashtag.getStringExtra("KEY_EXTRA_DATA"));
        tap("@Ada_Lovelace");
        // A mention opens the mentioned registrant, id 1.
        assertEquals("1", started().getStringExtra("id"));
        // The author's name opens the author's attendee profile, id 2.
        view(R.id.tv_name).performClick();
        Intent profile = started();
        assertEquals(Navigator.ATTENDEE_PROFILE, profile.getStringExtra(Navigator.EXTRA_SCREEN));
        assertEquals("2", profile.getStringExtra("id"));

        // With login mode set to loginenabled and no user signed in, a mention tap starts nothing.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("loginmode", "loginenabled").commit();
        tap("@Ada_Lovelace");
        assertEquals(null, started());
    }

    @Test
    public void linksOpenTheBrowserWhenOnline() {
        PostStub.addPost("PostId=300", "SourceType=attendee", "RegistrantId=1",
                "PostText=Notes at https://example.org/notes and www.example.org/more");
        open("300", 0);
        tap("https://example.org/notes");
        // A link with a scheme opens as written.
        assertEquals("https://example.org/notes", started().getDataString());
        tap("www.example.org/more");
        assertEquals("http://www.example.org/more", started().getDataString());
        offline();
        // Offline, a link tap starts nothing and shows the no-connection toast.
        tap("https://example.org/notes");
        assertEquals(null, started());
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void socialPostsOpenOnTheirNetworkAndCannotBeLikedOrCommented() {
        open("104", 4);
        assertEquals(View.VISIBLE, view(R.id.view_on_social).getVisibility());
        assertEquals("View on Twitter", text(R.id.tv_social));
        // On a social post, like and reply are disabled.
        assertFalse(view(R.id.view_like).isEnabled());
        assertFalse(view(R.id.view_reply).isEnabled());
        // The social button opens the post on its own network.
        view(R.id.view_on_social).performClick();
        assertEquals("https://twitter.com/techfan/status/104", started().getDataString());
        tap("#TechConf");
        // On a social post, a hashtag opens the network's hashtag page instead of the in-app
        // hashtag feed.
        assertEquals("https://twitter.com/hashtag/TechConf", started().getDataString());
    }

    @Test
    public void settingsHideLikesAndComments() {
        // A settings row for event 1 turns off both likes and comments.
        Screens.sql("INSERT INTO activityfeedsettings (eventid, disable_likes, disable_comments) VALUES ('1', '1', '1')");
        open("101", 3);
        // Both actions are hidden, not merely disabled.
        assertEquals(View.GONE, view(R.id.view_like).getVisibility());
        assertEquals(View.GONE, view(R.id.view_reply).getVisibility());
    }

    @Test
    public void reportIconsSendPostAndCommentReports() {
        open("101", 3);
        view(R.id.iv_report_abuse_post).performClick();
        // Confirming the dialog sends the report, which the stub appends to PostStub.reports.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitUntil(() -> PostStub.reports.size() == 1);
        // Row 1 is the second comment; its report icon reports comment c2.
        row(1).findViewById(R.id.image_view_show_report_dialog_comments).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitUntil(() -> PostStub.reports.size() == 2);
        assertEquals("101", PostStub.reports.get(0).get("id"));
        assertEquals("c2", PostStub.reports.get(1).get("id"));
    }

    @Test
    public void feedAppliesTheCountsThisScreenReturns() throws Exception {
        // A full round trip: the feed opens the detail for a result, the detail's back-press
        // result goes back to the feed, and the feed row shows the new like count.
        Screens.loadExampleContent();
        Screens.logIn("4", "Edsger", "Dijkstra", "");
        TCActivity feed = Screens.open(ActivityFeedFragment.class.getName(), new Bundle());
        Screens.waitUntil(() -> feedRow(feed) != null);
        feedRow(feed).findViewById(R.id.tv_post_text).performClick();
        // The intent the feed started for a result builds the real detail activity, so the detail
        // gets the feed's own extras.
        Intent detail = shadowOf(feed).getNextStartedActivityForResult().intent;
        activity = Robolectric.buildActivity(TCActivity.class, detail).setup().get();
        Screens.waitUntil(() -> view(R.id.view_data).getVisibility() == View.VISIBLE);
        view(R.id.view_like).performClick();
        Screens.waitUntil(() -> text(R.id.tv_like).equals("4"));
        activity.onBackPressed();
        // The detail's recorded result code and intent are delivered to the feed as if the detail
        // had returned.
        shadowOf(feed).receiveResult(detail, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        Screens.waitUntil(() -> ((TextView) feedRow(feed).findViewById(R.id.tv_like)).getText().toString().equals("4"));
    }

    /** The feed's row of post 101, once shown. */
    private static View feedRow(TCActivity feed) {
        // Only laid-out children are searched, for a row whose text starts with Welcome. The
        // result is null while the list is missing or no such row shows, and the waitUntil callers
        // rely on that.
        RecyclerView posts = feed.findViewById(R.id.rv_posts);
        for (int i = 0; posts != null && i < posts.getChildCount(); i++) {
            TextView text = posts.getChildAt(i).findViewById(R.id.tv_post_text);
            if (text.getText().toString().startsWith("Welcome")) {
                return posts.getChildAt(i);
            }
        }
        return null;
    }

    private static Bundle bundle(String key, String value) {
        Bundle b = new Bundle();
        b.putString(key, value);
        return b;
    }
}
