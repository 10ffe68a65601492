/*
 * Shows a ranked leaderboard in which the first three rows of each loaded page fill a three-slot
 * podium and the remaining rows fill a RecyclerView. Pull-to-refresh loads rows above the list,
 * and dragging to the end of the list loads rows below it. The first load starts in onCreate at
 * offset -1, runs off the main thread in LoadLeaderboardTask through LeaderboardFetcher, and
 * returns to onDataLoaded, which sets the shared entries list and rebinds the podium and the list.
 * loadData and loadNextOffset derive each later offset from the Position value of a boundary row,
 * and loadFromOffset cancels the previous task before starting the next. Tapping a podium picture,
 * a podium initial or a list row opens the detail screen for that row's RegistrantId.
 */
package app.leaderboard;

import android.content.Intent;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DbRow;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.Events;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app74037403.R;
import localization.Localizer;
import preferences.Preferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Retains its instance across configuration changes, so entries, adapter and loadTask outlive a
 * recreated view; it acts as the click listener for podium views and list rows and as the swipe
 * refresh listener.
 */
public class LeaderboardFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    //Vars
    private int currentOffset = -1;
    /**
     * Read from Preferences in onCreate; a row whose RegistrantId equals it is highlighted in the
     * list and used on the first load to scroll towards the user.
     */
    private String currentUserId;
    /**
     * Set on the first load to the user's list row plus one, because entry index i maps to list
     * row i - 3 and this field stores i - 2; it stays zero while the user is not found among the
     * list rows.
     */
    private int currentUserRank;
    /**
     * Text color read in onCreateView and handed to the adapter, which passes it to each view
     * holder it creates.
     */
    private int textColor;

    /**
     * Latest page in rank order: indexes 0 to 2 feed the podium and index 3 onward feed the list,
     * so list row p reads entries[p + 3]; null until the first non-empty result.
     */
    private List<DbRow> entries;

    /**
     * Created on the first result with more than three rows; later results only notify it.
     */
    private LeaderboardAdapter adapter;
    /**
     * Most recently started load; loadFromOffset cancels and replaces it, and onDestroy cancels it
     * if it is still running.
     */
    private LoadLeaderboardTask loadTask;

    //Control
    private boolean pendingLoadMore;
    /**
     * Scroll snapshot taken in onScrolled; a load-more fires once firstVisible + visibleCount
     * reaches totalItems, e.g. first visible 20 plus 6 visible children against 26 items.
     */
    private int firstVisible, totalItems, visibleCount;

    /**
     * Limits the offline toast in loadData to once per fragment instance.
     */
    private boolean connectionAlertShown = false;

    //Top 3
    private TextView name1, name2, name3;
    /**
     * Initials shown in place of a podium picture when the entry has no image; each is tagged with
     * its row, so tapping it also opens details.
     */
    private TextView profileInitial1, profileInitial2, profileInitial3;
    /**
     * Rings around the podium pictures; onCreateView sets their stroke, and onDataLoaded gives
     * them the spoken rank summary.
     */
    private View profileRing1, profileRing2, profileRing3;
    private RoundedImageView profilePicture1, profilePicture2, profilePicture3;
    /**
     * Hold placeholder points until the first result is bound by bindTopEntry.
     */
    private TextView points1, points2, points3;

    //List
    private RecyclerView leaderList;
    /**
     * Indicator for load-more. Together with swipeRefresh it is assigned in onCreateView, so a
     * non-null value also shows that the view is bound.
     */
    private ProgressBar loadingBar;
    /**
     * Spinner for pull-to-refresh loads, stopped when a refresh load finishes or is skipped.
     */
    private SwipeRefreshLayout swipeRefresh;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers this fragment with Events once the hosting activity exists.
        Events.register(this, Events.createRequest("104", "list", null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not created again on a configuration change, so this method and
        // its initial load do not repeat, while onCreateView runs for every new view.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // The first load uses offset -1 (the initial currentOffset) and the spinner path; it
        // starts before any view exists, so onPreExecute finds loadingBar null and leaves the
        // indicators alone.
        loadFromOffset(currentOffset, false);
        currentUserId = Preferences.getInstance(getContext().getApplicationContext()).getString("id");
        if (getArguments() != null) {
            // Records which launcher opened the screen, but only when arguments are present.
            Analytics.tracker.trackEvent("launcher", getArguments().getString("launcherid", null), "leaderboardv2");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 77 is the value onOptionsItemSelected checks; the two must stay equal for the
        // info screen to open.
        MenuItem mi = menu.add(0, 77, 0, Localizer.getString("aroundme_label_info"));
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The info icon is tinted with the localized navigation color.
        mi.setIcon(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_info, Localizer.getColor("navigationColor")));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_leader_board, container, false);

        leaderList = v.findViewById(R.id.rv_leader);
        textColor = Localizer.getColor("textcolor");
        v.findViewById(R.id.rl_top_leader).setBackgroundColor(Localizer.getColor("navbarColor"));

        // Stroke widths converted to pixels for the screen density; the first-place ring is drawn
        // twice as thick as the second- and third-place rings.
        final int LARGE_STROKE_WIDTH = DisplayUtils.dpToPx(4f, getContext());
        final int SMALL_STROKE_WIDTH = DisplayUtils.dpToPx(2f, getContext());

        profileRing1 = v.findViewById(R.id.view_profile_pic1);
        Drawable drawable1 = profileRing1.getBackground();
        // Only a GradientDrawable background can take a stroke; any other background is left
        // unchanged.
        if (drawable1 instanceof GradientDrawable) {
            ((GradientDrawable) drawable1).setStroke(LARGE_STROKE_WIDTH, Color.WHITE);
        }
        profileRing2 = v.findViewById(R.id.view_profile_pic2);
        Drawable drawable2 = profileRing2.getBackground();
        if (drawable2 instanceof GradientDrawable) {
            ((GradientDrawable) drawable2).setStroke(SMALL_STROKE_WIDTH, Color.WHITE);
        }
        profileRing3 = v.findViewById(R.id.view_profile_pic3);
        Drawable drawable3 = profileRing3.getBackground();
        if (drawable3 instanceof GradientDrawable) {
            ((GradientDrawable) drawable3).setStroke(SMALL_STROKE_WIDTH, Color.WHITE);
        }

        profilePicture1 = v.findViewById(R.id.iv_profile_picture1);
        profilePicture2 = v.findViewById(R.id.iv_profile_picture2);
        profilePicture3 = v.findViewById(R.id.iv_profile_picture3);
        // Pictures and initials share onClick, which does nothing until onDataLoaded tags them
        // with a row.
        profilePicture1.setOnClickListener(this);
        profilePicture2.setOnClickListener(this);
        profilePicture3.setOnClickListener(this);

        name1 = v.findViewById(R.id.tv_name1);
        name2 = v.findViewById(R.id.tv_name2);
        name3 = v.findViewById(R.id.tv_name3);

        points1 = v.findViewById(R.id.tv_point1);
        points2 = v.findViewById(R.id.tv_point2);
        points3 = v.findViewById(R.id.tv_point3);

        // Placeholder text shown until data arrives; the points set later by bindTopEntry have no
        // space before the unit.
        points1.setText("0 " + Localizer.getStringOrDefault("general_label_points_short", "pt"));
        points2.setText("0 " + Localizer.getStringOrDefault("general_label_points_short", "pt"));
        points3.setText("0 " + Localizer.getStringOrDefault("general_label_points_short", "pt"));

        profileInitial1 = v.findViewById(R.id.tv_profile_initial1);
        profileInitial2 = v.findViewById(R.id.tv_profile_initial2);
        profileInitial3 = v.findViewById(R.id.tv_profile_initial3);
        profileInitial1.setOnClickListener(this);
        profileInitial2.setOnClickListener(this);
        profileInitial3.setOnClickListener(this);

        loadingBar = v.findViewById(R.id.pb_loading);

        swipeRefresh = v.findViewById(R.id.view_swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);

        // Applies the app font across the whole inflated layout.
        ViewUtils.applyFont((ViewGroup) v);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a running task is cancelled here; a pending or finished task is left as it is.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            loadTask = null;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only item 77 opens the info screen; every item is still passed to the superclass.
        if (item.getItemId() == 77)
            showInfo();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // A view carries a DbRow tag only after it is bound to a row, so taps on an empty podium
        // slot are ignored.
        if (view.getTag() instanceof DbRow) {
            DbRow row = (DbRow) view.getTag();
            openAttendeeDetail(row);
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh loads the page above the first list row; loadNextOffset works out that
        // offset.
        loadData(false);
    }


    //<editor-fold desc="Inner class">

    private static class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardViewHolder> {

        //Vars
        private WeakReference<LeaderboardFragment> fragmentRef;
        /**
         * Text color for every holder the adapter creates.
         */
        private int textColor;

        /**
         * Holds the fragment weakly, so the adapter alone does not keep a destroyed fragment
         * alive; entries and currentUserId are read from the fragment at bind time rather than
         * copied.
         */
        private LeaderboardAdapter(LeaderboardFragment fragment, int color) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.textColor = color;
        }

        @Override
        public void onBindViewHolder(LeaderboardViewHolder holder, int position) {
            // Once the fragment is gone there is nothing to bind from, so the holder keeps its
            // earlier contents.
            if (fragmentRef.get() == null)
                return;
            // List row 0 is the fourth entry because the first three are on the podium; e.g.
            // position 5 shows entries[8].
            DbRow row = fragmentRef.get().entries.get(position + 3);
            holder.rankText.setText(row.values.get("Position"));
            holder.pointsText.setText(row.values.get("Points"));
            String fName = row.values.get("FirstName");
            String lName = row.values.get("Name");

            // Builds "First Last" and drops the separator when the first name is empty: "Ana" and
            // "Ruiz" give "Ana Ruiz", and an empty first name gives "Ruiz".
            StringBuilder sb = new StringBuilder();
            if (!StringUtils.isEmpty(fName)) {
                sb.append(fName);
                sb.append(" ");
            }
            if (!StringUtils.isEmpty(lName)) {
                sb.append(lName);
            }
            holder.nameText.setText(sb.toString());

            String imageUrl = row.values.get("ImageUrl");
            // A null URL, an empty URL or the literal text "null" all fall back to initials built
            // from the two names.
            if (imageUrl == null || imageUrl.isEmpty() || "null".equals(imageUrl)) {
                holder.avatarImage.setVisibility(View.GONE);
                holder.initialText.setVisibility(View.VISIBLE);
                holder.initialText.setText(StringUtils.getInitials(fName, lName));
            } else {
                holder.avatarImage.setVisibility(View.VISIBLE);
                holder.initialText.setVisibility(View.GONE);
                ImageLoader.load(holder.avatarImage, row.values.get("ImageUrl"));
            }

            // The current user's row gets the highlight color and every other row is reset to
            // white; without the reset, recycled holders would keep an earlier highlight.
            if (!StringUtils.isEmpty(fragmentRef.get().currentUserId) && row.values.get("RegistrantId").equals(fragmentRef.get().currentUserId)) {
                holder.itemView.setBackgroundColor(Localizer.getColor("premiumCellBgColor"));
            } else {
                holder.itemView.setBackgroundColor(Color.WHITE);
            }
            // The listener and tag let the fragment's onClick open details for this row.
            holder.itemView.setOnClickListener(fragmentRef.get());
            holder.itemView.setTag(row);

            // The spoken summary uses the row's own Position and Points, whereas podium slots pass
            // the fixed ranks 1 to 3.
            holder.itemView.setContentDescription(String.format(Localizer.getString("leaderboard_label_user_info_android"), sb.toString(), row.values.get("Position"), row.values.get("Points")));
        }

        @Override
        public LeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_leader_board_list_item, parent, false);
            // Each holder receives the adapter's text color when it is created.
            return new LeaderboardViewHolder(v, textColor);
        }

        @Override
        public int getItemCount() {
            // Reports no rows while the fragment is gone or before anything has loaded.
            if (fragmentRef.get() == null || fragmentRef.get().entries == null)
                return 0;
            // The first three entries are on the podium, so 28 entries give 25 list rows, and
            // three or fewer give none.
            return Math.max(0, fragmentRef.get().entries.size() - 3);
        }
    }

    /**
     * Looks up the row views once and applies the font and text color at creation, so binding only
     * sets text, images and background.
     */
    private static class LeaderboardViewHolder extends RecyclerView.ViewHolder {

        private TextView rankText, pointsText, nameText;
        private TextView initialText;
        private RoundedImageView avatarImage;

        private LeaderboardViewHolder(View itemView, int color) {
            super(itemView);
            rankText = itemView.findViewById(R.id.tv_rank);
            pointsText = itemView.findViewById(R.id.tv_points);
            nameText = itemView.findViewById(R.id.tv_name);
            initialText = itemView.findViewById(R.id.tv_profile_initial);
            avatarImage = itemView.findViewById(R.id.iv_profile_picture);
            // List avatars are drawn rounded.
            avatarImage.setIconType(RoundedImageView.ICON_TYPE_ROUNDED);
            ViewUtils.applyFont((ViewGroup) itemView);

            rankText.setTextColor(color);
            pointsText.setTextColor(color);
            nameText.setTextColor(color);
            initialText.setTextColor(color);
        }
    }

    /**
     * Fetches one page off the main thread and hands it to onDataLoaded; the showLoading flag
     * chosen at start decides whether the loading bar or the swipe spinner is shown and later
     * stopped.
     */
    private static class LoadLeaderboardTask extends AsyncTask<Integer, Void, List<DbRow>> {

        /**
         * Weak, so a pending task does not keep a destroyed fragment alive.
         */
        private WeakReference<LeaderboardFragment> fragmentRef;
        private boolean showLoading;
        /**
         * The offset is kept in the task because execute passes no parameters; it reaches
         * onDataLoaded so that a negative value can mark the first load.
         */
        private int offset;

        private LoadLeaderboardTask(LeaderboardFragment fragment, boolean showLoading, int offset) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.showLoading = showLoading;
            this.offset = offset;
        }

        @Override
        protected List<DbRow> doInBackground(Integer... integers) {
            LeaderboardFetcher fetcher = new LeaderboardFetcher();
            // Calls the fetcher with the application context and this task's offset; the list it
            // returns goes to onPostExecute or onCancelled.
            return fetcher.fetch(fragmentRef.get().getContext().getApplicationContext(), offset);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Before a view exists there is no indicator to show or hide.
            if (fragmentRef.get() == null || fragmentRef.get().loadingBar == null)
                return;
            if (showLoading) {
                fragmentRef.get().loadingBar.setVisibility(View.VISIBLE);
            } else {
                fragmentRef.get().loadingBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPostExecute(List<DbRow> rows) {
            super.onPostExecute(rows);
            if (fragmentRef.get() == null)
                return;
            // The rows are applied first, and only then is the matching indicator stopped.
            fragmentRef.get().onDataLoaded(rows, showLoading, offset);
            // The loading bar serves load-more requests and the spinner serves refresh requests.
            if (showLoading) {
                if (fragmentRef.get().loadingBar != null)
                    fragmentRef.get().loadingBar.setVisibility(View.GONE);
            } else {
                // loadingBar is checked as the sign that the view is bound before swipeRefresh is
                // touched.
                if (fragmentRef.get().loadingBar != null)
                    fragmentRef.get().swipeRefresh.setRefreshing(false);
            }
        }

        @Override
        protected void onCancelled(List<DbRow> rows) {
            // A cancelled task still passes whatever doInBackground returned to onDataLoaded, then
            // stops the same indicator that onPostExecute would stop.
            super.onCancelled(rows);
            if (fragmentRef.get() == null)
                return;
            fragmentRef.get().onDataLoaded(rows, showLoading, offset);
            if (fragmentRef.get().loadingBar == null)
                return;
            if (showLoading) {
                fragmentRef.get().loadingBar.setVisibility(View.GONE);
            } else {
                fragmentRef.get().swipeRefresh.setRefreshing(false);
            }
        }

    }

    //</editor-fold>

    //<editor-fold desc="Load data">

    private void loadFromOffset(int offset, boolean showLoading) {
        // Logs each requested offset, including -1 for the first load.
        Logger.log.d("TC : Leaderboard", "Loading data from offset : " + offset);
        // Any earlier task is cancelled before the new one starts, so loadTask always refers to
        // the newest request.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadLeaderboardTask(this, showLoading, offset);
        loadTask.execute();
    }

    /**
     * @param useLoadingBar :
     *                      true -> load records from the current bottom record
     *                      false -> load records above the current top records
     */
    private void loadData(boolean useLoadingBar) {
        // While a task runs, a new request is dropped but its own indicator is still stopped, e.g.
        // a pull-to-refresh during a load-more ends the spinner at once.
        if (loadTask != null && AsyncTask.Status.RUNNING == loadTask.getStatus()) {
            Logger.log.d("Leaderboard", "Skip Loading already loading : " + useLoadingBar);
            hideLoading(useLoadingBar);
            return;
        }
        loadNextOffset(useLoadingBar);
        // The offline check runs after the load has started, so the load is attempted even while
        // offline; the toast appears once per instance.
        if (!connectionAlertShown && !NetworkUtils.isOnline(getContext())) {
            Toast.makeText(getContext(), Localizer.getString("general_alert_message_please_check_your_connection"), Toast.LENGTH_LONG).show();
            connectionAlertShown = true;
        }
    }

    /**
     * Stops the indicator of the given mode: the loading bar for load-more, the spinner for
     * refresh.
     */
    private void hideLoading(boolean useLoadingBar) {
        if (useLoadingBar) {
            if (loadingBar != null) {
                loadingBar.setVisibility(View.GONE);
            }
        } else {
            if (loadingBar != null) {
                swipeRefresh.setRefreshing(false);
            }
        }
    }

    /**
     * Fills one podium slot: the name as "First Last", the points with the unit appended directly
     * ("120" and "pt" give "120pt"), and the picture, or the initials when StringUtils reports the
     * URL as empty.
     */
    private void bindTopEntry(String imageUrl, String fName, String lName, String points, RoundedImageView image, TextView nameTxt, TextView pointText, TextView initialTxt) {
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.isEmpty(fName)) {
            sb.append(fName);
            sb.append(" ");
        }
        if (!StringUtils.isEmpty(lName)) {
            sb.append(lName);
        }
        nameTxt.setText(sb);
        pointText.setText(points + Localizer.getStringOrDefault("general_label_points_short", "pt"));
        if (StringUtils.isEmpty(imageUrl)) {
            image.setVisibility(View.GONE);
            initialTxt.setVisibility(View.VISIBLE);
            initialTxt.setText(StringUtils.getInitials(fName, lName));
        } else {
            image.setVisibility(View.VISIBLE);
            initialTxt.setVisibility(View.GONE);
            ImageLoader.load(image, imageUrl);
        }
    }

    /**
     * Applies a loaded page to the screen; a requestingOffset below zero marks the first load
     * started from onCreate.
     */
    private void onDataLoaded(List<DbRow> entries, boolean useLoadingBar, int requestingOffset) {
        // A null or empty page never clears what is already shown; the empty state appears only
        // when nothing has loaded before.
        if (entries == null || entries.isEmpty()) {
            if (this.entries == null || this.entries.isEmpty()) {
                showEmptyState();
            }
            return;
        }
        // Each result replaces the whole entries list, so the adapter always indexes the latest
        // page. Only a load-more of three or fewer rows, the end of the ranking, is appended to
        // the rows shown, which stay in place.
        if (useLoadingBar && entries.size() <= 3 && this.entries != null && this.entries.size() > 3) {
            List<DbRow> shown = new ArrayList<>(this.entries);
            shown.addAll(entries);
            entries = shown;
        }
        this.entries = entries;
        // From here on, count is the size of the list that was just stored, including any appended
        // rows.
        int count = entries.size();
        Logger.log.d("TC : Leaderboard", "Got size of record : " + count);
        // Three or fewer rows fill only the podium slots they reach, from first place down, and
        // then show the empty state because no list rows exist; a count of zero cannot reach here.
        if (3 >= count) {
            switch (count) {
                case 3:
                    profilePicture1.setTag(entries.get(0));
                    profileInitial1.setTag(entries.get(0));
                    bindTopEntry(entries.get(0).values.get("ImageUrl"), entries.get(0).values.get("FirstName"), entries.get(0).values.get("Name")
                            , entries.get(0).values.get("Points"), profilePicture1, name1, points1, profileInitial1);
                    // Spoken summary for the slot, passing the fixed podium rank 1 rather than the
                    // row's Position.
                    String info1 = String.format(Localizer.getString("leaderboard_label_user_info_android"),
                            StringUtils.getFullName(entries.get(0).values.get("FirstName"), entries.get(0).values.get("Name")),
                            1,
                            entries.get(0).values.get("Points"));
                    profileRing1.setContentDescription(info1);
                    name1.setContentDescription(info1);
                    points1.setContentDescription(info1);
                    profilePicture2.setTag(entries.get(1));
                    profileInitial2.setTag(entries.get(1));
                    bindTopEntry(entries.get(1).values.get("ImageUrl"), entries.get(1).values.get("FirstName"), entries.get(1).values.get("Name")
                            , entries.get(1).values.get("Points"), profilePicture2, name2, points2, profileInitial2);
                    String info2 = String.format(Localizer.getString("leaderboard_label_user_info_android"),
                            StringUtils.getFullName(entries.get(1).values.get("FirstName"), entries.get(1).values.get("Name")),
                            2,
                            entries.get(1).values.get("Points"));
                    profileRing2.setContentDescription(info2);
                    name2.setContentDescription(info2);
                    points2.setContentDescription(info2);
                    profilePicture3.setTag(entries.get(2));
                    profileInitial3.setTag(entries.get(2));
                    bindTopEntry(entries.get(2).values.get("ImageUrl"), entries.get(2).values.get("FirstName"), entries.get(2).values.get("Name")
                            , entries.get(2).values.get("Points"), profilePicture3, name3, points3, profileInitial3);
                    String info3 = String.format(Localizer.getString("leaderboard_label_user_info_android"),
                            StringUtils.getFullName(entries.get(2).values.get("FirstName"), entries.get(2).values.get("Name")),
                            3,
                            entries.get(2).values.get("Points"));
                    profileRing3.setContentDescription(info3);
                    name3.setContentDescription(info3);
                    points3.setContentDescription(info3);
                    break;
                case 2:
                    profilePicture1.setTag(entries.get(0));
                    profileInitial1.setTag(entries.get(0));
                    bindTopEntry(entries.get(0).values.get("ImageUrl"), entries.get(0).values.get("FirstName"), entries.get(0).values.get("Name")
                            , entries.get(0).values.get("Points"), profilePicture1, name1, points1, profileInitial1);
                    String info1_ = String.format(Localizer.getString("leaderboard_label_user_info_android"),
                            StringUtils.getFullName(entries.get(0).values.get("FirstName"), entries.get(0).values.get("Name")),
                            1,
                            entries.get(0).values.get("Points"));
                    profileRing1.setContentDescription(info1_);
                    name1.setContentDescription(info1_);
                    points1.setContentDescription(info1_);
                    profilePicture2.setTag(entries.get(1));
                    profileInitial2.setTag(entries.get(1));
                    bindTopEntry(entries.get(1).values.get("ImageUrl"), entries.get(1).values.get("FirstName"), entries.get(1).values.get("Name")
                            , entries.get(1).values.get("Points"), profilePicture2, name2, points2, profileInitial2);
                    String info2_ = String.format(Localizer.getString("leaderboard_label_user_info_android"),
                            StringUtils.getFullName(entries.get(1).values.get("FirstName"), entries.get(1).values.get("Name")),
                            2,
                            entries.get(1).values.get("Points"));
                    profileRing2.setContentDescription(info2_);
                    name2.setContentDescription(info2_);
                    points2.setContentDescription(info2_);
                    break;
                case 1:
                    profilePicture1.setTag(entries.get(0));
                    profileInitial1.setTag(entries.get(0));
                    bindTopEntry(entries.get(0).values.get("ImageUrl"), entries.get(0).values.get("FirstName"), entries.get(0).values.get("Name")
                            , entries.get(0).values.get("Points"), profilePicture1, name1, points1, profileInitial1);
                    String info1__ = String.format(Localizer.getString("leaderboard_label_user_info_android"),
                            StringUtils.getFullName(entries.get(0).values.get("FirstName"), entries.get(0).values.get("Name")),
                            1,
                            entries.get(0).values.get("Points"));
                    profileRing1.setContentDescription(info1__);
                    name1.setContentDescription(info1__);
                    points1.setContentDescription(info1__);

                    break;
            }
            // With no list rows, the empty state is shown even though podium slots were just
            // filled.
            showEmptyState();
        } else {
            // More than three rows: the first three fill the podium and the rest go to the list.
            profilePicture1.setTag(entries.get(0));
            profileInitial1.setTag(entries.get(0));
            bindTopEntry(entries.get(0).values.get("ImageUrl"), entries.get(0).values.get("FirstName"), entries.get(0).values.get("Name")
                    , entries.get(0).values.get("Points"), profilePicture1, name1, points1, profileInitial1);
            String info1 = String.format(Localizer.getString("leaderboard_label_user_info_android"),
                    StringUtils.getFullName(entries.get(0).values.get("FirstName"), entries.get(0).values.get("Name")),
                    1,
                    entries.get(0).values.get("Points"));
            profileRing1.setContentDescription(info1);
            name1.setContentDescription(info1);
            points1.setContentDescription(info1);
            profilePicture2.setTag(entries.get(1));
            profileInitial2.setTag(entries.get(1));
            bindTopEntry(entries.get(1).values.get("ImageUrl"), entries.get(1).values.get("FirstName"), entries.get(1).values.get("Name")
                    , entries.get(1).values.get("Points"), profilePicture2, name2, points2, profileInitial2);
            String info2 = String.format(Localizer.getString("leaderboard_label_user_info_android"),
                    StringUtils.getFullName(entries.get(1).values.get("FirstName"), entries.get(1).values.get("Name")),
                    2,
                    entries.get(1).values.get("Points"));
            profileRing2.setContentDescription(info2);
            name2.setContentDescription(info2);
            points2.setContentDescription(info2);
            profilePicture3.setTag(entries.get(2));
            profileInitial3.setTag(entries.get(2));
            bindTopEntry(entries.get(2).values.get("ImageUrl"), entries.get(2).values.get("FirstName"), entries.get(2).values.get("Name")
                    , entries.get(2).values.get("Points"), profilePicture3, name3, points3, profileInitial3);
            String info3 = String.format(Localizer.getString("leaderboard_label_user_info_android"),
                    StringUtils.getFullName(entries.get(2).values.get("FirstName"), entries.get(2).values.get("Name")),
                    3,
                    entries.get(2).values.get("Points"));
            profileRing3.setContentDescription(info3);
            name3.setContentDescription(info3);
            points3.setContentDescription(info3);

            // Swaps the empty and loading views for the board when a view exists.
            if (getView() != null) {
                getView().findViewById(R.id.view_empty).setVisibility(View.GONE);
                getView().findViewById(R.id.view_loading).setVisibility(View.GONE);
                getView().findViewById(R.id.view_leader_board).setVisibility(View.VISIBLE);
            }

            // The scroll listener below reads positions from this layout manager.
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            leaderList.setLayoutManager(layoutManager);
            leaderList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Only a user drag arms a load-more.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        pendingLoadMore = true;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Acts only on downward scrolls; clearing the flag means one drag triggers at
                    // most one load-more.
                    if (dy > 0) {
                        firstVisible = layoutManager.findFirstVisibleItemPosition();
                        totalItems = layoutManager.getItemCount();
                        visibleCount = layoutManager.getChildCount();

                        if (pendingLoadMore && (firstVisible + visibleCount) >= totalItems) {
                            pendingLoadMore = false;
                            loadData(true);
                        }
                    }
                }
            });
            // The adapter and its divider are set up once; later results only notify it, since it
            // reads entries from the fragment.
            if (adapter == null) {
                adapter = new LeaderboardAdapter(this, textColor);

                RecyclerView.ItemDecoration itemDecoration =
                        new DividerItemDecoration(leaderList.getContext(), layoutManager.getOrientation());
                leaderList.addItemDecoration(itemDecoration);

                leaderList.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            // Only on the first load: searches the list rows for the current user and, if their
            // list row is 4 or higher, scrolls to the row just above theirs; e.g. the user at
            // entries[10] gives currentUserRank 8 and scrollToPosition(6), one above list row 7.
            if (requestingOffset < 0) {
                for (int i = 3; i < count; ++i) {
                    DbRow r = entries.get(i);
                    // Compares RegistrantId with the id stored in Preferences, skipping the check
                    // when that id is empty.
                    if (!StringUtils.isEmpty(currentUserId) && r.values.get("RegistrantId").equals(currentUserId)) {
                        currentUserRank = i - 2;
                        break;
                    }
                }
                if (currentUserRank > 0 && 4 < currentUserRank) {
                    layoutManager.scrollToPosition(currentUserRank - 2);
                }
            }
            // A refresh page that does not start at the top (offset above 3) is laid out from its
            // end, which keeps the rows nearest the earlier list in view.
            if (!useLoadingBar && 3 < requestingOffset) {
                layoutManager.setStackFromEnd(true);
            }
        }
    }

    private void openAttendeeDetail(DbRow row) {
        // When login is required and the user is not logged in, the tap is ignored.
        if (!Preferences.isLoggedIn(getContext()) && Preferences.getLoginMode(getContext()).equals("loginenabled")) {
            Logger.log.d("TC: Leaderboard", "No permission for details");
            return;
        }
        Intent i = new Intent();
        // The detail screen receives the row's RegistrantId under "id".
        i.putExtra("id", row.values.get("RegistrantId"));
        Navigator.startForResult(getActivity(), i, Navigator.REQUEST_DETAIL, Localizer.getString("attendee_title_detail"));
    }

    /**
     * Shows the empty view with the localized instruction text and hides the board and the loading
     * view; does nothing without a view.
     */
    private void showEmptyState() {
        if (getView() != null) {
            getView().findViewById(R.id.view_empty).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.view_leader_board).setVisibility(View.GONE);
            getView().findViewById(R.id.view_loading).setVisibility(View.GONE);
            TextView t = getView().findViewById(R.id.tv_message);
            t.setText(Localizer.getString("leaderboard_label_instruction_text"));
        }
    }

    private void showInfo() {
        Intent i = new Intent();
        // Opens the info screen as an activity, titled with the same label as the menu item.
        Navigator.openScreen(getActivity(), i, Navigator.SCREEN_INFO, Localizer.getString("aroundme_label_info"), Navigator.Target.Activity, true);

    }

    //</editor-fold>

    /**
     * <p/>
     * Calculate offset to start loading
     *
     * @param useLoadingBar : boolean if false the offset will be decreased, else it will be the last record offset
     */
    private synchronized void loadNextOffset(boolean useLoadingBar) {
        // With nothing loaded yet, both modes request offset 0, the top of the ranking.
        int offset = 0;
        if (entries != null && !entries.isEmpty()) {
            int count = entries.size();
            DbRow boundaryRow;
            // One to three rows: both modes use the last row, e.g. three rows ending at Position 3
            // give 3 for load-more and 0 for refresh.
            if (1 == count) {
                boundaryRow = entries.get(0);
            } else if (3 >= count) {
                boundaryRow = entries.get(count - 1);
            } else {
                // More than three rows: load-more continues after the last row, while refresh
                // counts up from the first list row, entries[3].
                boundaryRow = useLoadingBar ? entries.get(count - 1) : entries.get(3);
            }
            try {
                // Position must parse as an integer; when it does not, no load starts and only a
                // refresh spinner is stopped.
                offset = Integer.valueOf(boundaryRow.values.get("Position"));
            } catch (NumberFormatException e) {
                if (!useLoadingBar)
                    swipeRefresh.setRefreshing(false);
                return;
            }
            // Refresh steps back 25 positions and is clamped at 0: a first list row at Position 40
            // gives offset 15, and one at Position 10 gives 0.
            if (!useLoadingBar) {
                offset -= 25;
                offset = offset >= 0 ? offset : 0;
            }
        }
        Logger.log.d("TC : Leaderboard", "Offsets : " + currentOffset + " : " + offset);
        // A request for the same offset while its task is still running is skipped.
        if (currentOffset == offset && loadTask != null && AsyncTask.Status.RUNNING == loadTask.getStatus()) {
            Logger.log.d("TC : Leaderboard", "Already loading data so skip");
            return;
        }
        // Recorded so the next call can compare against it before loading.
        currentOffset = offset;
        loadFromOffset(offset, useLoadingBar);
    }

}
