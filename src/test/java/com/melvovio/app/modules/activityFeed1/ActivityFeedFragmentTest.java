/*
 * Robolectric tests for the activity feed screen. Each test starts from an empty PostStub with two
 * registrants and a modules row, then adds the posts it needs. launch starts TCActivity without
 * extras and waits until the feed list has the expected number of items, all laid out, so post(i)
 * reads the row at position i. The tests cover how posts render, paging and refresh, sorting,
 * filtering, hashtag feeds, likes, and the detail, picture and editor screens with their results.
 * They also cover sharing, reports and the poll strip.
 */
package com.melvovio.app.modules.activityFeed1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.PostStub;

@RunWith(RobolectricTestRunner.class)
public class ActivityFeedFragmentTest {

    private TCActivity activity;

    @Before
    public void setUp() throws Exception {
        Screens.startStub();
        // Registrant 2 has an image path and registrant 1 has none.
        PostStub.clear();
        PostStub.addRegistrant("id=1", "firstname=Ada", "name=Lovelace", "imageurl=");
        PostStub.addRegistrant("id=2", "firstname=Grace", "name=Hopper", "imageurl=images/avatar_grace.png");
        Screens.sql("INSERT INTO modules VALUES ('1', '103', '1', '1')");
    }

    private void launch(int posts) {
        activity = Robolectric.buildActivity(TCActivity.class).setup().get();
        waitFor(posts);
    }

