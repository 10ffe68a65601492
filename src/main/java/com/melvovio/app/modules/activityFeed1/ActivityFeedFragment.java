/*
 * Shows an event's activity feed: a background task loads one page of posts at a time, formats
 * each row, and merges the result into the shared `posts` list that the adapter reads on every
 * bind. The next page is requested when the outer scroll view reaches its bottom, with the offset
 * kept in `totalPostCount`. A horizontal strip of active polls and the signed-in registrant's
 * avatar are filled in alongside. `onCreate` must set up the date format and filter flags before
 * it starts the first load, because `formatPost` runs on the task's thread and reads them. Results
 * from screens this fragment opens come back through `onActivityResult` and update rows in place.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DateUtils;
import com.melvovio.app.utils.DbRow;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.Modules;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.OptionItem;
import com.melvovio.app.utils.Permissions;
import com.melvovio.app.utils.Session;
import com.melvovio.app.utils.ShareUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TranslationUtils;
import com.melvovio.app.utils.UrlUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.MelvovioTextView;
import com.melvovio.app74037403.R;

import database.Database;
import localization.Localizer;
import polls.PollAdapter;
import polls.PollListener;
import polls.PollLoader;
import preferences.Preferences;
import viewmodels.ActivityFeedViewModel;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for pull-to-refresh and for poll events, and owns the two background tasks and the share
 * task it starts, cancelling an older one before starting a new one.
 */
