package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DbRow;
import com.melvovio.app.utils.DateUtils;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.PermissionUtils;
import com.melvovio.app.utils.ShareLoader;
import com.melvovio.app.utils.ShareUtils;
import com.melvovio.app.utils.SocialState;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.ApiConfig;
import com.melvovio.app.utils.ScreenRegistry;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.MelvovioTextView;
import com.melvovio.app74037403.R;

import colorutil.ColorCompat;
import drawableutil.ResourceCompat;
import database.Database;
import localization.Localizer;
import preferences.Preferences;
import viewmodels.ActivityFeedViewModel;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFeedDetailFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Profile picture of the post author.
     */
    private RoundedImageView profileImage;
    /**
     * TextView that displays the post author's initials.
     */
    private TextView initialsView;
    /**
     * TextView displaying the post author's name.
     */
    private TextView nameView;
    /**
     * TextView for the post's text content.
     */
    private MelvovioTextView postTextView;
    /**
     * ImageView for the post image (if any).
     */
    private ImageView postImage;
    /**
     * ImageView displaying the like icon.
     */
    private ImageView likeIcon;
    /**
     * TextView displaying the count of likes on the post.
     */
    private TextView likeCountView;
    /**
     * Container for the reply/comment section, including comment icon and count.
     */
    private View replyContainer;
    /**
     * ImageView for the comment/reply icon.
     */
    private ImageView replyIcon;
    /**
     * TextView displaying the number of replies/comments on the post.
     */
    private TextView replyCountView;
    /**
     * ImageView showing the icon of the post's source type.
     */
    private ImageView postTypeIcon;
    /**
     * View holding the post image and text, handed to the share task.
     */
    private View postImageTextView;
    /**
     * ImageView used to share the post to external sources.
     */
    private ImageView shareIcon;
    /**
     * Container for sharing options/actions.
     */
    private View shareContainer;
    /**
     * Icon that opens the report dialog for the post.
     */
    private ImageView reportAbuseIcon;
    /**
     * TextView displaying the timestamp of when the post was created.
     */
    private TextView postTimeView;
    /**
     * RecyclerView that lists all comments associated with the post.
     */
    private RecyclerView commentsList;
    /**
     * Header shown above the comments list once comments are loaded.
     */
    private TextView commentsCountView;
    /**
     * Adapter for rendering comments in the comments RecyclerView.
     */
    private CommentsAdapter commentsAdapter;
    /**
     * TextView showing the location associated with the post (if available).
     */
    private TextView locationView;
    /**
     * Task responsible for loading the post detail and its associated comments asynchronously.
     */
    private PostDetailTask loadTask;
    /**
     * ID of the post shown on this screen.
     */
    private String postId;
    private int commentOffset = 0;
    /**
     * Flag indicating whether likes are disabled for this screen.
     */
    private boolean likesDisabled = false;
    /**
     * Flag indicating whether comments are disabled for this screen.
     */
    private boolean commentsDisabled = false;
    /**
     * Flag indicating whether sharing functionality is enabled for this post.
     */
    private boolean shareEnabled = false;
    /**
     * Set once the user drags the comments list; allows loading the next page.
     */
    private boolean canLoadMore;
    /**
     * Number of visible items in the RecyclerView (used for pagination logic).
     */
    private int visibleItems;
    /**
     * Index of the first visible item in the RecyclerView.
     */
    private int firstVisibleItem;
    /**
     * Total number of items in the RecyclerView comments list.
     */
    private int totalItems;
    /**
     * Temporarily stores the item to be shared if permission is requested.
     */
    private DbRow pendingShareItem;
    /**
     * Primary text color used throughout the post layout.
     */
    private int textColor;
    /**
     * Map that stores mentions in the post text, associating handles with user IDs.
     */
    private HashMap<String, String> mentionMap;
    /**
     * Formats or parses date and time values in the expected server/local format.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Stores current like count for the post.
     */
    private String likeCount;
    /**
     * Stores current reply/comment count for the post.
     */
    private String replyCount;
    /**
     * Indicates whether the post has been liked by the current user.
     */
    private String likedByUser;
    /**
     * Shared view model used when reporting posts and comments.
     */
    private ActivityFeedViewModel viewModel;
    /**
     * Task responsible for preparing and sharing the post.
     */
    private ShareLoader.ShareTask shareTask;
    /**
     * The currently displayed post (may be partial until fully loaded).
     */
    private DbRow post;
    /**
     * List of all loaded comments associated with the post.
     */
    private List<DbRow> comments;
    /**
     * Container of the like button, including like icon and count.
     */
    private View likeContainer;
    /**
     * TextView summarizing who liked the post.
     */
    private TextView likeDetailView;
    /**
     * Icon shown next to the like summary.
     */
    private ImageView likeDetailIcon;
    /**
     * Widget providing pull-to-refresh capability for the post detail screen.
     */
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Loads the next page of comments, starting after the comments already loaded.
     */
    private void loadNextComments() {
        // comments is set back to null in onDestroy and stays null until the first page arrives, so no
        // paging request is made before then.
        if (comments == null)
            return;
        // The offset equals the number of comments already held. For example, with 20 comments
        // loaded the next request asks for offset 20.
        commentOffset = comments.size();
        loadComments(false, false, commentOffset);
    }

    /**
     * Convenience method to check whether the user has logged in.
     *
     * @return {@code true} if the user is logged in, {@code false} otherwise
     */
    private boolean isUserLoggedIn() {
        return Preferences.isLoggedIn(getContext());
    }

    /**
     * Loads comments for the current post.
     *
     * @param forceLoadAll  {@code true} to restart a running load regardless of its offset;
     *                      {@code false} to skip the request when a load for the same offset is running
     * @param loadPostFirst {@code true} to load the post detail before loading comments;
     *                      {@code false} to only load comments
     * @param offset        pagination offset for the comments query
     */
    private void loadComments(boolean forceLoadAll, boolean loadPostFirst, int offset) {
        // Only one load task is kept at a time. A second request for the same offset is dropped
        // unless forceLoadAll is set; any other request cancels the running task before starting
        // its own.
        if (loadTask != null) {
            // Scroll events can fire many times near the end of the list. Comparing offsets stops
            // the same page from being requested repeatedly while it is still loading.
            if (!forceLoadAll && offset == loadTask.getCommentOffset()) {
                Logger.Instance.debug("TC : ActivityFeedFragment", "Skipping ");
                return;
            }
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new PostDetailTask(this, loadPostFirst, offset);
        loadTask.execute(postId);
    }

    /**
     * Opens the activity feed for the given hashtag.
     *
     * @param hashtag hashtag string to filter posts by
     */
    private void openHashtagFeed(String hashtag) {
        Intent i = new Intent();
        i.putExtra("type", "KEY_SOURCE_HASHTAG");
        i.putExtra("KEY_EXTRA_DATA", hashtag);
        Navigator.openFragment(getHostActivity(), i, ActivityFeedFragment.class.getCanonicalName(),
                Localizer.getString("attendee_title_detail"), Navigator.Mode.Activity, true);
    }

    /**
     * Opens a Twitter hashtag page through {@link #openUrl(String)}.
     *
     * @param hashtag the hashtag to open (without the '#')
     */
    private void openTwitterHashtag(String hashtag) {
        String url = "https://twitter.com/hashtag/" + hashtag;
        if (isAppInstalled(getContext().getApplicationContext(), "com.twitter.android")) {
            SocialState.Pending.setLaunchedApp(getContext(), Boolean.TRUE);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setPackage("com.twitter.android");
            i.setData(Uri.parse(url));
            openUrl(url);
        } else {
            openUrl(url);
        }
    }

    /**
     * Opens a Facebook post through {@link #openUrl(String)}.
     * <p>
     * The method expects an array of strings where the first element is the Facebook user/page ID
     * and the second element is the post ID.
     * </p>
     *
     * @param keys array containing the Facebook user/page ID (index 0) and the post ID (index 1)
     */
    private void openFacebookPost(String[] keys) {
        // Both the page part and the post part are needed to build the URL.
        if (keys == null || 2 > keys.length) {
            return;
        }
        String url = String.format("https://www.facebook.com/%1$s/posts/%2$s", keys[0], keys[1]);
        if (isAppInstalled(getContext().getApplicationContext(), "com.facebook.katana")) {
            SocialState.Pending.setLaunchedApp(getContext(), Boolean.TRUE);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setPackage("com.facebook.katana");
            i.setData(Uri.parse(url));
            openUrl(url);
        } else {
            openUrl(url);
        }
    }

    /**
     * Opens a tweet through {@link #openUrl(String)}.
     *
     * @param userName  the Twitter username of the author
     * @param tweetId   the ID of the tweet to open
     */
    private void openTwitterStatus(String userName, String tweetId) {
        // Both the user name and the status ID must be present; otherwise nothing opens.
        if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(tweetId)) {
            return;
        }
        String url = String.format("https://twitter.com/%1$s/status/%2$s", userName, tweetId);
        if (isAppInstalled(getContext().getApplicationContext(), "com.twitter.android")) {
            SocialState.Pending.setLaunchedApp(getContext(), Boolean.TRUE);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setPackage("com.twitter.android");
            i.setData(Uri.parse(url));
            openUrl(url);
        } else {
            openUrl(url);
        }
    }

    /**
     * Reports whether an app is installed; always answers {@code false}.
     *
     * @param context     the application context
     * @param packageName the package name of the app to check
     * @return always {@code false}
     */
    private boolean isAppInstalled(Context context, String packageName) {
        return false;
    }

    /**
     * Opens a user profile from a mention in a post.
     * <p>
     * If the user is not logged in and the login mode is set to "loginenabled",
     * the method logs a debug message instead of opening the profile.
     * </p>
     *
     * @param username the username mentioned in the post
     * @param position the position of the mention in the post (not used in this method)
     */
    private void openMentionProfile(String username, int position) {
        String id = null;
        if (mentionMap != null) {
            id = mentionMap.get(username);
        }
        // A handle not found in the map, or a post without mentions, shows a generic error.
        if (StringUtils.isEmpty(id)) {
            Toast.makeText(getContext(), Localizer.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
            return;
        }
        // Profiles are blocked only for guests when the login mode is "loginenabled". Everyone
        // else goes straight to the attendee screen.
        if (!Preferences.isLoggedIn(getContext()) && Preferences.getLoginMode(getContext()).equals("loginenabled")) {
            Logger.Instance.debug("Leaderboard", "No permission for details");
        } else {
            Intent i = new Intent();
            i.putExtra("id", id);
            Navigator.openScreen(getHostActivity(), i, Navigator.ATTENDEE_PROFILE, Localizer.getString("attendee_title_detail"));
        }
    }

    /**
     * Opens the current post on Facebook; the argument is not used.
     *
     * @param postId unused
     */
    private void openFacebookComments(String postId) {
        String fbPostId = post.values.get("PostId");
        if (StringUtils.isEmpty(fbPostId)) {
            return;
        }
        // The Facebook PostId has the form "<page>_<post>", and the two parts become the path
        // segments. A value without an underscore gives one part, and openFacebookPost stops
        // there.
        String[] keys = fbPostId.split("_");
        openFacebookPost(keys);
    }

    /**
     * Opens the current post on Twitter; the argument is not used.
     *
     * @param tweetText unused
     */
    private void openTwitterComments(String tweetText) {
        String tweetId = post.values.get("PostId");
        openTwitterStatus(post.values.get("UserName"), tweetId);
    }

    /**
     * Opens a URL.
     * <p>
     * Displays a toast if the URL is empty or if the device is offline.
     * </p>
     *
     * @param url the URL to open
     */
    private void openUrl(String url) {
        // Blank URLs and offline devices show a toast instead of opening anything. The URL is
        // trimmed before it is passed on.
        if (StringUtils.isEmpty(url)) {
            Toast.makeText(getContext(), Localizer.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
            return;
        }
        if (!NetworkUtils.isOnline()) {
            Toast.makeText(getContext(), Localizer.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
            return;
        }
        ShareUtils.openUrl(this, url.trim(), "");
    }

    /**
     * Handles addition of a new comment by updating the UI and comment count.
     *
     * @param comment the new comment data returned by the comment screen
     */
    private void onCommentAdded(String comment) {
        if (post == null)
            return;
        String replyCount = post.values.get("ReplyCount");
        if (StringUtils.isEmpty(replyCount))
            return;
        try {
            // The new count is the stored ReplyCount plus one. For example, "4" becomes "5". When
            // the stored value is missing or not a number, nothing is updated and the comment is
            // not shown.
            int replyCountInt = Integer.parseInt(replyCount) + 1;
            post.values.put("ReplyCount", String.valueOf(replyCountInt));
            replyCountView.setText(String.valueOf(replyCountInt));
            replyIcon.setAlpha(0.2f);

            PostApi api = new PostApi();
            DbRow newComment = api.parseComment(comment);
            List<DbRow> newComments = new ArrayList<>();
            newComments.add(newComment);
            // The new comment is appended to the loaded list without reloading from the server.
            showComments(newComments, false);
            // Keeping the updated count in the field lets onBackPressed report it back to the
            // feed.
            this.replyCount = post.values.get("ReplyCount");
        } catch (NumberFormatException ignored) {

        }
    }

    /**
     * Toggles the like status for a post, asynchronously updating the backend.
     * <p>
     * This method performs the like action in a background thread and invokes the callback once the result is received.
     * </p>
     *
     * @param context     the application context
     * @param target      the post to like/unlike
     * @param likeHandler callback to handle the like result
     */
    private void toggleLikeAsync(Context context, DbRow target, PostApi.PostActionCallback likeHandler) {
        // The network call runs on a plain thread. bindLikes runs from the callback, so views are
        // touched on whatever thread PostApi calls back on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final PostApi api = new PostApi();
                api.likePost(context, target, likeHandler);
            }
        }).start();
    }

    /**
     * Toggles the like status of a post.
     * <p>
     * The method checks if the device is online before toggling the like status and updates the post accordingly.
     * </p>
     *
     * @param target the post to like/unlike
     */
    private void toggleLike(DbRow target) {
        if (!NetworkUtils.isOnline()) {
            Toast.makeText(getContext(), Localizer.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
            return;
        }
        // The application context is passed so the background call does not hold on to the
        // activity.
        toggleLikeAsync(getContext().getApplicationContext(), target,
                new PostApi.PostActionCallback() {
                    @Override
                    public void onResult(Object reference, Object result) {
                        // The callback ignores incomplete results. On success it copies Like,
                        // LikeCount and LastLike into the row and keeps them in fields for
                        // onBackPressed.
                        if (reference == null || result == null)
                            return;
                        DbRow post = null;
                        if (reference instanceof DbRow) {
                            post = (DbRow) reference;
                        }
                        if (result instanceof DbRow) {
                            DbRow resultRow = (DbRow) result;
                            if (post != null && resultRow != null) {
                                post.values.put("Like", resultRow.values.get("Like"));
                                post.values.put("LikeCount", resultRow.values.get("LikeCount"));
                                post.values.put("LastLike", resultRow.values.get("LastLike"));
                                likedByUser = resultRow.values.get("Like");
                                likeCount = resultRow.values.get("LikeCount");
                                bindLikes(post);
                            }
                        }
                    }
                });
    }

    /**
     * Opens the post's comments screen for a given post.
     *
     * @param target the post for which comments will be viewed
     */
    private void openCommentScreen(DbRow target) {
        openCommentList(1, Localizer.getString("activityfeed_action_comment"), target.values.get("PostId"));
    }

    /**
     * Requests the permission first when {@link PermissionUtils#hasPermission} reports it is not
     * held, otherwise shares the post right away.
     *
     * @param target the post to share
     */
    private void shareOrRequestPermission(DbRow target) {
        if (!PermissionUtils.hasPermission(getHostActivity())) {
            pendingShareItem = target;
            PermissionUtils.requestPermission(getHostActivity(), 77);
        } else {
            sharePost(target);
        }
    }

    /**
     * Shares a post to external platforms.
     * <p>
     * The method builds a shareable link and starts the share task with it.
     * It also tracks the analytics event for sharing the post.
     * </p>
     *
     * @param target the post to share
     */
    private void sharePost(DbRow target) {
        Analytics.tracker.trackEvent("share", "post", postId);

        String postType = target.values.get("Type");
        String shareImageUrl = "";
        // Only picture posts share an image. Other types pass an empty URL to the share task.
        if (StringUtils.isEmpty(postType) == false && "picture".equals(postType)) {
            shareImageUrl = target.values.get("PostImage");
        }
        // A share already in progress is cancelled, so only the latest request runs.
        if (shareTask != null) {
            shareTask.cancel(true);
            shareTask = null;
        }
        // The link is filled with the event id and the post id of the target.
        String sharableLink = String.format(ApiConfig.getUrl(getContext(), "activityfeed2/event/%1$s/post/%2$s"),
                AppConfig.getInstance().getEventId(), target.get("PostId"), "");
        shareTask = new ShareLoader.ShareTask(this, sharableLink, postImageTextView, target);
        shareTask.execute(shareImageUrl);
    }

    /**
     * Displays the list of comments for the post.
     * <p>
     * The method will display the comments on the screen, either appending to or replacing the existing comments.
     * </p>
     *
     * @param newComments the list of new comments to display
     * @param setAsNewList {@code true} if the new comments should replace the existing list, {@code false} to append
     */
    private void showComments(List<DbRow> newComments, boolean setAsNewList) {
        // An empty or null page returns before the header is shown, so a post without comments
        // keeps the comments header hidden.
        if (newComments == null || newComments.isEmpty()) {
            return;
        }
        commentsCountView.setVisibility(View.VISIBLE);
        if (comments == null) {
            comments = new ArrayList<>();
        }
        if (setAsNewList) {
            comments.clear();
        }
        comments.addAll(newComments);
        // The adapter and scroll listener are created once, on the first non-empty page. Later
        // pages and appended comments only refresh the existing adapter.
        if (commentsAdapter == null) {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            commentsList.setLayoutManager(layoutManager);
            // Nested scrolling is off so the list scrolls together with the surrounding post
            // layout instead of on its own.
            commentsList.setNestedScrollingEnabled(false);
            commentsAdapter = new CommentsAdapter(this, textColor);
            commentsList.setAdapter(commentsAdapter);
            commentsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Paging is armed only by a user drag, so the layout filling the screen on its
                    // own cannot trigger a load.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        canLoadMore = true;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Only downward scrolls (dy > 0) are checked, because moving up never reaches
                    // the end of the list.
                    if (dy > 0) {
                        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                        totalItems = layoutManager.getItemCount();
                        visibleItems = layoutManager.getChildCount();
                        // Reaching the end means first visible index plus visible count covers the
                        // total. For example, 15 + 5 >= 20 triggers a load. canLoadMore is cleared
                        // at once so the next onScrolled call does not fire a second load before
                        // another drag.
                        if (canLoadMore && (firstVisibleItem + visibleItems >= totalItems)) {
                            canLoadMore = false;
                            loadNextComments();
                        }
                    }
                }
            });
        } else {
            commentsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds the post data to the views.
     * <p>
     * This method populates the views with the post's text, image, like count, and other details.
     * </p>
     *
     * @param target the post data to bind
     */
    private void bindPost(DbRow target) {
        // The bind can arrive after the view is gone, so it is skipped when there is no view.
        if (target == null || getViewSafe() == null) {
            return;
        }
        // The content area replaces the loading indicator once a post is bound. Keeping the row
        // lets click handlers and refreshes use it later.
        getViewSafe().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
        getViewSafe().findViewById(R.id.pb_loading).setVisibility(View.GONE);
        post = target;
        String firstName = target.values.get("FirstName");
        String lastName = target.values.get("name");
        String mentions = target.values.get("Mentions");
        // Each mention is turned into a handle of the form "@First_Last", with spaces replaced by
        // underscores. That handle is registered as a clickable pattern and mapped to the user id,
        // and openMentionProfile looks the id up by the same string.
        if (!StringUtils.isEmpty(mentions)) {
            try {
                JSONArray mentionArray = new JSONArray(mentions);
                int length = mentionArray.length();
                if (length > 0) {
                    mentionMap = new HashMap<>(length);
                    ArrayList<String> mentionList = new ArrayList<>(length);
                    for (int i = 0; i < length; i++) {
                        JSONObject mentionJSON = mentionArray.getJSONObject(i);
                        StringBuilder mentionName = new StringBuilder();
                        String mentionFirstName = mentionJSON.optString("FirstName");
                        if (!StringUtils.isEmpty(mentionFirstName)) {
                            mentionName.append("@").append(mentionFirstName);
                        }
                        String mentionLastName = mentionJSON.optString("name");
                        if (!StringUtils.isEmpty(mentionLastName)) {
                            // When there is no first name, the "@" goes before the last name;
                            // otherwise an underscore joins the two names. For example, "Ann" and
                            // "Lee" become "@Ann_Lee".
                            if (StringUtils.isEmpty(mentionName.toString())) {
                                mentionName.append("@");
                            } else {
                                mentionName.append("_");
                            }
                            mentionName.append(mentionLastName);
                        }
                        String mentionNameStr = mentionName.toString().replaceAll(" ", "_");
                        mentionList.add(mentionNameStr);
                        mentionMap.put(mentionNameStr, mentionJSON.optString("id"));
                    }
                    if (!mentionList.isEmpty()) {
                        postTextView.setModeType(MelvovioTextView.CUSTOM);
                        postTextView.setCustomPattern(mentionList);
                    }
                }
            } catch (JSONException ignored) {

            }
        }
        String imageUrl = target.values.get("imageurl");
        if (StringUtils.isEmpty(imageUrl)) {
            profileImage.setVisibility(View.GONE);
            initialsView.setVisibility(View.VISIBLE);
            initialsView.setText(StringUtils.initials(firstName, lastName));
        } else {
            profileImage.setVisibility(View.VISIBLE);
            initialsView.setVisibility(View.GONE);
            ImageLoader.loadInto(profileImage, imageUrl, R.drawable.icon_exhibitors);
        }

        View llProfilePicture = getViewSafe().findViewById(R.id.ll_profile_picture);
        llProfilePicture.setOnClickListener(this);
        llProfilePicture.setTag(target);

        StringBuilder name = new StringBuilder();
        if (!StringUtils.isEmpty(firstName)) {
            name.append(firstName).append(" ");
        }
        if (!StringUtils.isEmpty(lastName)) {
            name.append(lastName);
        }
        if (StringUtils.isEmpty(name.toString())) {
            String userName = target.getString("UserName", "");
            if (!StringUtils.isEmpty(userName)) {
                name.append(userName);
            }
        }
        nameView.setText(name);
        nameView.setOnClickListener(this);
        nameView.setTag(target);
        String postText = target.values.get("PostText");
        if (StringUtils.isEmpty(postText)) {
            postTextView.setVisibility(View.GONE);
        } else {
            postTextView.setVisibility(View.VISIBLE);
            postText = StringUtils.decodeHtml(postText);
            // A quote entity left over after HTML decoding is replaced by a literal apostrophe.
            if (postText.contains("&#39;")) {
                postText = postText.replace("&#39;", "'");
            }
            postTextView.setText(postText);
        }
        String type = target.values.get("Type");
        String postImageUrl = "";
        if (StringUtils.isEmpty(type) == false && "picture".equals(type)) {
            postImageUrl = target.values.get("PostImage");
        }
        if (StringUtils.isEmpty(postImageUrl)) {
            postImage.setVisibility(View.GONE);
        } else {
            // The target width is the screen width less 40dp. For example, a 1080px screen at 3x
            // density gives 1080 - 120 = 960px.
            int screenWidth = getResources().getDisplayMetrics().widthPixels - ViewUtils.dpToPx(40);
            postImage.setVisibility(View.VISIBLE);
            String width = target.values.get("width");
            String height = target.values.get("height");
            if (StringUtils.isEmpty(width) || StringUtils.isEmpty(height)) {
                ImageLoader.load(postImage, postImageUrl);
            } else {
                int w = 0;
                int h = 0;
                try {
                    w = Integer.parseInt(width);
                    h = Integer.parseInt(height);
                } catch (NumberFormatException ignored) {
                    w = 0;
                }
                // Landscape images, and those with no usable size, load at their natural size.
                // Portrait and square images are forced into a square box as wide as the target
                // width.
                if (w == 0 && h == 0) {
                    ImageLoader.load(postImage, postImageUrl);
                } else if (w > h) {
                    ImageLoader.load(postImage, postImageUrl);
                } else {
                    ImageLoader.loadSized(postImage, postImageUrl, screenWidth, screenWidth);
                }
            }
            postImage.setTag(target);
            postImage.setOnClickListener(this);
        }
        String location = target.getString("Location", "");
        if (StringUtils.isEmpty(location)) {
            locationView.setVisibility(View.GONE);
        } else {
            try {
                // Locations arrive URL-encoded. If decoding fails, the raw string is shown as it
                // is.
                location = URLDecoder.decode(location, "UTF-8");
            } catch (Exception e) {
                // do nothing
            }
            locationView.setVisibility(View.VISIBLE);
            locationView.setText(location);
        }

        bindLikes(target);
        String sourceType = target.getOrDefault("SourceType", "");
        if (commentsDisabled) {
            replyContainer.setVisibility(View.GONE);
        } else {
            String replyCount = target.values.get("ReplyCount");
            if (StringUtils.isEmpty(replyCount)) {
                replyContainer.setVisibility(View.GONE);
            } else {
                replyContainer.setVisibility(View.VISIBLE);
                // Comments on posts from external networks are read-only. Only native posts, with
                // or without a sourceType, open the comment screen on tap.
                switch (sourceType) {
                    case "twitter":
                    case "instagram":
                    case "facebook":
                        replyContainer.setEnabled(false);
                        replyContainer.setOnClickListener(null);
                        break;
                    default:
                        replyContainer.setEnabled(true);
                        replyContainer.setOnClickListener(this);
                        break;
                }
                replyContainer.setTag(target);
                replyIcon.setAlpha(0.2f);
                replyCountView.setText(replyCount);
                replyContainer.setContentDescription(String.format(Localizer.getString("activityfeed_message_users_commented"), replyCount));
                replyIcon.setContentDescription(Localizer.getString("activityfeed_action_comment"));
            }
        }
        if (shareEnabled) {
            shareContainer.setVisibility(View.VISIBLE);
            shareContainer.setTag(target);
            shareContainer.setOnClickListener(this);
        } else {
            shareContainer.setVisibility(View.GONE);
        }
        String uploadDate = target.values.get("TimeStampCreated");
        // The time is hidden when there is no timestamp, when the format is not set up yet, or
        // when the value does not parse.
        if (StringUtils.isEmpty(uploadDate) || dateFormat == null) {
            postTimeView.setVisibility(View.GONE);
        } else {
            try {
                Date date = dateFormat.parse(uploadDate);
                long ts = date.getTime();
                String timeAgo = DateUtils.formatTime(ts);
                postTimeView.setVisibility(View.VISIBLE);
                postTimeView.setText(timeAgo);
            } catch (ParseException exception) {
                postTimeView.setVisibility(View.GONE);
            }
        }
        int iconColor = Localizer.getAttrColor("actionImageOverlayColor");
        if (StringUtils.isEmpty(sourceType)) {
            postTypeIcon.setImageDrawable(ViewUtils.tintIcon(getContext(), R.drawable.icon_activity_message, iconColor));
        } else {
            switch (sourceType) {
                case "twitter":
                    postTypeIcon.setImageDrawable(ViewUtils.tintIcon(getContext(), R.drawable.icon_activity_twitter, iconColor));
                    styleSocialBar(sourceType);
                    break;
                case "facebook":
                    postTypeIcon.setImageDrawable(ViewUtils.tintIcon(getContext(), R.drawable.icon_activity_facebook, iconColor));
                    styleSocialBar(sourceType);
                    break;
                case "instagram":
                    postTypeIcon.setImageDrawable(ViewUtils.tintIcon(getContext(), R.drawable.icon_activity_instagram, iconColor));
                    styleSocialBar(sourceType);
                    break;
                case "organizer":
                    postTypeIcon.setImageDrawable(ViewUtils.tintIcon(getContext(), R.drawable.icon_activity_news, iconColor));
                    break;
                case "attendee":
                    postTypeIcon.setImageDrawable(ViewUtils.tintIcon(getContext(), R.drawable.ic_post_attendee, iconColor));
                    break;
                case "speaker":
                    postTypeIcon.setImageDrawable(ViewUtils.tintIcon(getContext(), R.drawable.ic_post_speaker, iconColor));
                    break;
                default:
                    postTypeIcon.setImageDrawable(ViewUtils.tintIcon(getContext(), R.drawable.icon_activity_message, iconColor));
                    break;
            }
        }
    }

    /**
     * Opens the image viewer for a specific post image.
     * <p>
     * Opens a full-screen image viewer with the post's picture.
     * </p>
     *
     * @param post the post containing the image to open
     */
    private void openPictureViewer(DbRow post) {
        Analytics.tracker.trackEvent("showpicture", "post", postId);
        String firstName = post.values.get("FirstName");
        String lastName = post.values.get("name");
        // With no first or last name, the user name stands in as the first name in the viewer.
        if (StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName)) {
            firstName = post.getString("UserName", "");
        }
        String image = "";
        String type = post.values.get("Type");
        if (StringUtils.isEmpty(type) == false && "picture".equals(type)) {
            image = post.values.get("PostImage");
        }
        Intent intent = new Intent();
        intent.putExtra("KEY_FIRST_NAME", firstName);
        intent.putExtra("KEY_LAST_NAME", lastName);
        intent.putExtra("KEY_PROFILE_URL", post.values.get("imageurl"));
        if (!StringUtils.isEmpty(image)) {
            intent.putExtra("KEY_IMAGE_URL", image);
        }
        Navigator.openFragment(getHostActivity(), intent, Navigator.PICTURE_VIEWER, " ", Navigator.Mode.Activity, true);
    }

    /**
     * Opens the list of users who liked the post.
     *
     * @param postId the ID of the post whose likes should be shown
     */
    private void openLikedBy(String postId) {
        Intent i = new Intent();
        // Screen type 1 together with the post id opens the liked-by list for this post.
        i.putExtra("type", 1);
        i.putExtra("KEY_EXTRA_DATA", postId);
        Navigator.openFragment(getHostActivity(), i, Navigator.LIKED_BY, Localizer.getString("activityfeed_title_likedby"), Navigator.Mode.Activity, true);
    }

    /**
     * Opens a hashtag tapped in the post text.
     * <p>
     * Twitter posts open the hashtag on Twitter, Facebook posts open the post on Facebook,
     * all others open the in-app hashtag feed.
     * </p>
     *
     * @param data the hashtag without the leading '#'
     */
    private void openSourceLink(String data) {
        if (StringUtils.isEmpty(data)) {
            Toast.makeText(getContext(), Localizer.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
            return;
        }
        if (!NetworkUtils.isOnline()) {
            Toast.makeText(getContext(), Localizer.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
            return;
        }
        // The hashtag target depends on the post source. Facebook opens the post itself rather
        // than a tag page, and native or unknown sources use the in-app feed.
        String sourceType = post.values.get("SourceType");
        if (StringUtils.isEmpty(sourceType)) {
            openHashtagFeed(data);
        } else {
            switch (sourceType) {
                case "twitter":
                    openTwitterHashtag(data);
                    break;
                case "facebook":
                    openFacebookComments(data);
                    break;
                default:
                    openHashtagFeed(data);
                    break;
            }
        }
    }

    /**
     * Opens the content associated with a mention in a post.
     * <p>
     * This method opens the profile or content related to the mention depending on the source type.
     * </p>
     *
     * @param data     the mention data (e.g., username)
     * @param position the position of the mention in the post
     */
    private void openMention(String data, int position) {
        // A negative position means the tap did not resolve to a mention in the text.
        if (StringUtils.isEmpty(data) || position < 0) {
            Toast.makeText(getContext(), Localizer.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
            return;
        }
        String sourceType = post.values.get("SourceType");
        if (StringUtils.isEmpty(sourceType)) {
            openMentionProfile(data, position);
        } else {
            switch (sourceType) {
                case "twitter":
                    if (!NetworkUtils.isOnline()) {
                        Toast.makeText(getContext(), Localizer.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    openTwitterComments(data);
                    break;
                case "facebook":
                    if (!NetworkUtils.isOnline()) {
                        Toast.makeText(getContext(), Localizer.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    openFacebookComments(data);
                    break;
                default:
                    openMentionProfile(data, position);
                    break;
            }
        }
    }

    /**
     * Opens the list of comments associated with the post in a new screen.
     *
     * @param type             the type of screen to display
     * @param title            the title of the comment list screen
     * @param extraData        the ID of the post
     */
    private void openCommentList(int type, String title, String extraData) {
        Intent intent = new Intent();
        intent.putExtra("KEY_SCREEN_TYPE", type);
        intent.putExtra("KEY_EXTRA_DATA", extraData);
        Navigator.openFragment(getHostActivity(), intent, Navigator.COMMENT_LIST, title, Navigator.Mode.Activity, true);
    }

    /**
     * Opens the post on Facebook or Twitter when the "view on" bar is tapped.
     *
     * @param post the post shown on this screen
     */
    private void onSocialClicked(DbRow post) {
        String sourceType = post.values.get("SourceType");
        // Only Facebook and Twitter react. Instagram shows the bar without an action, and
        // SourceType must be non-null for this switch.
        switch (sourceType) {
            case "facebook":
                openFacebookComments("");
                break;
            case "twitter":
                openTwitterComments("");
                break;
        }
    }

    /**
     * Styles the social media bar according to the post's source type (Facebook, Twitter, etc.).
     *
     * @param sourceType the source type of the post (Facebook, Twitter, etc.)
     */
    private void styleSocialBar(String sourceType) {
        if (getViewSafe() == null)
            return;
        // The "view on" bar is hidden by default and is shown only for external sources.
        View viewOnSocial = getViewSafe().findViewById(R.id.view_on_social);
        viewOnSocial.setVisibility(View.VISIBLE);
        TextView tvSocial = viewOnSocial.findViewById(R.id.tv_social);
        ImageView ivSocial = viewOnSocial.findViewById(R.id.iv_social);
        viewOnSocial.setOnClickListener(this);
        switch (sourceType) {
            case "facebook":
                viewOnSocial.setBackgroundColor(ColorCompat.getColor(getContext(), (R.color.facebook)));
                tvSocial.setText(Localizer.getString("news_action_open_facebook"));
                ivSocial.setImageDrawable(ResourceCompat.getDrawable(getContext(), R.drawable.ic_share_facebook));
                break;
            case "twitter":
                viewOnSocial.setBackgroundColor(ColorCompat.getColor(getContext(), (R.color.twitter)));
                tvSocial.setText(Localizer.getString("news_action_open_twitter"));
                ivSocial.setImageDrawable(ResourceCompat.getDrawable(getContext(), R.drawable.ic_share_twitter));
                break;
            case "instagram":
                viewOnSocial.setBackgroundColor(ColorCompat.getColor(getContext(), (R.color.instagram)));
                tvSocial.setText(Localizer.getString("news_action_open_instagram"));
                ivSocial.setImageDrawable(ResourceCompat.getDrawable(getContext(), R.drawable.ic_share_instagram));
                break;
        }
    }

    /**
     * Opens the profile of the post's author when the post comes from an attendee or speaker.
     *
     * @param post the post whose author should be viewed
     */
    private void openPostProfile(DbRow post) {
        String sourceType = post.values.get("SourceType");
        if (StringUtils.isEmpty(sourceType))
            return;
        // Only speaker and attendee posts link to a profile, and only when a RegistrantId is
        // present.
        switch (sourceType) {
            case "speaker":
            case "attendee":
                String registrantId = post.values.get("RegistrantId");
                if (StringUtils.isEmpty(registrantId))
                    return;
                openAttendeeProfile(registrantId);
                break;
        }
    }

    /**
     * Opens the attendee's profile based on their ID.
     *
     * @param id the ID of the attendee
     */
    private void openAttendeeProfile(String id) {
        Intent i = new Intent();
        i.putExtra("id", id);
        Navigator.openScreen(getHostActivity(), i, Navigator.ATTENDEE_PROFILE, Localizer.getString("attendee_title_detail"));
    }

    /**
     * Binds the like count and like status to the post's UI.
     *
     * @param post the post to update the like status for
     */
    private void bindLikes(DbRow post) {
        String sourceType = post.getOrDefault("SourceType", "");
        if (likesDisabled) {
            likeContainer.setVisibility(View.GONE);
        } else {
            String likeCount = post.values.get("LikeCount");
            if (StringUtils.isEmpty(likeCount)) {
                likeContainer.setVisibility(View.GONE);
            } else {
                likeContainer.setVisibility(View.VISIBLE);
                // Likes on Twitter, Instagram and Facebook posts are shown but cannot be toggled.
                // A post without a SourceType is a native one.
                switch (sourceType) {
                    case "twitter":
                    case "instagram":
                    case "facebook":
                        likeContainer.setEnabled(false);
                        likeContainer.setOnClickListener(null);
                        break;
                    default:
                        likeContainer.setEnabled(true);
                        likeContainer.setOnClickListener(this);
                        break;
                }
                likeContainer.setTag(post);
                likeCountView.setText(likeCount);
                likeContainer.setContentDescription(String.format(Localizer.getString("activityfeed_message_users_liked"), likeCount));
                likeIcon.setContentDescription(Localizer.getString("general_action_like"));
            }
            String liked = post.values.get("Like");
            // The icon stays at full alpha only when a count exists and Like is "1". A missing
            // count or a Like of "0" dims it to 0.2; any other value leaves the alpha unchanged.
            if (StringUtils.isEmpty(likeCount) == false && "0".equals(liked) == false) {
                if ("1".equals(liked)) {
                    likeIcon.setAlpha(1.0f);
                }
            } else {
                likeIcon.setAlpha(0.2f);
            }
            if (getViewSafe() == null)
                return;
            if (StringUtils.isEmpty(likeCount)) {
                getViewSafe().findViewById(R.id.view_detail).setVisibility(View.GONE);
                getViewSafe().findViewById(R.id.view_detail_separator).setVisibility(View.GONE);
                return;
            }
            final String lastLike = post.values.get("LastLike");
            int likeCountValue = 0;
            try {
                // A count that is not a number is treated as 0, which hides the "liked by"
                // summary.
                likeCountValue = Integer.valueOf(likeCount);
            } catch (NumberFormatException ignored) {

            }
            if (likeCountValue > 0 && !StringUtils.isEmpty(lastLike)) {
                getViewSafe().findViewById(R.id.view_detail).setVisibility(View.VISIBLE);
                getViewSafe().findViewById(R.id.view_detail_separator).setVisibility(View.VISIBLE);
                StringBuilder textBuilder = new StringBuilder();
                textBuilder.append(lastLike);
                // The last liker is named and the rest are counted. For example, with a count of 3
                // the text reads "<LastLike> and 2 others". With a count of 1 only the name is
                // shown.
                int otherLikeCount = likeCountValue - 1;
                if (otherLikeCount > 0) {
                    textBuilder.append(" ").append(Localizer.getString("activityfeed_label_and")).append(" ").append(otherLikeCount).append(" ").append(Localizer.getString("activityfeed_label_others"));
                }
                likeDetailView.setText(textBuilder.toString());
                likeDetailView.setOnClickListener(this);
            } else {
                getViewSafe().findViewById(R.id.view_detail).setVisibility(View.GONE);
                getViewSafe().findViewById(R.id.view_detail_separator).setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The screen registers with the post id, which is only set once the arguments are read in
        // onCreate.
        ScreenRegistry.register(this, ScreenRegistry.buildScreen(
                "103",
                "detail",
                postId));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 with RESULT_OK is handled. The extra must be typed
        // KEY_COMMENT_SUCCESS and carry the comment data.
        if (requestCode == 0 && Activity.RESULT_OK == resultCode) {
            if (data == null) {
                return;
            }
            String screenType = data.getStringExtra("type");
            String comment = data.getStringExtra("KEY_EXTRA_DATA");
            if (StringUtils.isEmpty(screenType) || StringUtils.isEmpty(comment)) {
                return;
            }
            if ("KEY_COMMENT_SUCCESS".equals(screenType)) {
                onCommentAdded(comment);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArgs() != null) {
            postId = getArgs().getString("KEY_EXTRA_DATA", "");
            shareEnabled = getArgs().getBoolean("shareEnabled", false);
        }
        // Without a post ID there is nothing to load, so the host activity is closed.
        if (StringUtils.isEmpty(postId)) {
            Logger.Instance.debug("TC : ActivityFeedFragment", "Detail screen data not available");
            getHostActivity().finish();
            return;
        }
        Analytics.tracker.trackScreen("post", postId, "postDetail");
        setLoading(true);
        setEmpty(true);
        viewModel = ViewModelProviders.of(getHostActivity()).get(ActivityFeedViewModel.class);
        // Server timestamps are read as UTC in the form "yyyy-MM-dd HH:mm:ss". Locale.ENGLISH
        // keeps the digits parseable whatever the device locale is. The same instance is also used
        // by the comments adapter.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The first load uses forceLoadAll and loads the post too, so it starts even though
        // commentOffset is 0.
        loadComments(true, true, commentOffset);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (shareEnabled) {
            // The share item uses id 77, which onOptionsItemSelected checks for.
            MenuItem item = menu.add(0, 77, 0, Localizer.getString("general_action_share"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(ViewUtils.tintIcon(getHostActivity(), R.drawable.ic_holo_share,
                    Localizer.getAttrColor("navigationColor")));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_post_detail, container, false);

        likeDetailView = root.findViewById(R.id.tv_like_detail);
        likeDetailIcon = root.findViewById(R.id.iv_like_detail);

        profileImage = root.findViewById(R.id.iv_profile_picture);
        initialsView = root.findViewById(R.id.tv_initial);
        nameView = root.findViewById(R.id.tv_name);
        postTextView = root.findViewById(R.id.tv_post_text);
        postImage = root.findViewById(R.id.iv_post_image);
        likeContainer = root.findViewById(R.id.view_like);
        likeIcon = root.findViewById(R.id.iv_like);
        likeCountView = root.findViewById(R.id.tv_like);
        replyContainer = root.findViewById(R.id.view_reply);
        replyIcon = root.findViewById(R.id.iv_reply);
        replyCountView = root.findViewById(R.id.tv_reply);
        shareIcon = root.findViewById(R.id.iv_share);
        shareContainer = root.findViewById(R.id.ll_share);
        postTypeIcon = root.findViewById(R.id.iv_post_type);
        reportAbuseIcon = root.findViewById(R.id.iv_report_abuse_post);
        postTimeView = root.findViewById(R.id.tv_post_time);
        commentsCountView = root.findViewById(R.id.tv_comments);
        commentsList = root.findViewById(R.id.rv_comments);
        locationView = root.findViewById(R.id.tv_location);
        postImageTextView = root.findViewById(R.id.view_post_image_text);
        swipeRefresh = root.findViewById(R.id.view_swipe_refresh);

        // The mode types are set in this order to enable the text's clickable kinds. Their values
        // match the cases handled in the click listener below, where CUSTOM is added later by
        // bindPost for mentions.
        postTextView.setModeType(MelvovioTextView.LINK);
        postTextView.setModeType(MelvovioTextView.URL);
        postTextView.setModeType(MelvovioTextView.HASHTAG);
        postTextView.setClickListener(new MelvovioTextView.OnTextClickListener() {
            @Override
            public void onTextClick(Context context, int type, String data, int position, int id) {
                if (StringUtils.isEmpty(data)) {
                    Toast.makeText(context, Localizer.getString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // URL goes through openUrl, which checks for a network connection. LINK goes
                // straight to ShareUtils.openLink.
                switch (type) {
                    case MelvovioTextView.HASHTAG:
                        // hashtag: drop the leading '#'
                        openSourceLink(data.trim().substring(1));
                        break;
                    case MelvovioTextView.URL:
                        openUrl(data);
                        break;
                    case MelvovioTextView.LINK:
                        ShareUtils.openLink(getHostActivity(), data.trim());
                        break;
                    case MelvovioTextView.CUSTOM:
                        openMention(data.trim(), position);
                        break;
                }
            }
        });
        ViewUtils.applyFont((ViewGroup) root);

        textColor = Localizer.getAttrColor("textcolor");
        initialsView.setTextColor(textColor);
        nameView.setTextColor(textColor);
        postTextView.setTextColor(textColor);
        likeCountView.setTextColor(textColor);
        replyCountView.setTextColor(textColor);
        postTimeView.setTextColor(textColor);
        commentsCountView.setTextColor(textColor);
        locationView.setTextColor(textColor);

        postImage.setOnClickListener(this);

        String label = Localizer.getString("general_label_image");
        profileImage.setContentDescription(label);
        postImage.setContentDescription(label);
        postTypeIcon.setContentDescription(label);
        shareIcon.setContentDescription(Localizer.getString("general_action_share"));

        reportAbuseIcon.setContentDescription(label);
        reportAbuseIcon.setOnClickListener(this);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The running load is cancelled here so that it does not bind into views that are no
        // longer shown.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Dropping the list makes loadNextComments do nothing and makes the adapter report zero
        // items until a new page arrives.
        comments = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sharing from the menu requires a loaded post and a logged-in user. Otherwise a login
        // prompt is shown.
        if (item.getItemId() == 77) {
            if (post == null)
                return super.onOptionsItemSelected(item);
            if (isUserLoggedIn()) {
                shareOrRequestPermission(post);
            } else {
                showLoginPrompt();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 77 is the code used both when requesting the permission and for the share menu item. The
        // stored item is cleared whether or not access was granted.
        if (requestCode == 77) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sharePost(pendingShareItem);
            }
            pendingShareItem = null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_name:
            case R.id.ll_profile_picture:
                if (post == null) {
                    return;
                }
                openPostProfile(post);
                break;
            case R.id.iv_post_image:
                openPictureViewer(post);
                break;
            case R.id.view_like:
                if (post == null) {
                    return;
                }
                if (isUserLoggedIn()) {
                    toggleLike(post);
                } else {
                    showLoginPrompt();
                }
                break;
            case R.id.view_reply:
                if (post == null) {
                    return;
                }
                if (isUserLoggedIn()) {
                    openCommentScreen(post);
                } else {
                    showLoginPrompt();
                }
                break;
            case R.id.ll_share:
                if (post == null) {
                    return;
                }
                if (isUserLoggedIn()) {
                    shareOrRequestPermission(post);
                } else {
                    showLoginPrompt();
                }
                break;
            case R.id.tv_like_detail:
                if (post == null) {
                    return;
                }
                openLikedBy(post.values.get("PostId"));
                break;
            case R.id.view_on_social:
                onSocialClicked(post);
                break;
            case R.id.iv_report_abuse_post:
                // The report target is taken from the shared view model after the post is selected
                // in it.
                viewModel.selectPost(post);
                new ReportDialog(getHostActivity(), viewModel.getReportTarget(), reportListener).show();
        }
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // A fixed light grey background lies behind the post and comment cards.
        root.setBackgroundColor(Color.parseColor("#eeeeee"));
        int color = Localizer.getAttrColor("actionImageOverlayColor");
        likeDetailView.setTextColor(color);
        Drawable drawable = ViewUtils.tintIcon(getContext(), R.drawable.liked, color);
        likeDetailIcon.setImageDrawable(drawable);
        swipeRefresh.setOnRefreshListener(this);
    }

    @Override
    public boolean onBackPressed() {
        // A result is set only when a like or comment changed something, so the feed can update
        // its row without a reload. Each extra is added only when it is non-empty.
        if (StringUtils.isEmpty(likeCount) == false ||
                StringUtils.isEmpty(replyCount) == false ||
                StringUtils.isEmpty(likedByUser) == false) {
            Intent intent = new Intent();
            intent.putExtra("type", "KEY_UPDATE_POST");
            if (!StringUtils.isEmpty(likeCount)) {
                intent.putExtra("KEY_LIKE_COUNT", likeCount);
            }
            if (!StringUtils.isEmpty(replyCount)) {
                intent.putExtra("KEY_COMMENT_COUNT", replyCount);
            }
            if (!StringUtils.isEmpty(likedByUser)) {
                intent.putExtra("KEY_POST_LIKED_BY_USER", likedByUser);
            }
            getHostActivity().setResult(Activity.RESULT_OK, intent);
            return super.onBackPressed();
        }
        return super.onBackPressed();
    }

    @Override
    public void onRefresh() {
        // Refresh resets paging to the first page and reloads the post, replacing any running
        // load.
        commentOffset = 0;
        loadComments(true, true, commentOffset);
        // The spinner is hidden right after the reload starts, not when it finishes.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * RecyclerView adapter for displaying comments associated with a post.
     * <p>
     * This adapter reads the comments from the fragment and binds their data to ViewHolders.
     * </p>
     */
    private static class CommentsAdapter extends RecyclerView.Adapter<CommentViewHolder> {
        private int textColor;
        private WeakReference<ActivityFeedDetailFragment> fragmentRef;

        private CommentsAdapter(ActivityFeedDetailFragment fragment, int textColor) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View root = inflater.inflate(R.layout.layout_post_comment_item, parent, false);
            return new CommentViewHolder(root, textColor);
        }

        @Override
        public void onBindViewHolder(CommentViewHolder holder, int position) {
            // The fragment is held weakly so that a pending bind does not keep a closed screen
            // alive. When the fragment has been collected, the row is left unbound.
            if (fragmentRef.get() == null) {
                return;
            }
            // The adapter keeps no copy of the data. It reads the fragment's comments list
            // directly, so every change to that list must be followed by a refresh of the adapter.
            final DbRow comment = fragmentRef.get().comments.get(position);
            String firstName = comment.values.get("FirstName");
            String lastName = comment.values.get("name");
            String imageUrl = comment.values.get("imageurl");
            if (StringUtils.isEmpty(imageUrl)) {
                holder.profileImage.setVisibility(View.GONE);
                holder.initialsView.setVisibility(View.VISIBLE);
                holder.initialsView.setText(StringUtils.initials(firstName, lastName));
            } else {
                holder.profileImage.setVisibility(View.VISIBLE);
                holder.initialsView.setVisibility(View.GONE);
                if(fragmentRef.get()!=null)
                ImageLoader.loadInto(holder.profileImage, imageUrl, R.drawable.icon_exhibitors);
            }
            StringBuilder name = new StringBuilder();
            if (!StringUtils.isEmpty(firstName)) {
                name.append(firstName).append(" ");
            }
            if (!StringUtils.isEmpty(lastName)) {
                name.append(lastName);
            }
            if (StringUtils.isEmpty(name.toString())) {
                String userName = comment.getString("UserName", "");
                if (!StringUtils.isEmpty(userName)) {
                    name.append(userName);
                }
            }
            holder.nameView.setText(name);
            final String commentText = comment.values.get("PostText");
            if (StringUtils.isEmpty(commentText)) {
                holder.textView.setVisibility(View.GONE);
            } else {
                holder.textView.setVisibility(View.VISIBLE);
                String postText = StringUtils.decodeHtml(commentText);
                holder.textView.setText(postText);
                ViewUtils.linkify(holder.textView, postText);
            }

            String uploadDate = comment.values.get("TimeStampCreated");
            if (StringUtils.isEmpty(uploadDate)) {
                holder.timeView.setVisibility(View.GONE);
            } else {
                holder.timeView.setVisibility(View.VISIBLE);
                // The raw server timestamp is shown first. It is replaced by the relative time
                // when parsing succeeds, and the row is hidden when parsing fails.
                holder.timeView.setText(uploadDate);
                if (fragmentRef.get() != null) {
                    try {
                        Date date = fragmentRef.get().dateFormat.parse(uploadDate);
                        long ts = date.getTime();
                        String timeAgo = DateUtils.formatTime(ts);
                        holder.timeView.setVisibility(View.VISIBLE);
                        holder.timeView.setText(timeAgo);
                    } catch (ParseException exception) {
                        holder.timeView.setVisibility(View.GONE);
                    }
                }
            }
            holder.reportIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reporting a comment goes through the same view model and dialog as reporting
                    // the post.
                    fragmentRef.get().viewModel.selectPost(comment);
                    new ReportDialog(fragmentRef.get().getHostActivity(),
                            fragmentRef.get().viewModel.getReportTarget(),
                            fragmentRef.get().reportListener).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 after the fragment has been collected or before comments exist, which
            // keeps the list empty rather than failing.
            if (fragmentRef.get() != null && fragmentRef.get().comments != null)
                return fragmentRef.get().comments.size();
            else return 0;
        }
    }

    /**
     * An AsyncTask that reads the activity feed settings, optionally loads the post,
     * and loads a page of its comments.
     */
    private static class PostDetailTask extends AsyncTask<String, DbRow, List<DbRow>> {

        private WeakReference<ActivityFeedDetailFragment> fragment;
        private boolean loadPost;
        private int commentOffset;

        private PostDetailTask(ActivityFeedDetailFragment fragment, boolean loadPost, int offset) {
            this.fragment = new WeakReference<>(fragment);
            this.loadPost = loadPost;
            this.commentOffset = offset;
        }

        @Override
        protected List<DbRow> doInBackground(String... postId) {
            if (fragment.get() == null) {
                return null;
            }
            DbRow settings = Database.getRow(
                    "activityfeedsettings",
                    "eventid",
                    AppConfig.getInstance().getEventId());
            String likeDisabled = settings.getString("disable_likes", "0");
            fragment.get().likesDisabled = "1".equals(likeDisabled);
            String commentDisabled = settings.getString("disable_comments", "0");
            fragment.get().commentsDisabled = "1".equals(commentDisabled);
            // The post is published as progress before the comments are fetched, so the header
            // binds while the comment request is still running. This only happens when the caller
            // asked for the post (loadPost).
            if (loadPost) {
                DbRow row = new PostApi().fetchPost(fragment.get().getContext().getApplicationContext(), postId[0]);
                publishProgress(row);
            }
            // A cancel that arrives during the post fetch skips the comment request. onCancelled
            // then receives null, and showComments ignores a null list.
            if (isCancelled()) {
                return null;
            }
            return new PostApi().fetchComments(fragment.get().getContext().getApplicationContext(), postId[0], String.valueOf(commentOffset));
        }

        public int getCommentOffset() {
            return commentOffset;
        }

        @Override
        protected void onProgressUpdate(DbRow... values) {
            super.onProgressUpdate(values);
            if (fragment.get() == null || values[0] == null) {
                Logger.Instance.debug("TC: ActivityFeedFragment", "Post Details UI Or Details not available");
                return;
            }
            fragment.get().bindPost(values[0]);
        }

        @Override
        protected void onPostExecute(List<DbRow> comments) {
            super.onPostExecute(comments);
            if (fragment.get() == null) {
                Logger.Instance.debug("TC: ActivityFeedFragment", "Comments UI not available");
                return;
            }
            // The first page replaces the list; a next page is added after the comments already
            // shown, so the next offset is the number of comments held.
            fragment.get().showComments(comments, commentOffset == 0);
        }

        @Override
        protected void onCancelled(List<DbRow> comments) {
            super.onCancelled(comments);
            if (fragment.get() == null) {
                Logger.Instance.debug("TC: ActivityFeedFragment", "Comments UI not available");
                return;
            }
            fragment.get().showComments(comments, true);
        }
    }

    /**
     * ViewHolder holding the views of one comment item in the RecyclerView.
     */
    private static class CommentViewHolder extends RecyclerView.ViewHolder {

        private RoundedImageView profileImage;
        private TextView nameView;
        private TextView timeView;
        private TextView textView;
        private TextView initialsView;
        private ImageView reportIcon;

        /**
         * Constructs a new CommentViewHolder.
         *
         * @param itemView the view of the comment item
         * @param textColor the color to apply to text elements
         */
        public CommentViewHolder(View itemView, int textColor) {
            super(itemView);
            timeView = itemView.findViewById(R.id.tv_comment_time);
            profileImage = itemView.findViewById(R.id.iv_comment_user_profile_picture);
            initialsView = itemView.findViewById(R.id.tv_comment_user_initial);
            nameView = itemView.findViewById(R.id.tv_comment_user_name);
            textView = itemView.findViewById(R.id.tv_comment);
            reportIcon = itemView.findViewById(R.id.image_view_show_report_dialog_comments);
            ViewUtils.applyFont((ViewGroup) itemView);
            timeView.setTextColor(textColor);
            initialsView.setTextColor(textColor);
            nameView.setTextColor(textColor);
            textView.setTextColor(textColor);
            textView.setLinkTextColor(Color.BLUE);
        }
    }

}