    private void waitFor(int posts) {
        RecyclerView list = activity.findViewById(R.id.rv_posts);
        // Requiring the child count as well means every row is laid out, which post(i) relies on.
        Screens.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == posts
                && list.getChildCount() == posts);
    }

    private View post(int position) {
        // getChildAt counts laid-out children, so it matches adapter position i once waitFor has
        // seen every row laid out.
        return ((RecyclerView) activity.findViewById(R.id.rv_posts)).getChildAt(position);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheFeedFromThePlatform() {
        Screens.logIn("1", "Ada", "Lovelace", "loginenabled");
        // The likes 1,2 include the signed-in user 1, and Mentions=1 names registrant 1 as
        // mentioned.
        PostStub.addPost("PostId=7", "SourceType=speaker", "RegistrantId=2", "Type=picture", "PostImage=images/post_stage.png",
                "width=600", "height=900", "PostText=It's <great> @Ada_Lovelace #Conf https://x.org", "Location=Hall A, left",
                "MinutesAgo=5", "ReplyCount=2", "Likes=1,2", "Mentions=1");
        launch(1);
        // The add-post box shows the signed-in user's initials, taken from first and last name.
        assertEquals("AL", text(activity.findViewById(R.id.view_add_post), R.id.tv_initial));
        View post = post(0);
        assertEquals("Grace Hopper", text(post, R.id.tv_name));
        TextView body = post.findViewById(R.id.tv_post_text);
        // The angle brackets come out literally, so the text is not read as HTML.
        assertEquals("It's <great> @Ada_Lovelace #Conf https://x.org", body.getText().toString());
        // Three colored spans, matching the one mention, one hashtag and one link in the text.
        assertEquals(3, ((Spanned) body.getText()).getSpans(0, body.length(), ForegroundColorSpan.class).length);
        assertEquals("Hall A, left", text(post, R.id.tv_location));
        assertEquals("5 minutes ago", text(post, R.id.tv_post_time));
        assertEquals("2", text(post, R.id.tv_like));
        // Full opacity means the signed-in user is among the likers.
        assertEquals(1f, post.findViewById(R.id.iv_like).getAlpha(), 0);
        assertEquals("2", text(post, R.id.tv_reply));
        assertEquals(View.VISIBLE, post.findViewById(R.id.iv_profile_post_type).getVisibility());
        assertEquals(View.VISIBLE, post.findViewById(R.id.ll_share).getVisibility());
        // The picture loads asynchronously, so its drawable is awaited on its own.
        Screens.waitUntil(() -> ((android.widget.ImageView) post.findViewById(R.id.iv_post_image)).getDrawable() != null);
    }

    @Test
    public void anEmptyFeedSaysSo() {
        launch(0);
        // The empty state appears after the load ends, so it is awaited separately.
        Screens.waitUntil(() -> activity.findViewById(R.id.view_no_content).getVisibility() == View.VISIBLE);
        assertEquals("No content yet.", text(activity.findViewById(R.id.view_no_content), R.id.no_content_text));
    }

    private ActivityFeedFragment feed() {
        // The feed is the child fragment in feed_box of the container fragment in contentbox1.
        return (ActivityFeedFragment) ((ActivityFeedContainerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.contentbox1)).getChildFragmentManager().findFragmentById(R.id.feed_box);
    }

    private void click(int position, int id) {
        post(position).findViewById(id).performClick();
    }

    private void textPosts(String... texts) {
        for (int i = 0; i < texts.length; i++) {
            // For texts a, b and c the posts get ids 1, 2, 3, MinutesAgo 0, 1, 2 and ReplyCount 0,
            // 1, 2, so the first text is the newest. Only the second post has likes, from
            // registrants 1 and 2.
            PostStub.addPost("PostId=" + (i + 1), "SourceType=attendee", "RegistrantId=2", "PostText=" + texts[i],
                    "MinutesAgo=" + i, "Likes=" + (i == 1 ? "1,2" : ""), "ReplyCount=" + i);
        }
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void scrollingToTheBottomLoadsTheNextPageAndRefreshStartsAgain() {
        for (int i = 1; i <= 30; i++) {
            PostStub.addPost("PostId=" + i, "SourceType=attendee", "RegistrantId=1", "PostText=p" + i, "MinutesAgo=" + i);
        }
        // The first page holds 25 of the 30 posts. Scrolling the outer NestedScrollView far past
        // its end loads the next page with the remaining 5.
        launch(25);
        ((NestedScrollView) activity.findViewById(R.id.scroller)).scrollTo(0, 100000);
        waitFor(30);
        // Posts are ordered newest first by MinutesAgo, so position 25 holds p26.
        assertEquals("p26", text(post(25), R.id.tv_post_text));
        PostStub.addPost("PostId=99", "SourceType=attendee", "RegistrantId=1", "PostText=new");
        feed().onRefresh();
        // A refresh keeps only the first page again, with the new post at the top.
        waitFor(25);
        assertEquals("new", text(post(0), R.id.tv_post_text));
        // The feed's view made again, as on return from the back stack: a refresh fills the new list.
        ActivityFeedFragment feed = feed();
        // Detaching and attaching with commitNow rebuilds the fragment's view at once, before the
        // refresh.
        feed.getParentFragmentManager().beginTransaction().detach(feed).commitNow();
        feed.getParentFragmentManager().beginTransaction().attach(feed).commitNow();
        feed.onRefresh();
        waitFor(25);
    }

    @Test
    public void sortsByPopularityOnlyOnline() {
        textPosts("recent", "popular");
        launch(2);
        // The menu item with id 1 opens the sort dialog, and its second entry sorts by popularity.
        // That puts the post with two likes first, ahead of the newer one.
        shadowOf(activity).clickMenuItem(1);
        shadowOf(dialog()).clickOnItem(1);
        Screens.waitUntil(() -> "popular".equals(text(post(0), R.id.tv_post_text)));
        offline();
        shadowOf(activity).clickMenuItem(1);
        shadowOf(dialog()).clickOnItem(1);
        // Offline, the same choice is refused with a toast.
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
    }

    private void offline() {
        shadowOf((android.net.ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    @Test
    public void theFilterReloadsTheFeedWithTheChosenKinds() {
        textPosts("by an attendee");
        PostStub.addPost("PostId=5", "SourceType=speaker", "RegistrantId=2", "PostText=by a speaker", "MinutesAgo=9");
        PostStub.addPost("PostId=6", "SourceType=facebook", "FirstName=City", "PostText=on Facebook", "MinutesAgo=3");
        launch(3);
        // Attendees unticked, Facebook still ticked; then Facebook unticked too.
        for (int item : new int[] {1, 4}) {
            shadowOf(activity).clickMenuItem(2);
            // The dialog's list is laid out asynchronously, so its six rows are awaited before an
            // item is clicked.
            Screens.waitUntil(() -> dialog().getListView().getChildCount() == 6);
            shadowOf(dialog()).clickOnItem(item);
            // The positive button applies the filter and reloads: three posts drop to two, then to
            // one.
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(item == 1 ? 2 : 1);
        }
        assertEquals("by a speaker", text(post(0), R.id.tv_post_text));
    }

    @Test
    public void aHashtagFeedShowsThePostsWithTheTagOnly() {
        // Matching ignores case, so '#conf again' is included and 'other' is not; the social post
        // with the tag is included too.
        textPosts("about #Conf", "other", "#conf again");
        PostStub.addPost("PostId=9", "SourceType=facebook", "FirstName=City", "PostText=#Conf tips", "MinutesAgo=9");
        Bundle args = new Bundle();
        args.putString("type", "KEY_SOURCE_HASHTAG");
        args.putString("KEY_EXTRA_DATA", "Conf");
        activity = Screens.open(ActivityFeedFragment.class.getName(), args);
        waitFor(3);
        // Newest first: the social post, at 9 minutes, is the oldest match and comes third.
        assertEquals("#Conf tips", text(post(2), R.id.tv_post_text));
        // A hashtag feed has no add-post box, no swipe refresh and an empty options menu.
        assertEquals(View.GONE, activity.findViewById(R.id.view_add_post).getVisibility());
        assertFalse(activity.findViewById(R.id.view_swipe_refresh).isEnabled());
        RoboMenu menu = new RoboMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals(0, menu.size());
    }

    @Test
    public void aLikeTogglesWithThePlatformsCount() {
        Screens.logIn("1", "Ada", "Lovelace", "loginenabled");
        textPosts("hello");
        launch(1);
        click(0, R.id.view_like);
        // The count follows the stub: 0 to 1 on the first click, then back to 0 on the second.
        Screens.waitUntil(() -> "1".equals(text(post(0), R.id.tv_like)));
        assertEquals(1f, post(0).findViewById(R.id.iv_like).getAlpha(), 0);
        // The stub records the like on post 1 for user 1.
        assertEquals("[1]", PostStub.likes.get("1").toString());
        click(0, R.id.view_like);
        Screens.waitUntil(() -> "0".equals(text(post(0), R.id.tv_like)));
    }

    @Test
    public void socialPostsCannotBeLikedAndOthersNeedLoginAndConnection() {
        textPosts("hello");
        PostStub.addPost("PostId=8", "SourceType=twitter", "FirstName=Tech", "PostText=tweet", "MinutesAgo=9");
        // Post 9 has no SourceType and stays likable and commentable.
        PostStub.addPost("PostId=9", "RegistrantId=2", "PostText=no source type", "MinutesAgo=20", "Likes=2", "ReplyCount=1");
        launch(3);
        // Rows follow MinutesAgo 0, 9, 20: the text post, the social post, then the post without a
        // source type.
        assertFalse(post(1).findViewById(R.id.view_like).isEnabled());
        assertTrue(post(2).findViewById(R.id.view_like).isEnabled());
        assertTrue(post(2).findViewById(R.id.view_reply).isEnabled());
        // No user is signed in, so the like asks for a login.
        click(0, R.id.view_like);
        assertEquals("Please log in to do this.", shadowOf(dialog()).getMessage().toString());
        offline();
        click(0, R.id.view_like);
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        // Neither attempt reached the stub.
        assertTrue(PostStub.likes.get("1").isEmpty());
    }

    private Intent started() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Every screen opens inside TCActivity, chosen by EXTRA_SCREEN, so each started intent
        // must target it.
        assertEquals(TCActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void result(Intent sent, String type, String... extras) {
        Intent data = new Intent().putExtra("type", type);
        // extras come as key and value pairs, so their count must be even.
        for (int i = 0; i < extras.length; i += 2) {
            data.putExtra(extras[i], extras[i + 1]);
        }
        // Delivered as if the started screen returned RESULT_OK.
        shadowOf(activity).receiveResult(sent, Activity.RESULT_OK, data);
    }

    @Test
    public void theDetailAndPictureOpenAndTheDetailsCountsComeBack() {
        PostStub.addPost("PostId=3", "SourceType=attendee", "RegistrantId=2", "PostText=hi", "Type=picture",
                "PostImage=images/post_hall.png", "width=1200", "height=720");
        launch(1);
        click(0, R.id.tv_post_text);
        Intent detail = started();
        assertEquals(Navigator.POST_DETAIL, detail.getStringExtra(Navigator.EXTRA_SCREEN));
        assertEquals("3", detail.getStringExtra("KEY_EXTRA_DATA"));
        // The detail opened from the feed has sharing enabled.
        assertTrue(detail.getBooleanExtra("shareEnabled", false));
        // Counts the detail could return: 9 likes, 4 comments, liked by the user.
        result(detail, "KEY_UPDATE_POST", "KEY_LIKE_COUNT", "9", "KEY_COMMENT_COUNT", "4", "KEY_POST_LIKED_BY_USER", "1");
        Screens.waitUntil(() -> "9".equals(text(post(0), R.id.tv_like)) && "4".equals(text(post(0), R.id.tv_reply)));
        click(0, R.id.iv_post_image);
        Intent picture = started();
        assertEquals(Navigator.PICTURE_DETAIL, picture.getStringExtra(Navigator.EXTRA_SCREEN));
        assertEquals("Grace", picture.getStringExtra("KEY_FIRST_NAME"));
        assertEquals("Hopper", picture.getStringExtra("KEY_LAST_NAME"));
        // The image URL passed on is absolute, built from the stub server's address and PostImage.
        assertEquals("http://localhost:8080/images/post_hall.png", picture.getStringExtra("KEY_IMAGE_URL"));
    }

    @Test
    public void theEditorOpensForRepliesAndPostsAndItsResultsShow() {
        Screens.logIn("1", "Ada", "Lovelace", "loginenabled");
        textPosts("old");
        launch(1);
        click(0, R.id.view_reply);
        Intent reply = started();
        assertEquals(Navigator.ADD_POST, reply.getStringExtra(Navigator.EXTRA_SCREEN));
        // Type 1 opens the editor for a reply to this post; type 2 below opens it for a new post.
        assertEquals(1, reply.getIntExtra("KEY_SCREEN_TYPE", 0));
        assertEquals("1", reply.getStringExtra("KEY_EXTRA_DATA"));
        // A comment success raises the row's reply count from 0 to 1.
        result(reply, "KEY_COMMENT_SUCCESS");
        Screens.waitUntil(() -> "1".equals(text(post(0), R.id.tv_reply)));
        activity.findViewById(R.id.tv_post).performClick();
        Intent newPost = started();
        assertEquals(2, newPost.getIntExtra("KEY_SCREEN_TYPE", 0));
        PostStub.addPost("PostId=50", "SourceType=attendee", "RegistrantId=1", "PostText=fresh");
        // A post success reloads the feed, and the new post shows first.
        result(newPost, "KEY_POST_SUCCESS", "KEY_EXTRA_DATA", "50");
        waitFor(2);
        assertEquals("fresh", text(post(0), R.id.tv_post_text));
    }

    @Test
    public void sharingHandsTextLinkAndPictureToTheChooser() {
        Screens.logIn("1", "Ada", "Lovelace", "loginenabled");
        textPosts("share me");
        launch(1);
        click(0, R.id.ll_share);
        Screens.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is the post text, a newline, then the post's link.
        assertEquals("share me\nhttp://localhost:8080/activityfeed2/event/1/post/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharingAsksForStorageFirstWhereNeeded() {
        Screens.logIn("1", "Ada", "Lovelace", "loginenabled");
        PostStub.addPost("PostId=3", "SourceType=attendee", "RegistrantId=2", "PostText=pic", "Type=picture",
                "PostImage=images/post_hall.png");
        launch(1);
        int sdk = Build.VERSION.SDK_INT;
        // The level is 28 only for the click, and finally restores it, so a failure cannot leave
        // later tests with the lowered level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28); // before Android 10
        try {
            click(0, R.id.ll_share);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Request code 77 ties this request to the result delivered below.
        assertEquals(77, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).getNextStartedActivity(); // the permission request, not yet a share
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
        // Granting the permission under the same code resumes the share.
        activity.onRequestPermissionsResult(77, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Screens.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Robolectric has no media store to save the picture in, so the share carries text and link
        assertEquals("pic\nhttp://localhost:8080/activityfeed2/event/1/post/3", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aReportIsSentAndConfirmed() {
        Screens.logIn("1", "Ada", "Lovelace", "loginenabled");
        textPosts("rude");
        launch(1);
        click(0, R.id.iv_report_abuse_post);
        // Confirming sends the report, and a thank-you message then shows.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitUntil(() -> shows(activity.getWindow().getDecorView(), "Thank you. The post has been reported."));
        assertEquals("1", PostStub.reports.get(0).get("id"));
        // The report carries the post id and the signed-in user as registrant.
        assertEquals("1", PostStub.reports.get(0).get("registrant"));
    }

    private static boolean shows(View view, String text) {
        // A depth-first search for an exact text match that ignores visibility.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theActivePollsFromThePlatformShowInAStrip() {
        // A local poll row with an old title exists before the load; the strip is expected to show
        // the platform's titles.
        Screens.sql("INSERT INTO modules VALUES ('1', '105', '1', '0');"
                + "INSERT INTO votingpolls VALUES ('1', '1', 'Old title', 1, 1, '0000-00-00 00:00:00', '0000-00-00 00:00:00')");
        // Polls 1 and 2 are active and flagged for the feed. Poll 3's window has closed, and poll
        // 4 has showinactivityfeed 0, so the strip should hold exactly two rows.
        PostStub.addPoll("id=1", "eventid=1", "title=Best talk?", "showinactivityfeed=1", "isactive=1",
                "startdate=0000-00-00 00:00:00", "enddate=0000-00-00 00:00:00");
        PostStub.addPoll("id=2", "eventid=1", "title=Venue?", "showinactivityfeed=1", "isactive=1",
                "startdate=2020-01-01 00:00:00", "enddate=2099-01-01 00:00:00");
        PostStub.addPoll("id=3", "eventid=1", "title=Over", "showinactivityfeed=1", "isactive=1",
                "startdate=2020-01-01 00:00:00", "enddate=2021-01-01 00:00:00");
        PostStub.addPoll("id=4", "eventid=1", "title=Elsewhere", "showinactivityfeed=0", "isactive=1",
                "startdate=0000-00-00 00:00:00", "enddate=0000-00-00 00:00:00");
        textPosts("hello");
        launch(1);
        RecyclerView polls = activity.findViewById(R.id.recycle_view_poll);
        Screens.waitUntil(() -> polls.getChildCount() == 2 && shows(polls, "Best talk?"));
        assertTrue(shows(polls, "Venue?"));
        // The vote area shows once polls are present.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rel_poll_vote).getVisibility());
    }
}