public class ActivityFeedFragment extends BaseFragment
	implements SwipeRefreshLayout.OnRefreshListener,
	PollListener {

	/**
	 * Parses the server's "yyyy-MM-dd HH:mm:ss" timestamps as UTC; it is created in `onCreate`,
	 * and while it is null the adapter hides post times.
	 */
	private SimpleDateFormat dateFormat;
	private ShareUtils.ShareTask shareTask;
	/**
	 * Stored so a second registrant load, or `onDestroy`, can cancel the running one.
	 */
	private RegistrantTask registrantTask;
	/**
	 * The one post load in flight; `loadPosts` and `loadPostsForHashtag` compare its page with a
	 * new request to skip duplicates or cancel it.
	 */
	private PostLoadTask loadTask;

	/**
	 * Offset of the next page request: 0 for a fresh load after a sort, filter or refresh, and
	 * `totalPostCount` when scrolling for more.
	 */
	private int pageOffset = 0;
	private String topicId;
	/**
	 * Either "mostrecent" or "mostpopular", as set by `applySort`, and passed unchanged to every
	 * load.
	 */
	private String sortOrder = "mostrecent";
	/**
	 * The adapter's only data source, read by position on each bind; a refresh replaces the whole
	 * list, paging appends to it, and `onDestroyView` sets it to null.
	 */
	private volatile List<DbRow> posts = Collections.synchronizedList(new ArrayList<>());
	private List<PollObject> polls;
	/**
	 * Running sum of the post counts reported in each page's leading count row; it becomes the
	 * offset for the next scroll load.
	 */
	private int totalPostCount;
	/**
	 * Social post count from the latest count row; when it reaches `PostApi.PAGE_SIZE`, a scroll
	 * load forces a same-page request through.
	 */
	private int socialCount;

	private boolean includeOrganizer = true;
	private boolean includeSpeaker = true;
	private boolean includeAttendee = true;
	private boolean showFacebook = true;
	private boolean showTwitter = true;
	/**
	 * Written by `PostLoadTask` from the event's feed settings on each load, and read by the
	 * adapter to hide the like and reply views.
	 */
	private boolean likesDisabled = false;
	private boolean commentsDisabled = false;
	/**
	 * Set at the end of `onCreate` when either poll module is enabled; it gates the poll strip in
	 * `onCreateView`, `updatePollVisibility` and `onPostsLoaded`.
	 */
	private boolean hasPolls;
	/**
	 * True when the arguments ask for a hashtag feed; such a feed loads by `hashtag`, has no sort
	 * or filter menu and no pull-to-refresh.
	 */
	private boolean isHashtagFeed = false;

	// region views
	private RoundedImageView profileImageView;
	private TextView initialsView;
	private TextView postHintView;
	private RecyclerView postsView;
	private RecyclerView pollsView;
	private SwipeRefreshLayout swipeRefresh;
	private PollAdapter pollAdapter;
	private ImageView postTypeIcon;
	private RelativeLayout pollVoteLayout;
	private View sideLine;
	private PostAdapter postAdapter;
	/**
	 * These icons are filled in by `PostLoadTask` on its thread before the first bind, tinted with
	 * the action overlay color.
	 */
	private Drawable defaultIcon, speakerIcon, attendeeIcon, organizerIcon;
	private Drawable facebookIcon, twitterIcon, instagramIcon;
	private int textColor;
	private View pendingShareView;
	private ActivityFeedViewModel dataStore;
	private boolean shareEnabled = false;
	/**
	 * `replyPost` is the row whose comment screen is open, `currentPost` the row opened in detail,
	 * and `pendingSharePost` the row waiting for the storage permission; each is cleared when its
	 * result comes back.
	 */
	private DbRow replyPost, currentPost, pendingSharePost;
	private String hashtag;
	private final String imageLabel = Localizer.getString("general_label_image");
	// endregion

	private void showRegistrant(DbRow registrant) {
		// A null registrant reaches this point when the registrant task could not load one; the
		// header is then left as it is.
		if (registrant == null) {
			Logger.Console.debug("ActivityFeedFragment",
				"Activity Feed UI : Registrant details not found");
		} else {
			String firstName = registrant.get("firstname");
			String surName = registrant.get("name");
			String profileImageUrl = registrant.getOrDefault("imageurl", "");

			// With no image URL the initials take the avatar's place; for example, first name "Al"
			// and surname "Cy" would show the initials built by `StringUtils.getInitials`.
			if (StringUtils.isEmpty(profileImageUrl)) {
				profileImageView.setVisibility(View.GONE);
				initialsView.setVisibility(View.VISIBLE);

				String shortName = StringUtils.getInitials(firstName, surName);
				initialsView.setText(shortName);
			} else {
				initialsView.setVisibility(View.GONE);
				profileImageView.setVisibility(View.VISIBLE);

				ImageLoader.loadWithPlaceholder(
					profileImageView,
					profileImageUrl,
					R.drawable.icon_exhibitors);
				profileImageView.setContentDescription(imageLabel);
			}
		}
	}

	private void openPicture(DbRow post) {
		Analytics.INSTANCE.trackAction(
			"showpicture",
			"post",
			post.values.get("PostId"));

		String firstName = post.values.get("FirstName");
		String lastName = post.values.get("name");

		// Rows with no first or last name fall back to `UserName`, so the picture screen always
		// receives some name text.
		if (StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName)) {
			firstName = post.getOrDefault("UserName", "");
		}

		String postType = post.values.get("Type");
		String imageUrl = "";
		// Only picture posts pass a post image; other posts open the screen with just the author's
		// name and profile URL.
		if (!StringUtils.isEmpty(postType) &&
			"picture".equals(postType)) {
			imageUrl = post.values.get("PostImage");
		}

		Intent intent = new Intent();
		intent.putExtra("KEY_FIRST_NAME", firstName);
		intent.putExtra("KEY_LAST_NAME", lastName);
		intent.putExtra("KEY_PROFILE_URL", post.values.get("imageurl"));
		if (!StringUtils.isEmpty(imageUrl)) {
			intent.putExtra("KEY_IMAGE_URL", imageUrl);
		}

		Navigator.open(getActivity(), intent, Navigator.PICTURE_DETAIL, " ", Navigator.LaunchMode.Activity, true);
	}

	private void openPostDetail(DbRow post, boolean sharePost) {

		// Remembered so that a "KEY_UPDATE_POST" result from the detail screen can write new
		// counts back into this same row.
		currentPost = post;
		Intent intent = new Intent();
		intent.putExtra("KEY_EXTRA_DATA", post.values.get("PostId"));
		intent.putExtra("shareEnabled", sharePost);
		String title = Localizer.getString("attendee_title_detail");
		Navigator.open(getActivity(), intent, Navigator.POST_DETAIL, title, Navigator.LaunchMode.Activity, true);
	}

	/**
	 * `type` selects the screen mode: comments open it with 1 and the post id, a new post opens it
	 * with 2 and the topic id.
	 */
	private void openPostScreen(int type, String title, String extraData) {
		Intent intent = new Intent();
		intent.putExtra("KEY_SCREEN_TYPE", type);
		intent.putExtra("shareEnabled", shareEnabled);
		intent.putExtra("KEY_EXTRA_DATA", extraData);
		Navigator.open(getActivity(), intent, Navigator.ADD_POST, title, Navigator.LaunchMode.Activity, true);
	}

	private void showSortMenu() {
		// The option ids 3 and 4 are the ones `applySort` switches on.
		List<OptionItem> sortOptions = new ArrayList<>(2);
		sortOptions.add(new OptionItem(
			3, Localizer.getString("activityfeed_action_most_recent")));
		sortOptions.add(new OptionItem(
			4, Localizer.getString("activityfeed_action_most_popular")));

		AlertDialogs.showOptions(getContext(), sortOptions, new AlertDialogs.OptionListener() {
			@Override
			public void onOptionSelected(int id, String title) {
				applySort(id);
			}
		});
	}

	private void formatPost(DbRow post) {
		String firstName = post.values.get("FirstName");
		String lastName = post.values.get("name");

		// Stored as a derived key so the adapter can show the name without joining it on every
		// bind.
		String fullName = StringUtils.join(" ", firstName, lastName);
		post.put("FULL_NAME", fullName);

		String date = post.values.get("TimeStampCreated");
		if (!StringUtils.isEmpty(date)) {
			try {
				// dateFormat is set to UTC in onCreate, so the server timestamps are read as UTC before
				// they are turned into relative times. Rows are formatted on the load task's thread
				// and new posts on the main thread, so each parse uses its own copy.
				Date d = ((SimpleDateFormat) dateFormat.clone()).parse(date);
				long longDate = d.getTime();
				date = DateUtils.formatTimeAgo(longDate);
				// The raw timestamp is overwritten with relative text, so a row is formatted once;
				// a value that fails to parse is left as it was.
				post.put("TimeStampCreated", date);
			} catch (ParseException ignored) {
			}
		}

		String postText = post.values.get("PostText");
		if (!StringUtils.isEmpty(postText)) {
			try {
				// Post text arrives URL-encoded; for example "Hello%20%23event+now" decodes to
				// "Hello #event now", because `URLDecoder` also turns '+' into a space. Text that
				// fails to decode is kept unchanged.
				postText = URLDecoder.decode(postText, "UTF-8");
				post.put("PostText", postText);
			} catch (Exception ignored) {
			}
		}
	}

	private void updatePollVisibility() {
		// With no connection nothing is changed, so the poll area keeps whatever visibility it
		// had.
		if (hasPolls && NetworkUtils.hasConnection(getActivity())) {
			// Polls belong only to the general feed: an empty topic id or "TOPIC_ID_GENERAL_"
			// loads them, while any other topic hides the poll area.
			if ((StringUtils.isEmpty(topicId)) || "TOPIC_ID_GENERAL_".equals(topicId)) {
				new PollLoader(this).load();
				pollVoteLayout.setVisibility(View.VISIBLE);
			} else {
				pollVoteLayout.setVisibility(View.GONE);
			}
		}
	}

	private void reloadPosts() {
		// `posts` is null between `onDestroyView` and the next load, so scroll events then request
		// nothing.
		if (posts == null) return;

		// The next page starts after every post counted so far; for example, pages reporting 20
		// and then 15 posts make the next request start at 35.
		pageOffset = totalPostCount;
		if (isHashtagFeed) {
			loadPostsForHashtag(false, pageOffset, sortOrder, hashtag, true);
		} else {
			loadPosts(
				false,
				pageOffset,
				sortOrder,
				includeOrganizer,
				includeAttendee,
				includeSpeaker,
				showFacebook,
				showTwitter,
				false,
				true,
				socialCount >= PostApi.PAGE_SIZE);
		}
	}

	/**
	 * Null rows are skipped, and a row matches only when it has a `PostId` equal to `id`; with an
	 * empty list the result is false.
	 */
	public static boolean containsPost(List<DbRow> posts, String id) {
		for (DbRow post : posts) {
			if (post == null) continue;
			if (post.has("PostId") &&
				post.get("PostId").equals(id)) {
				return true;
			}
		}

		return false;
	}

	private List<PollObject> loadActivePolls() {
		List<PollObject> pollList = new ArrayList<>();
		// Only polls flagged for the feed and active for the current event come back from the
		// table; their date windows are checked below.
		Cursor cursor = Database.getDatabase().rawQuery("SELECT * FROM votingpolls WHERE votingpolls.showinactivityfeed==1 and votingpolls.isactive==1 and votingpolls.eventid == " + AppConfig.getInstance().getEventId(), null);
		pollList = new PollObject().fromCursor(cursor);
		cursor.close();

		// The loop walks this copy so that inactive polls can be removed from `pollList` without
		// changing the list being iterated.
		ArrayList<PollObject> allPolls = new ArrayList<PollObject>();
		allPolls.addAll(pollList);

		for (final PollObject poll : allPolls) {
			String startDate = poll.getStartDate();
			String endDate = poll.getEndDate();

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);

			DbRow dbRow = Database.getRow("events", "id", AppConfig.getInstance().getEventId());
			// The UTC zone is applied only when the event row has a timezone; otherwise the dates
			// are read in the device's default zone.
			if (!StringUtils.isEmpty(dbRow.get("timezone")))
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));


			Date sd = null;
			Date ed = null;
			// A poll whose start or end is the all-zero date has no time window and is kept.
			if (!startDate.equalsIgnoreCase("0000-00-00 00:00:00") && !endDate.equalsIgnoreCase("0000-00-00 00:00:00")) {
				try {
					sd = simpleDateFormat.parse(startDate);
					ed = simpleDateFormat.parse(endDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				long startDateInMs = sd.getTime();
				long endDateInMs = ed.getTime();
				long currentDateInMS = System.currentTimeMillis();

				long timediff1 = currentDateInMS - startDateInMs;
				long timediff2 = endDateInMs - currentDateInMS;

				// Both differences must be strictly positive; for example, with start 10:00, end
				// 12:00 and now 11:00 both are one hour in milliseconds and the poll stays, while
				// at exactly 10:00 it is removed.
				if (timediff1 > 0 && timediff2 > 0) {
					//active. do nothing
				} else {
					//not active, remove it
					pollList.remove(poll);
				}
			}

		}
		return pollList;

	}

	private boolean isLoggedIn() {
		return Preferences.isLoggedIn();
	}

	private void loadPostsForHashtag(
		boolean clearPosts,
		int page,
		String sortOrder,
		String hashtag,
		boolean forceLoad) {

		// A running task for the same page is reused unless the list is being cleared; any other
		// running task is cancelled, so at most one load is in flight.
		if (loadTask != null) {
			if (!clearPosts && page == loadTask.getPage()) {
				Logger.Console.debug("TC : ActivityFeedFragment", "loading post skip : Already loading");
				return;
			} else {
				loadTask.cancel(true);
				loadTask = null;
			}
		}

		loadTask = new PostLoadTask(this, page, sortOrder, hashtag, clearPosts, forceLoad);
		loadTask.execute();
	}

	private void loadPosts(
		boolean clearPosts,
		int page,
		String sortOrder,
		boolean includeOrganizer,
		boolean includeAttendee,
		boolean includeSpeaker,
		boolean includeFacebook,
		boolean includeTwitter,
		boolean showProgress,
		boolean forceLoad,
		boolean forceUpdate) {

		if (loadTask != null) {
			// `forceUpdate` lets a scroll request replace a running task for the same offset
			// instead of being dropped.
			if (!clearPosts && !forceUpdate && page == loadTask.getPage()) {
				Logger.Console.debug("TC : ActivityFeedFragment", "loading post skip : Already loading");
				return;
			} else {
				loadTask.cancel(true);
				loadTask = null;
			}
		}

		// The topic id is not a task constructor argument: it is passed through execute() as
		// params[0].
		loadTask = new PostLoadTask(
			this,
			page,
			sortOrder,
			includeOrganizer,
			includeSpeaker,
			includeAttendee,
			includeFacebook,
			includeTwitter,
			clearPosts,
			showProgress,
			forceLoad);
		loadTask.execute(topicId);
	}

	/**
	 * Called after a comment is posted; for example, "4" becomes "5". An empty or non-numeric
	 * count is left unchanged and the list is not redrawn.
	 */
	private void incrementReplyCount() {
		if (replyPost == null) return;

		String counter = replyPost.values.get("ReplyCount");
		if (StringUtils.isEmpty(counter)) {
			return;
		}

		try {
			int count = Integer.parseInt(counter);
			count++;
			replyPost.values.put("ReplyCount",
				String.valueOf(count));
			if (postAdapter != null) {
				postAdapter.notifyDataSetChanged();
			}
		} catch (NumberFormatException ignored) {
		}
	}

	private void showFilter() {
		// The filter UI lives in the container fragment hosted in `contentbox1`; if another
		// fragment is there, nothing happens.
		Fragment containerFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.contentbox1);
		if (containerFragment instanceof ActivityFeedContainerFragment) {
			((ActivityFeedContainerFragment) containerFragment).showFilter();
		}
	}

	/**
	 * The like call runs on a plain background thread; PostApi hands its result to the callback on
	 * the main thread.
	 */
	private void likePost(Context context, DbRow post, PostApi.PostActionCallback callback) {
		if (!NetworkUtils.isOnline()) {
			Toast.makeText(
				getContext(),
				Localizer.getString("checkin_label_no_internet"),
				Toast.LENGTH_LONG).show();
			return;
		}

		// The callback given here is the one the adapter builds, which copies the new like state
		// into the tapped row.
		new Thread(new Runnable() {
			@Override
			public void run() {
				new PostApi().likePost(context, post, callback);
			}
		}).start();
	}

	/**
	 * Looks up every view of one post row once, so binding only sets values and listeners.
	 */
	private static class PostViewHolder extends RecyclerView.ViewHolder {

		private LinearLayout postDetailLayout;
		private RoundedImageView profileImage;
		private TextView initialsText, nameText;
		private MelvovioTextView postText;
		private ImageView postImage;
		private View likeView;
		private ImageView likeIcon;
		private TextView likeCountText;
		private View replyView;
		private ImageView replyIcon;
		private TextView replyCountText;
		private ImageView shareIcon;
		private ImageView postTypeIcon;
		private TextView postTimeText;
		private ImageView profilePostTypeIcon;
		private TextView locationText;
		private View postImageTextView;
		private View shareLayout;
		private ImageView reportAbuseIcon;

		private PostViewHolder(
			View itemView,
			int textColor,
			String imageDescription,
			String shareDescription) {

			super(itemView);

			postDetailLayout = itemView.findViewById(R.id.view_post_detail);
			profileImage = itemView.findViewById(R.id.iv_profile_picture);
			initialsText = itemView.findViewById(R.id.tv_initial);
			nameText = itemView.findViewById(R.id.tv_name);
			postText = itemView.findViewById(R.id.tv_post_text);
			postImage = itemView.findViewById(R.id.iv_post_image);
			likeView = itemView.findViewById(R.id.view_like);
			likeIcon = itemView.findViewById(R.id.iv_like);
			likeCountText = itemView.findViewById(R.id.tv_like);
			replyView = itemView.findViewById(R.id.view_reply);
			replyIcon = itemView.findViewById(R.id.iv_reply);
			replyCountText = itemView.findViewById(R.id.tv_reply);
			shareIcon = itemView.findViewById(R.id.iv_share);
			postTypeIcon = itemView.findViewById(R.id.iv_post_type);
			postTimeText = itemView.findViewById(R.id.tv_post_time);
			profilePostTypeIcon = itemView.findViewById(R.id.iv_profile_post_type);
			locationText = itemView.findViewById(R.id.tv_location);
			postImageTextView = itemView.findViewById(R.id.view_post_image_text);
			shareLayout = itemView.findViewById(R.id.ll_share);
			reportAbuseIcon = itemView.findViewById(R.id.iv_report_abuse_post);

			// The shared styling is applied first, so the text colors and content descriptions set
			// afterwards are the ones the row keeps.
			ViewUtils.styleViews(((ViewGroup) itemView));

			initialsText.setTextColor(textColor);
			nameText.setTextColor(textColor);
			postText.setTextColor(textColor);
			likeCountText.setTextColor(textColor);
			replyCountText.setTextColor(textColor);
			postTimeText.setTextColor(textColor);
			locationText.setTextColor(textColor);

			profileImage.setContentDescription(imageDescription);
			postImage.setContentDescription(imageDescription);
			postTypeIcon.setContentDescription(imageDescription);

			shareIcon.setContentDescription(shareDescription);
			reportAbuseIcon.setContentDescription(imageDescription);
		}
	}

	/**
	 * The adapter holds the fragment only weakly and reads `posts`, the icons and the feature
	 * flags from it on each call, so changing those fields and calling `notifyDataSetChanged` is
	 * how the list is updated. One click listener serves every tagged view in a row.
	 */
	private static class PostAdapter extends RecyclerView.Adapter<PostViewHolder>
		implements View.OnClickListener {

		private WeakReference<ActivityFeedFragment> fragmentRef;
		private int textColor, imageSize;
		private boolean showShareButton;
		private String likedUsersFormat = Localizer.
			getString("activityfeed_message_users_liked");
		private String commentedUsersFormat = Localizer.
			getString("activityfeed_message_users_commented");
		private String imageDescription, shareLabel, likeLabel, commentLabel;

		private PostAdapter(
			ActivityFeedFragment fragment,
			int textColor,
			boolean showShareButton,
			String imageDescription) {

			fragmentRef = new WeakReference<>(fragment);
			this.textColor = textColor;
			this.showShareButton = showShareButton;
			// Bounding size for portrait images: the screen width minus 40 dp, for example 1080 px
			// minus 105 px gives 975 px when 40 dp comes to 105 px.
			imageSize = fragment.getResources().getDisplayMetrics().widthPixels - ViewUtils.dpToPx(40);
			this.imageDescription = imageDescription;
			this.shareLabel = Localizer.getString("general_action_share");
			this.likeLabel = Localizer.getString("general_action_like");
			this.commentLabel = Localizer.getString("activityfeed_action_comment");
		}

		@Override
		public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_activity_feed_post, parent, false);
			return new PostViewHolder(v, textColor, imageDescription, shareLabel);
		}

		@Override
		public void onBindViewHolder(PostViewHolder holder, int position) {
			if (fragmentRef.get() == null) return;
			DbRow post = fragmentRef.get().posts.get(position);

			holder.postText.setModeType(MelvovioTextView.URL);
			holder.postText.setModeType(MelvovioTextView.HASHTAG);
			holder.postText.setModeType(MelvovioTextView.LINK);

			// Mentions arrive as a JSON array of user objects and become tags such as
			// "@First_Last" for the custom text pattern.
			String mentionedUsersJson = post.values.get("Mentions");
			if (!StringUtils.isEmpty(mentionedUsersJson)) {
				try {
					JSONArray mentionedUsersJsonArray = new JSONArray(mentionedUsersJson);

					int mentionedUserCount = mentionedUsersJsonArray.length();
					if (mentionedUserCount > 0) {
						ArrayList<String> mentionedUserTags = new ArrayList<>(mentionedUserCount);
						for (int i = 0; i < mentionedUserCount; i++) {
							JSONObject userObject = mentionedUsersJsonArray.getJSONObject(i);
							StringBuilder tag = new StringBuilder();

							String user = userObject.optString("FirstName");
							if (!StringUtils.isEmpty(user)) {
								tag.append("@").append(user);
							}

							user = userObject.optString("name");
							if (!StringUtils.isEmpty(user)) {
								if (StringUtils.isEmpty(tag.toString())) {
									tag.append("@");
								} else {
									tag.append("_");
								}
								tag.append(user);
							}

							// Spaces become underscores so each tag is one token; for example,
							// FirstName "Al B" with name "Cy" yields "@Al B_Cy" and then
							// "@Al_B_Cy". A user with neither name adds an empty tag.
							mentionedUserTags.add(tag.toString().replaceAll(" ", "_"));
						}

						if (!mentionedUserTags.isEmpty()) {
							holder.postText.setModeType(MelvovioTextView.CUSTOM);
							holder.postText.setCustomPattern(mentionedUserTags);
						}
					}
				} catch (JSONException ignored) {
				}
			}

			String firstName = post.values.get("FirstName");
			String lastName = post.values.get("name");
			String profileImageUrl = post.values.get("imageurl");

			if (StringUtils.isEmpty(profileImageUrl)) {
				holder.profileImage.setVisibility(View.GONE);
				holder.initialsText.setVisibility(View.VISIBLE);

				String shortName = StringUtils.getInitials(firstName, lastName);
				holder.initialsText.setText(shortName);
			} else {
				holder.profileImage.setVisibility(View.VISIBLE);
				holder.initialsText.setVisibility(View.GONE);
				if (fragmentRef.get() != null) {
					ImageLoader.loadWithPlaceholder(
						holder.profileImage,
						profileImageUrl,
						R.drawable.icon_exhibitors);
				}
			}

			holder.nameText.setText(post.values.get("FULL_NAME"));

			String postText = post.values.get("PostText");

			if (StringUtils.isEmpty(postText)) {
				holder.postText.setVisibility(View.GONE);
			} else {
				holder.postText.setVisibility(View.VISIBLE);
				// HTML entities are unescaped first, and then any remaining "&#39;" is turned into
				// an apostrophe.
				postText = StringUtils.unescapeHtml(postText);
				if (postText.contains("&#39;")) {
					postText = postText.replace("&#39;", "'");
				}
				holder.postText.setText(postText);
				// The post rides on the view's tag so `onClick` can tell which row was tapped.
				holder.postText.setTag(post);
				holder.postText.setOnClickListener(this);
			}

			String postImageUrl = "";
			String postType = post.values.get("Type");
			if (!StringUtils.isEmpty(postType) && "picture".equals(postType)) {
				postImageUrl = post.values.get("PostImage");
			}

			if (StringUtils.isEmpty(postImageUrl)) {
				holder.postImage.setVisibility(View.GONE);
			} else {
				if (fragmentRef.get() != null) {
					String widthStr = post.values.get("width");
					String heightStr = post.values.get("height");

					holder.postImage.setVisibility(View.VISIBLE);
					if (StringUtils.isEmpty(widthStr) || StringUtils.isEmpty(heightStr)) {
						ImageLoader.load(holder.postImage, postImageUrl);
					} else {
						// A width that fails to parse is reset to 0, and height stays 0 if its own
						// parse never ran, so bad sizes fall into the plain load below.
						int width = 0, height = 0;

						try {
							width = Integer.parseInt(widthStr);
							height = Integer.parseInt(heightStr);
						} catch (NumberFormatException ignored) {
							width = 0;
						}

						if (height == 0 && width == 0) {
							ImageLoader.load(holder.postImage, postImageUrl);
						} else {
							// Landscape images load as they are; portrait and square ones, such as
							// 600x800 or 500x500, are bounded to `imageSize` on both sides, while
							// 800x600 loads plainly.
							if (width > height) {
								ImageLoader.load(holder.postImage, postImageUrl);
							} else {
								// Assume portrait and load with bounded width & height
								ImageLoader.loadResized(
									holder.postImage,
									postImageUrl,
									imageSize,
									imageSize);
							}
						}
					}
				}

				holder.postImage.setTag(post);
				holder.postImage.setOnClickListener(this);
			}

			String location = post.getOrDefault("Location", "");
			if (StringUtils.isEmpty(location)) {
				holder.locationText.setVisibility(View.GONE);
			} else {
				try {
					// Locations are URL-encoded like post text; a value that fails to decode is
					// shown raw.
					location = URLDecoder.decode(location, "UTF-8");
				} catch (Exception ignored) {
				}
				holder.locationText.setVisibility(View.VISIBLE);
				holder.locationText.setText(location);
			}

			String likeCount;

			String type = post.getOrDefault("SourceType", "");

			// Both flags are set by `PostLoadTask` before the rows it loaded are bound.
			if (fragmentRef.get().likesDisabled) {
				holder.likeView.setVisibility(View.GONE);
			} else {
				likeCount = post.values.get("LikeCount");
				if (StringUtils.isEmpty(likeCount)) {
					holder.likeView.setVisibility(View.GONE);
				} else {
					holder.likeView.setVisibility(View.VISIBLE);
					// A post without a SourceType is a native one. Posts from social sources show
					// their counts but cannot be liked or replied to in the app.
					switch (type) {
						case "twitter":
						case "instagram":
						case "facebook":
							holder.likeView.setEnabled(false);
							holder.likeView.setOnClickListener(null);
							break;
						default:
							holder.likeView.setEnabled(true);
							holder.likeView.setOnClickListener(this);
							break;
					}
					holder.likeView.setTag(post);
					holder.likeCountText.setText(likeCount);
					holder.likeIcon.setContentDescription(likeLabel);
					holder.likeView.setContentDescription(String.format(likedUsersFormat, likeCount));
				}

				String value = post.values.get("Like");
				// The icon is dimmed when there is no count or the user has not liked the post,
				// and full when `Like` is "1"; any other value leaves the alpha the recycled row
				// already had.
				if (StringUtils.isEmpty(likeCount) || "0".equals(value)) {
					holder.likeIcon.setAlpha(0.2f);
				} else if ("1".equals(value)) {
					holder.likeIcon.setAlpha(1f);
				}
			}

			if (fragmentRef.get().commentsDisabled) {
				holder.replyView.setVisibility(View.GONE);
			} else {
				String replyCount = post.values.get("ReplyCount");
				if (StringUtils.isEmpty(replyCount)) {
					holder.replyView.setVisibility(View.GONE);
				} else {
					holder.replyView.setVisibility(View.VISIBLE);
					switch (type) {
						case "twitter":
						case "instagram":
						case "facebook":
							holder.replyView.setEnabled(false);
							holder.replyView.setOnClickListener(null);
							break;
						default:
							holder.replyView.setEnabled(true);
							holder.replyView.setOnClickListener(this);
							break;
					}
					holder.replyView.setTag(post);

					holder.replyView.setContentDescription(String.format(commentedUsersFormat, replyCount));
					holder.replyIcon.setContentDescription(commentLabel);
					// The reply icon is always drawn dimmed, whatever the count.
					holder.replyIcon.setAlpha(0.2f);

					holder.replyCountText.setText(replyCount);
				}
			}

			if (showShareButton) {
				holder.shareLayout.setVisibility(View.VISIBLE);
				holder.shareLayout.setTag(post);
				// A second tag carries the row's image-and-text view, which `onShareClick` checks
				// by id and the share task receives.
				holder.shareLayout.setTag(R.id.view_post_image_text, holder.postImageTextView);
				holder.shareLayout.setOnClickListener(this);
			} else {
				holder.shareLayout.setVisibility(View.GONE);
			}

			String timeStamp = post.values.get("TimeStampCreated");
			// The time shown is the relative text that `formatPost` already wrote into the row.
			if (StringUtils.isEmpty(timeStamp) || fragmentRef.get().dateFormat == null) {
				holder.postTimeText.setVisibility(View.GONE);
			} else {
				holder.postTimeText.setVisibility(View.VISIBLE);
				holder.postTimeText.setText(timeStamp);
			}

			GradientDrawable borderDrawable = null;
			Drawable background = holder.postDetailLayout.getBackground();
			if (background instanceof GradientDrawable) {
				borderDrawable = (GradientDrawable) background;
				// Every row first gets a white border so that a recycled speaker row does not keep
				// the accent border; speaker posts then replace it below.
				borderDrawable.setStroke(2, Color.WHITE);
			}

			holder.profilePostTypeIcon.setVisibility(View.GONE);

			// An empty source type is a native post and gets the default icon; only speaker posts
			// also show the small badge on the profile picture.
			if (StringUtils.isEmpty(type)) {
				holder.postTypeIcon.setImageDrawable(fragmentRef.get().defaultIcon);
			} else {
				switch (type) {
					case "facebook":
						holder.postTypeIcon.setImageDrawable(fragmentRef.get().facebookIcon);
						break;
					case "twitter":
						holder.postTypeIcon.setImageDrawable(fragmentRef.get().twitterIcon);
						break;
					case "instagram":
						holder.postTypeIcon.setImageDrawable(fragmentRef.get().instagramIcon);
						break;
					case "speaker":
						holder.postTypeIcon.setImageDrawable(fragmentRef.get().speakerIcon);
						holder.profilePostTypeIcon.setVisibility(View.VISIBLE);
						holder.profilePostTypeIcon.setImageDrawable(fragmentRef.get().speakerIcon);
						if (borderDrawable != null) {
							borderDrawable.setStroke(2, Localizer.getColor("actionImageOverlayColor"));
						}
						break;
					case "attendee":
						holder.postTypeIcon.setImageDrawable(fragmentRef.get().attendeeIcon);
						break;
					case "organizer":
						holder.postTypeIcon.setImageDrawable(fragmentRef.get().organizerIcon);
						break;
					default:
						holder.postTypeIcon.setImageDrawable(fragmentRef.get().defaultIcon);
						break;
				}
			}

			holder.itemView.setTag(post);
			holder.itemView.setOnClickListener(this);

			// Always add TAG(post) in Report Abuse Flag.
			holder.reportAbuseIcon.setTag(post);
			holder.reportAbuseIcon.setOnClickListener(this);
		}

		@Override
		public int getItemCount() {
			if (fragmentRef.get() != null &&
				fragmentRef.get().posts != null) {
				return fragmentRef.get().posts.size();
			}
			return 0;
		}

		@Override
		public void onClick(View view) {
			if (fragmentRef.get() == null) return;
			// Clicks on views whose tag is not a post row are ignored.
			if (!(view.getTag() instanceof DbRow)) return;

			DbRow post = (DbRow) view.getTag();

			switch (view.getId()) {
				case R.id.iv_report_abuse_post: {
					// The reported post is kept in the activity-scoped view model, and the dialog
					// reads it back from there.
					fragmentRef.get().dataStore.setReportedPost(post);

					new ReportAbuseDialog(fragmentRef.get().getActivity(),
						fragmentRef.get().dataStore.getReportedPost(), fragmentRef.get().contentView).show();
					break;
				}

				case R.id.iv_post_image:
					fragmentRef.get().openPicture(post);
					break;
				case R.id.ll_share:
					if (fragmentRef.get().isLoggedIn()) {
						fragmentRef.get().onShareClick(post, (View) view.getTag(R.id.view_post_image_text));
					} else {
						fragmentRef.get().openLogin();
					}
					break;
				case R.id.tv_post_text:
					fragmentRef.get().openPostDetail(post, showShareButton);
					break;
				case R.id.view_like:
					if (!NetworkUtils.isOnline()) {
						Toast.makeText(
							fragmentRef.get().getContext(),
							Localizer.getString("checkin_label_no_internet"),
							Toast.LENGTH_LONG).show();
						return;
					}

					if (fragmentRef.get().isLoggedIn()) {
						fragmentRef.get().likePost(view.getContext().getApplicationContext(), post, new PostApi.PostActionCallback() {
							@Override
							public void onResult(Object oldRow, Object newRow) {
								// The old and new rows must both be `DbRow`s; only `Like` and
								// `LikeCount` are copied into the row the list already holds, so
								// its other formatted fields stay.
								if (oldRow == null || newRow == null) return;

								DbRow oldPost = null;
								if (oldRow instanceof DbRow) {
									oldPost = (DbRow) oldRow;
								}

								if (newRow instanceof DbRow) {
									DbRow newPost = (DbRow) newRow;

									if (oldPost != null && newPost != null) {
										oldPost.values.put(
											"Like",
											newPost.values.get("Like"));
										oldPost.values.put(
											"LikeCount",
											newPost.values.get("LikeCount"));
										notifyDataSetChanged();
									}
								}
							}

						});
					} else {
						fragmentRef.get().openLogin();
					}
					break;
				case R.id.view_reply:
					if (fragmentRef.get().isLoggedIn()) {
						fragmentRef.get().openComments(post);
					} else {
						fragmentRef.get().openLogin();
					}
					break;
				default:
					fragmentRef.get().openPostDetail(post, showShareButton);
					break;
			}
		}
	}

	/**
	 * Adds a newly created post to the list: at the top when sorted by "mostrecent",
	 * otherwise at the bottom.
	 */
	private void addNewPost(final String postId) {

		// The new post is read back by id and formatted like a loaded row, so its name, time and
		// text look the same as the others.
		DbRow row = new PostApi().getPost(postId);
		formatPost(row);
		// `posts` is null after `onDestroyView`, so a fresh list is made to hold the new row.
		if (posts == null) {
			posts = new ArrayList<>();
		}

		if ("mostrecent" == sortOrder) {
			posts.add(0, row);
		} else {
			posts.add(posts.size(), row);
		}

		// The row stays in the list even with no view; the next view's adapter shows it.
		if (getView() == null) return;

		// Adding a post to an empty feed must swap the empty state for the list and show the side
		// line and type icon again.
		getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
		getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
		sideLine.setVisibility(View.VISIBLE);
		postTypeIcon.setVisibility(View.VISIBLE);
		refreshList(false);
	}

	/**
	 * Kept in `replyPost` so a "KEY_COMMENT_SUCCESS" result can raise this row's reply count.
	 */
	private void openComments(DbRow post) {
		replyPost = post;
		String postId = post.values.get("PostId");
		String title = Localizer.getString("activityfeed_action_comment");
		openPostScreen(1, title, postId);
	}

	private void onShareClick(DbRow post, View shareTextView) {
		// The share needs the row's image-and-text view; any other view stops with a generic error
		// message.
		if (R.id.view_post_image_text != shareTextView.getId()) {
			Toast.makeText(
				getContext(),
				Localizer.getString("general_alert_message_something_wrong"),
				Toast.LENGTH_SHORT).show();
			return;
		}
		// Without storage permission the post and view are parked until
		// `onRequestPermissionsResult` receives request code 77.
		if (Permissions.shouldRequestStorage(getActivity())) {
			pendingSharePost = post;
			pendingShareView = shareTextView;
			Permissions.requestStorage(getActivity(), 77);
		} else {
			sharePost(post, shareTextView);
		}
	}

	private void sharePost(DbRow post, View shareTextView) {
		String postId = post.values.get("PostId");
		Analytics.INSTANCE.trackAction(
			"sharepost",
			"post",
			postId);

		String postType = post.values.get("Type");
		String postImageUrl = "";
		if (!StringUtils.isEmpty(postType) &&
			"picture".equals(postType)) {
			postImageUrl = post.values.get("PostImage");
		}

		// Only one share runs at a time; a new share cancels the previous task.
		if (shareTask != null) {
			shareTask.cancel(true);
			shareTask = null;
		}

		// The link is built from the feed path with the event id in place of %1$s and the post id
		// in place of %2$s.
		String url = String.format(
			UrlUtils.buildUrl(getContext(), "activityfeed2/event/%1$s/post/%2$s"),
			AppConfig.getInstance().getEventId(),
			post.get("PostId"),
			"");
		shareTask = new ShareUtils.ShareTask(this, url, shareTextView, post);
		// A non-picture post passes an empty image URL to the share task.
		shareTask.execute(postImageUrl);
	}

	private void onSortMenuClicked() {
		if (getView() == null || getActivity() == null) return;
		showSortMenu();
	}

	/**
	 * Both sorts restart from offset 0, clear the list and show the loading dialog; "mostpopular"
	 * is refused while offline, while "mostrecent" is not checked.
	 */
	private void applySort(int sortId) {
		switch (sortId) {
			case 3:
				sortOrder = "mostrecent";
				pageOffset = 0;
				loadPosts(
					true,
					pageOffset,
					sortOrder,
					includeOrganizer,
					includeAttendee,
					includeSpeaker,
					showFacebook,
					showTwitter,
					true,
					false,
					false);
				break;
			case 4:
				if (!NetworkUtils.isOnline()) {
					Toast.makeText(
						getContext(),
						Localizer.getString("checkin_label_no_internet"),
						Toast.LENGTH_LONG).show();
					return;
				}

				sortOrder = "mostpopular";
				pageOffset = 0;
				loadPosts(
					true,
					pageOffset,
					sortOrder,
					includeOrganizer,
					includeAttendee,
					includeSpeaker,
					showFacebook,
					showTwitter,
					true,
					false,
					false);
				break;
		}
	}

	/**
	 * Updates the like count, reply count and liked state of the post that was opened in detail.
	 *
	 * @param likeCount  like count
	 * @param replyCount reply count
	 * @param liked      whether the user liked the post
	 */
	private void updatePostCounts(String likeCount, String replyCount, String liked) {
		if (currentPost != null) {

			// When all three values are empty the row is not touched and the list is not redrawn;
			// otherwise only the non-empty ones overwrite the row.
			if (!(StringUtils.isEmpty(likeCount) && StringUtils.isEmpty(replyCount) && StringUtils.isEmpty(liked))) {

				if (!StringUtils.isEmpty(likeCount)) {
					currentPost.values.put("LikeCount", likeCount);
				}

				if (!StringUtils.isEmpty(replyCount)) {
					currentPost.values.put("ReplyCount", replyCount);
				}

				if (!StringUtils.isEmpty(liked)) {
					currentPost.values.put("Like", liked);
				}

				if (postAdapter != null) {
					postAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Loads one page in the background, either for a topic, with the topic id passed to `execute`,
	 * or for a hashtag, with `searchQuery` set by the second constructor. On the main thread it
	 * then hands the rows to `onPostsLoaded`. `doInBackground` also writes the like and comment
	 * flags and the tinted icons into the fragment before returning, so they are ready when the
	 * new rows are bound.
	 */
	private static class PostLoadTask extends AsyncTask<String, Void, List<DbRow>> {

		private WeakReference<ActivityFeedFragment> fragmentRef;
		/**
		 * The offset this task loads, which `loadPosts` compares to decide whether a new request
		 * duplicates it.
		 */
		private int page = 0;
		private String sortOrder;
		private boolean includeOrganizer;
		private boolean includeSpeaker;
		private boolean includeAttendee;
		private boolean includeTwitter;
		private boolean includeFacebook;
		/**
		 * True when the result should replace the list rather than be appended to it.
		 */
		private boolean isRefresh;
		private ProgressDialog progressDialog;
		private boolean showProgress;
		/**
		 * Passed on to `PostApi` as its cache flag; the fragment's `forceLoad` argument ends up
		 * here.
		 */
		private boolean ignoreCache;
		private String searchQuery;

		private PostLoadTask(ActivityFeedFragment fragment,
							 int page,
							 String sortOrder,
							 boolean includeOrganizer,
							 boolean includeSpeaker,
							 boolean includeAttendee,
							 boolean includeFacebook,
							 boolean includeTwitter,
							 boolean isRefresh,
							 boolean showProgress,
							 boolean ignoreCache) {

			this.fragmentRef = new WeakReference<>(fragment);
			this.page = page;
			this.sortOrder = sortOrder;
			this.includeOrganizer = includeOrganizer;
			this.includeSpeaker = includeSpeaker;
			this.includeAttendee = includeAttendee;
			this.includeTwitter = includeTwitter;
			this.includeFacebook = includeFacebook;
			this.isRefresh = isRefresh;
			this.showProgress = showProgress;
			this.ignoreCache = ignoreCache;
		}

		@Override
		protected List<DbRow> doInBackground(String... params) {
			if (fragmentRef.get() == null) return null;

			// Settings are read again on every load, so a change to the event's like or comment
			// switches shows up on the next refresh.
			DbRow row = Database.getRow("activityfeedsettings",
				"eventid",
				AppConfig.getInstance().getEventId());
			String disableLikes = row.getOrDefault("disable_likes", "0");
			fragmentRef.get().likesDisabled = "1".equals(disableLikes);
			String disableComments = row.getOrDefault("disable_comments", "0");
			fragmentRef.get().commentsDisabled = "1".equals(disableComments);

			int iconColor = Localizer.getColor("actionImageOverlayColor");
			fragmentRef.get().defaultIcon = ViewUtils.tintedDrawable(
				fragmentRef.get().getContext(),
				R.drawable.icon_activity_message,
				iconColor);
			fragmentRef.get().twitterIcon = ViewUtils.tintedDrawable(
				fragmentRef.get().getContext(),
				R.drawable.icon_activity_twitter,
				iconColor);
			fragmentRef.get().facebookIcon = ViewUtils.tintedDrawable(
				fragmentRef.get().getContext(),
				R.drawable.icon_activity_facebook,
				iconColor);
			fragmentRef.get().instagramIcon = ViewUtils.tintedDrawable(
				fragmentRef.get().getContext(),
				R.drawable.icon_activity_instagram,
				iconColor);
			fragmentRef.get().speakerIcon = ViewUtils.tintedDrawable(
				fragmentRef.get().getContext(),
				R.drawable.ic_post_speaker,
				iconColor);
			fragmentRef.get().attendeeIcon = ViewUtils.tintedDrawable(
				fragmentRef.get().getContext(),
				R.drawable.ic_post_attendee,
				iconColor);
			fragmentRef.get().organizerIcon = ViewUtils.tintedDrawable(
				fragmentRef.get().getContext(),
				R.drawable.icon_activity_news,
				iconColor);

			List<DbRow> posts;
			// Only the hashtag constructor sets `searchQuery`, so topic loads take the first
			// branch and read the topic id from `params[0]`.
			if (StringUtils.isEmpty(searchQuery)) {
				posts = new PostApi().getPosts(
					fragmentRef.get().getContext(),
					params[0],
					sortOrder,
					String.valueOf(page),
					includeOrganizer,
					includeSpeaker,
					includeAttendee,
					includeTwitter,
					includeFacebook,
					ignoreCache);
			} else {

				posts = new PostApi().getHashtagPosts(fragmentRef.get().getContext(), sortOrder, String.valueOf(page),
					searchQuery, ignoreCache);
			}

			if (posts != null && !posts.isEmpty()) {
				for (DbRow post : posts) {
					// Formatting here keeps parsing and decoding off the main thread; the rows are
					// already display-ready when they reach `onPostsLoaded`.
					fragmentRef.get().formatPost(post);
				}
			}

			return posts;
		}

		public int getPage() {
			return page;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (showProgress) {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(fragmentRef.get().getContext());
					progressDialog.setMessage(Localizer.getString("general_alert_message_loading"));
				}

				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			}
		}

		@Override
		protected void onPostExecute(List<DbRow> dbRows) {
			super.onPostExecute(dbRows);

			if (fragmentRef.get() == null) return;

			// The dialog is closed before the rows are handed over, and it is also closed in
			// `onCancelled`, because a cancelled task never reaches this method.
			if (showProgress && progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
			fragmentRef.get().onPostsLoaded(dbRows, isRefresh);
		}

		@Override
		protected void onCancelled(List<DbRow> dbRows) {
			super.onCancelled(dbRows);

			if (showProgress && progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
		}

		public PostLoadTask(ActivityFeedFragment fragment, int page, String sortOrder, String hashtag, boolean isRefresh, boolean ignoreCache) {

			this.fragmentRef = new WeakReference<>(fragment);
			this.page = page;
			this.sortOrder = sortOrder;
			this.isRefresh = isRefresh;
			this.searchQuery = hashtag;
			this.ignoreCache = ignoreCache;
		}
	}

	private void refreshList(boolean moveToTop) {
		if (postAdapter == null) {
			// The list itself does not scroll vertically; paging is driven by the outer
			// `NestedScrollView` listener set in `onCreateView`.
			LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
				@Override
				public boolean canScrollVertically() {
					return false;
				}
			};
			postAdapter = new PostAdapter(this, textColor, shareEnabled, imageLabel);
			postsView.setLayoutManager(layoutManager);
			postsView.setAdapter(postAdapter);
		} else {
			postAdapter.notifyDataSetChanged();
			// The first call only creates the adapter; later calls redraw, and they jump to the
			// top only for a refresh that has rows.
			if (moveToTop && postAdapter.getItemCount() > 0) {
				postsView.scrollToPosition(0);
			}
		}
	}

	private void onPostsLoaded(List<DbRow> postList, boolean isRefresh) {
		if (getView() == null) return;

		getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);

		// `&&` binds tighter than `||`, so this reads: appending to a non-empty list, or any
		// non-empty result. For example, a refresh that returns nothing goes to the empty branch
		// even when old rows exist.
		if (!isRefresh && posts != null && !posts.isEmpty() || postList != null && !postList.isEmpty()) {
			getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
			getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
			sideLine.setVisibility(View.VISIBLE);

			if (posts == null) {
				posts = new ArrayList<>();
			}

			// region checking available posts
			int count;
			// When the first row carries both count keys it is a count row, not a post; its
			// numbers are read here and it is removed before the rows are merged.
			if (postList != null && !postList.isEmpty() &&
				postList.get(0).has("KEY_POST_COUNT") &&
				postList.get(0).has("KEY_POST_SOCIAL_COUNT")) {

				count = Integer.valueOf(postList.get(0).getOrDefault(
					"KEY_POST_COUNT", "0"));
				socialCount = Integer.valueOf(postList.get(0).getOrDefault(
					"KEY_POST_SOCIAL_COUNT", "0"));

				// Keep the total count of posts in DB.
				// New post's will be displayed from this count.
				if (pageOffset == 0) {
					// An offset of 0 means a fresh load, so the count restarts instead of adding
					// to the old sum.
					totalPostCount = count;
				} else {
					totalPostCount += count;
				}

				// Dont bother further proceeding with this info
				postList.remove(0);
			}
			// endregion

			if (isRefresh) {
				posts = postList;
			} else {
				if (postList != null) {
					// A single returned row is added only if its `PostId` is not already listed,
					// which prevents a duplicate post at the end of the feed; larger pages are
					// appended without a check.
					if (postList.size() == 1 && !containsPost(posts, postList.get(0).get("PostId"))) {
						posts.addAll(postList);
					} else if (postList.size() > 1) {
						posts.addAll(postList);
					}
				}
			}
			refreshList(isRefresh);
			if (isHashtagFeed) {
				postTypeIcon.setVisibility(View.GONE);
			} else {
				postTypeIcon.setVisibility(View.VISIBLE);
			}
		} else {
			// There are no posts, just refresh the list

			if (posts != null) {
				// A refresh with no result empties the list, and a refresh with an empty result
				// list replaces it.
				if (isRefresh) {
					if (postList == null) {
						posts.clear();
					} else {
						posts = postList;
					}
				} else if (postList != null) {
					posts.addAll(postList);
				}
				refreshList(isRefresh);
			}

			getView().findViewById(R.id.view_no_content).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
			sideLine.setVisibility(View.GONE);
			postTypeIcon.setVisibility(View.GONE);
		}

		// Polls are set up again after every load, but only for the general topic feed.
		if (!isHashtagFeed && hasPolls &&
			((StringUtils.isEmpty(topicId) || "TOPIC_ID_GENERAL_".equals(topicId)))) {
			setupPollList();
		}
	}

	private void setupPollList() {

		polls = new ArrayList<>();

		pollsView.setHasFixedSize(true);
		// A new horizontal layout manager is made on each call, since this runs after every post
		// load.
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		mLayoutManager.setAutoMeasureEnabled(true);
		pollsView.setLayoutManager(mLayoutManager);
		pollsView.setPadding(0, 0, 0, 5);

		polls = loadActivePolls();
		if (polls.size() > 0) {
			pollAdapter = new PollAdapter(polls, this, getActivity(), "103", false);

			SnapHelper snapHelperStart = new androidx.recyclerview.widget.LinearSnapHelper();
			// `attachToRecyclerView` throws if the view already has a fling listener, so the one
			// from an earlier setup is cleared first.
			pollsView.setOnFlingListener(null);
			snapHelperStart.attachToRecyclerView(pollsView);

			// Each load sets the list up again, so the listener of the last one is removed first.
			pollsView.clearOnScrollListeners();
			pollsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);
					if (newState == RecyclerView.SCROLL_STATE_IDLE) {
						((LinearLayoutManager) recyclerView.getLayoutManager()).getChildCount();
					}
				}

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					// Every scroll step redraws the poll cards.
					pollAdapter.notifyDataSetChanged();
				}
			});
			getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
			getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
			sideLine.setVisibility(View.VISIBLE);
			postTypeIcon.setVisibility(View.VISIBLE);
			pollsView.setAdapter(pollAdapter);

		} else {
			// With no active polls the strip is hidden; it is not shown again by this method.
			pollsView.setVisibility(View.GONE);
		}
	}

	public void refreshPolls() {
		// Re-reads the active polls and passes them to the adapter only when an adapter exists and
		// the result is not empty; an empty result leaves the old polls shown.
		if (pollAdapter != null && (polls = loadActivePolls()).size() > 0) {
			pollAdapter.setPolls(polls);
		}
	}

	//region Lifecycle hooks
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		// The retained instance keeps its fields and tasks across configuration changes, while the
		// view and the list are rebuilt in `onCreateView` and `onDestroyView`.
		setRetainInstance(true);

		dataStore = ViewModelProviders.of(getActivity())
			.get(ActivityFeedViewModel.class);

		if (getArguments() != null) {
			String type = getArguments().getString("type", "");
			// A hashtag feed always includes organizer, speaker and attendee posts and never
			// social ones; a topic feed reads each switch from its arguments, with social sources
			// off by default.
			isHashtagFeed = type.equals("KEY_SOURCE_HASHTAG");
			if (isHashtagFeed) {
				hashtag = getArguments().getString("KEY_EXTRA_DATA", "");
				includeOrganizer = true;
				includeSpeaker = true;
				includeAttendee = true;
				showFacebook = false;
				showTwitter = false;
			} else {
				topicId = getArguments().getString("id");
				includeOrganizer = getArguments().getBoolean("organizer", true);
				includeSpeaker = getArguments().getBoolean("speaker", true);
				includeAttendee = getArguments().getBoolean("attendee", true);
				showFacebook = getArguments().getBoolean("facebook", false);
				showTwitter = getArguments().getBoolean("twitter", false);
			}

			Analytics.INSTANCE.trackLaunch(
				"launcher",
				getArguments().getString("launcherid", null),
				"feed");
		}

		// This must exist before the loads below start, because `formatPost` uses it on the task's
		// thread.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		if (!NetworkUtils.isOnline()) {
			Toast.makeText(
				getContext(),
				Localizer.getString("checkin_label_no_internet"),
				Toast.LENGTH_LONG).show();
		}

		// Cancels a registrant load left from before, so only one runs.
		if (registrantTask != null) {
			registrantTask.cancel(true);
			registrantTask = null;
		}

		registrantTask = new RegistrantTask(this);
		registrantTask.execute();

		if (isHashtagFeed) {
			loadPostsForHashtag(true, pageOffset, sortOrder, hashtag, true);
		} else {

			loadPosts(
				true,
				pageOffset,
				sortOrder,
				includeOrganizer,
				includeAttendee,
				includeSpeaker,
				showFacebook,
				showTwitter,
				false,
				false,
				false);
		}

		// This is set after the loads start, which is enough: a task's result reaches
		// `onPostsLoaded` on the main thread only after `onCreate` returns.
		if (Modules.isEnabled("105") || Modules.isEnabled("110")) {
			hasPolls = true;
		} else {
			hasPolls = false;
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				   Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.layout_activity_feed,
			container, false);

		profileImageView = view.findViewById(R.id.iv_profile_picture);
		initialsView = view.findViewById(R.id.tv_initial);
		postsView = view.findViewById(R.id.rv_posts);
		postHintView = view.findViewById(R.id.tv_post);
		swipeRefresh = view.findViewById(R.id.view_swipe_refresh);
		pollsView = view.findViewById(R.id.recycle_view_poll);
		postsView.setNestedScrollingEnabled(false);
		postTypeIcon = view.findViewById(R.id.iv_post_type);
		pollVoteLayout = view.findViewById(R.id.rel_poll_vote);

		TranslationUtils.setText(
			view,
			R.id.no_content_text,
			"activityfeed_label_no_content_yet");

		int tintColor = Localizer.getColor("actionImageOverlayColor");
		// `hasPolls` is already known here because `onCreate` runs first.
		if (hasPolls) {
			pollVoteLayout.setVisibility(View.VISIBLE);
			postTypeIcon.setImageDrawable(ViewUtils.tintedDrawable(getActivity(), R.drawable.poll_icon_live, tintColor));
		}
		ViewUtils.styleViews((ViewGroup) view);
		textColor = Localizer.getColor("textcolor");
		initialsView.setTextColor(textColor);
		sideLine = view.findViewById(R.id.side_line);

		// Read once per view; both the adapter and the post screen take this value for their share
		// option.
		shareEnabled = Modules.hasShareOption("103", AppConfig.getInstance().getEventId());
		NestedScrollView scroller = view.findViewById(R.id.scroller);
		scroller.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
			@Override
			public void onScrollChange(NestedScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				// on scroll change we are checking when users scroll as bottom.
				if (scrollY >= (scrollView.getChildAt(scrollView.getChildCount() - 1).getMeasuredHeight() - scrollView.getMeasuredHeight())) {
					if (scrollY > oldScrollY) {
						reloadPosts();
					}
				}
			}
		});
		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Session.track(this, Session.screenKey("103", "list", null));
	}

	@Override
	public void onViewCreated(final View inflatedView, Bundle savedInstanceState) {
		super.onViewCreated(inflatedView, savedInstanceState);

		// A hashtag feed cannot be refreshed by pulling and keeps the add-post view hidden.
		if (isHashtagFeed) {
			swipeRefresh.setEnabled(false);
			swipeRefresh.setRefreshing(false);
		} else {
			inflatedView.findViewById(R.id.view_add_post).setVisibility(View.VISIBLE);
			swipeRefresh.setOnRefreshListener(this);
		}

		inflatedView.setBackgroundColor(Color.parseColor("#eeeeee"));

		postHintView.setText(Localizer.getString("activityfeed_label_on_your_mind"));
		postHintView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posting needs a signed-in user; otherwise the login screen opens instead of the
				// post screen.
				if (isLoggedIn()) {
					openPostScreen(
						2,
						Localizer.getString("activityfeed_action_post"),
						topicId);
				} else {
					openLogin();
				}

			}
		});
	}

	@Override
	public void onRefresh() {
		// A pull refresh restarts from offset 0 and replaces the list, without the loading dialog
		// and without forcing a fresh fetch.
		pageOffset = 0;
		updatePollVisibility();
		loadPosts(
			true,
			pageOffset,
			sortOrder,
			includeOrganizer,
			includeAttendee,
			includeSpeaker,
			showFacebook,
			showTwitter,
			false,
			false,
			false);
		// The spinner is stopped at once rather than when the load finishes.
		swipeRefresh.setRefreshing(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (isHashtagFeed) {
			super.onCreateOptionsMenu(menu, inflater);
		} else {
			// Menu ids 1 and 2 are the ones `onOptionsItemSelected` maps to sort and filter.
			MenuItem item = menu.add(0, 1, 0, Localizer.getString("general_action_sort"));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(ViewUtils.tintedDrawable(getActivity(), R.drawable.icon_sessionfilter, Localizer.getColor("navigationColor")));
			item = menu.add(0, 2, 1, Localizer.getString("general_action_filter"));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(ViewUtils.tintedDrawable(getActivity(), R.drawable.ic_filter, Localizer.getColor("navigationColor")));
			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				onSortMenuClicked();
				break;
			case 2:
				showFilter();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results arrive with request code 0 from the post, comment and detail screens opened by
		// this fragment; the type extra says which one finished.
		switch (requestCode) {
			case 0:
				if (Activity.RESULT_OK == resultCode) {
					if (data == null) return;
					String type = data.getStringExtra("type");
					if (StringUtils.isEmpty(type)) return;
					switch (type) {
						case "KEY_COMMENT_SUCCESS":
							incrementReplyCount();
							break;
						case "KEY_POST_SUCCESS":
							addNewPost(data.getStringExtra("KEY_EXTRA_DATA"));
							break;
						case "KEY_UPDATE_POST":

							String likeCount = data.getStringExtra("KEY_LIKE_COUNT");
							String replyCount = data.getStringExtra("KEY_COMMENT_COUNT");
							String liked = data.getStringExtra("KEY_POST_LIKED_BY_USER");
							updatePostCounts(likeCount, replyCount, liked);
							break;
					}
				}
				// Both remembered rows are dropped after any result with code 0, including a
				// cancelled one, so a later result cannot update a stale row.
				replyPost = null;
				currentPost = null;
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions,
			grantResults);
		switch (requestCode) {
			case 77:
				// The parked share runs only if the first permission was granted; the parked post
				// and view are cleared either way.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					sharePost(pendingSharePost, pendingShareView);
				}

				pendingSharePost = null;
				pendingShareView = null;
				break;
		}
	}

	/**
	 * Stores the new source filters for later pages and reloads from offset 0 with the loading
	 * dialog, replacing the list.
	 */
	public void applyFilter(
		boolean includeOrganizer,
		boolean includeAttendee,
		boolean includeSpeaker,
		boolean includeTwitter,
		boolean includeFacebook,
		boolean includeInstagram) {

		this.includeOrganizer = includeOrganizer;
		this.includeAttendee = includeAttendee;
		this.includeSpeaker = includeSpeaker;
		showTwitter = includeTwitter;
		showFacebook = includeFacebook;
		pageOffset = 0;
		loadPosts(
			true,
			0,
			sortOrder,
			includeOrganizer,
			includeAttendee,
			includeSpeaker,
			includeFacebook,
			includeTwitter,
			true,
			false,
			false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Always update polls
		updatePollVisibility();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancelling both tasks stops their results from arriving after the fragment is destroyed.
		if (registrantTask != null) {
			registrantTask.cancel(true);
			registrantTask = null;
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only view-bound state is dropped here; flags, counts and the sort order survive for the
		// retained instance's next view.
		pollAdapter = null;
		// The next view gets a new adapter and layout manager in refreshList.
		postAdapter = null;
		postTypeIcon = null;
		pollVoteLayout = null;
		sideLine = null;
		pollsView = null;
		polls = null;
		contentView = null;
		// With `posts` null the adapter reports no rows and scroll paging stops; the next load
		// creates a new list.
		posts = null;
	}
	//endregion

	private static class RegistrantTask extends AsyncTask<Void, Void, DbRow> {

		private WeakReference<ActivityFeedFragment> fragmentRef;

		public RegistrantTask(ActivityFeedFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected DbRow doInBackground(Void... params) {
			if (fragmentRef.get() == null) return null;
			// With no context the task returns null, and `showRegistrant` then only logs.
			if (fragmentRef.get().getContext() == null) return null;
			return new PostApi().
				getRegistrant(fragmentRef.get().getContext().getApplicationContext());
		}

		@Override
		protected void onCancelled(DbRow dbRow) {
			super.onCancelled(dbRow);
		}

		@Override
		protected void onPostExecute(DbRow registrant) {
			super.onPostExecute(registrant);

			if (fragmentRef.get() == null) return;
			fragmentRef.get().showRegistrant(registrant);
		}
	}
}
