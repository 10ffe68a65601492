/*
 * Builds the screen where a user writes a question for an event, a session or one speaker, and
 * sends it through a loader. Launch arguments decide whether a speaker is fixed or picked from a
 * list, and whether the anonymous option is offered; login state decides whether the user's own
 * details are shown or name and company are typed in. Loader 10002 fills the speaker list from a
 * local query, and loader 10001 posts the question and closes the screen on success. Shared flags
 * (anonymous, manualInputShown, submitting, sessionTracked) tie the checkbox, the validation in
 * the Send action and the request built in sendQuestion together.
 */
package app.questions;

import android.app.Dialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.askaquestion.AsyncInputOperations;
import com.melvovio.app.modules.askaquestion.ParcelableNameValuePair;
import com.melvovio.app.modules.askaquestion.QuestionRequestObject;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DbRow;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.KeyboardUtils;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.Strings;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app74037403.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import database.Database;
import localization.Localizer;
import preferences.Preferences;

/**
 * Acts as its own click listener for the anonymous checkbox and the speaker arrow, and as the
 * callback for both loaders, which it tells apart by loader id.
 */
public class AddQuestionFragment extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Object> {
    /**
     * The three ids come from the fragment arguments; any of them may be null, and each null
     * changes the query or the request fields.
     */
    private String speakerId;
    private String eventId;
    private String sessionId;
    private EditText questionInput;
    private EditText nameInput;
    private EditText companyInput;
    private ImageView anonymousCheckbox;
    private ImageView arrowDown;
    private TextView speakerNameView;
    private TextView nameLabel;
    private TextView companyLabel;
    private TextView questionerNameCenter;
    private RelativeLayout attendeeDetail;
    private RelativeLayout attendeeDataInput;
    private RelativeLayout anonymousContainer;
    private RelativeLayout speakersContainer;
    private View rootView;
    /**
     * Set only when a speaker id was passed in, and then it is the same row as selectedSpeaker.
     */
    private DbRow currentSpeaker = null;
    private boolean anonymous;
    private boolean manualInputShown;
    private boolean loggedIn;
    /**
     * Guards the Send action: set before a request goes out, and cleared only on a failed or
     * unreadable reply, so repeated taps don't post the question twice.
     */
    private boolean submitting;
    private boolean showAnonymousOption = false;
    /**
     * Reset on every Send tap, so at most one analytics event, by session or by speaker, is
     * recorded per tap.
     */
    private boolean sessionTracked;
    /**
     * Holds the most recently built picker dialog so a row's click handler can dismiss it.
     */
    private Dialog speakerDialog;
    /**
     * Replaced wholesale by the speaker loader's result; with more than one speaker it also holds
     * a placeholder "any speaker" row at index 0.
     */
    private List<DbRow> speakers = new ArrayList<>();
    /**
     * The speaker whose id goes into the request; stays null until a fixed speaker is loaded or
     * the list arrives.
     */
    private DbRow selectedSpeaker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied to the
        // root.
        rootView = inflater.inflate(R.layout.fragment_add_question, null, false);
        final Bundle bundle = getArguments();
        speakerId = bundle.getString("speakerid");
        eventId = bundle.getString("eventid");
        sessionId = bundle.getString("sessionid");
        showAnonymousOption = bundle.getBoolean("anonymous");
        // Login state is read once here; updateVisibility and setupViews rely on this cached value
        // rather than checking again.
        loggedIn = Preferences.isLoggedIn(getActivity());
        // Views must be bound first, because loadSpeakers starts with updateVisibility, which
        // changes their visibility and labels.
        setupViews(rootView);
        loadSpeakers();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // API 24 (N) added the flags overload of Html.fromHtml; older devices only have the
        // one-argument form, which parses in legacy mode anyway.
        if (Build.VERSION_CODES.N > Build.VERSION.SDK_INT){
            ((TCActivity) getActivity()).getSupportActionBar().setSubtitle(Html.fromHtml(getDescriptionHtml()));
        }else{
            ((TCActivity) getActivity()).getSupportActionBar().setSubtitle(Html.fromHtml(getDescriptionHtml(), Html.FROM_HTML_MODE_LEGACY));
        }
    }

    @Override
    public void onDestroyView() {
        // The fragment can outlive its view, so every view reference and the dialog are cleared;
        // the scalar state such as anonymous and submitting is kept.
        super.onDestroyView();
        questionInput = null;
        companyInput = null;
        nameInput = null;
        anonymousCheckbox = null;
        arrowDown = null;
        attendeeDetail = null;
        speakersContainer = null;
        anonymousContainer = null;
        attendeeDataInput = null;
        companyLabel = null;
        nameLabel = null;
        speakerNameView = null;
        questionerNameCenter = null;
        speakerDialog = null;
        rootView = null;
    }

    /**
     * Binds the views, applies the themed font and text color, sets localized labels and, for a
     * logged-in user, fills the header with that user's picture or initials, name and company.
     */
    private void setupViews(View rootView) {

        RoundedImageView profileImage = rootView.findViewById(R.id.rounded_image_attendee);
        profileImage.setContentDescription("general_label_image");
        TextView nameText = rootView.findViewById(R.id.tv_name_attendee);
        TextView companyText = rootView.findViewById(R.id.tv_company_name_attendee);
        nameInput = rootView.findViewById(R.id.et_name_attendee);
        companyInput = rootView.findViewById(R.id.et_company_attendee);
        anonymousCheckbox = rootView.findViewById(R.id.image_button_checked_anonymous);
        arrowDown = rootView.findViewById(R.id.iv_arrow_down);
        speakerNameView = rootView.findViewById(R.id.tv_speaker_name);
        attendeeDataInput = rootView.findViewById(R.id.rel_attendee_data_input);
        attendeeDetail = rootView.findViewById(R.id.rel_attendee_detail);
        TextView profileInitials = rootView.findViewById(R.id.tv_profile_initial);
        anonymousContainer = rootView.findViewById(R.id.rel_attendee_anonynmous);
        nameLabel = rootView.findViewById(R.id.tv_label_name);
        companyLabel = rootView.findViewById(R.id.tv_label_company);
        TextView speakerText = rootView.findViewById(R.id.tv_speaker);
        TextView anonymousUserText = rootView.findViewById(R.id.tv_post_question_anonymously);
        questionInput = rootView.findViewById(R.id.tv_question);
        speakersContainer = rootView.findViewById(R.id.rel_show_speakers);
        questionerNameCenter = rootView.findViewById(R.id.tv_questioner_name_center);

        ViewUtils.applyFont(nameText);
        ViewUtils.applyFont(companyText);
        ViewUtils.applyFont(nameInput);
        ViewUtils.applyFont(companyInput);
        ViewUtils.applyFont(speakerNameView);
        ViewUtils.applyFont(nameLabel);
        ViewUtils.applyFont(companyLabel);
        ViewUtils.applyFont(speakerText);
        ViewUtils.applyFont(anonymousUserText);
        ViewUtils.applyFont(questionInput);
        ViewUtils.applyFont(questionerNameCenter);
        // Every text view gets the same localized "textcolor" value, so the theme is driven by the
        // localization data rather than by the layout.
        ViewUtils.applyTextColor(R.id.tv_name_attendee, Localizer.getColor("textcolor"), rootView);
        ViewUtils.applyTextColor(R.id.tv_company_name_attendee, Localizer.getColor("textcolor"), rootView);
        ViewUtils.applyTextColor(R.id.et_name_attendee, Localizer.getColor("textcolor"), rootView);
        ViewUtils.applyTextColor(R.id.et_company_attendee, Localizer.getColor("textcolor"), rootView);
        ViewUtils.applyTextColor(R.id.tv_speaker_name, Localizer.getColor("textcolor"), rootView);
        ViewUtils.applyTextColor(R.id.tv_label_name, Localizer.getColor("textcolor"), rootView);
        ViewUtils.applyTextColor(R.id.tv_label_company, Localizer.getColor("textcolor"), rootView);
        ViewUtils.applyTextColor(R.id.tv_post_question_anonymously, Localizer.getColor("textcolor"), rootView);
        ViewUtils.applyTextColor(R.id.tv_question, Localizer.getColor("textcolor"), rootView);
        ViewUtils.applyTextColor(R.id.tv_questioner_name_center, Localizer.getColor("textcolor"), rootView);


        nameLabel.setText(Localizer.getString(Strings.LABEL_NAME));
        companyLabel.setText(Localizer.getString(Strings.LABEL_COMPANY));
        speakerText.setText(Localizer.getString(Strings.SPEAKER_LABEL));
        anonymousUserText.setText(Localizer.getString(Strings.POST_ANONYMOUSLY));
        questionInput.setHint(Localizer.getString(Strings.QUESTION_HINT));

        rootView.setBackgroundColor(Color.TRANSPARENT);


        // Both clickable views route to this fragment's onClick, which switches on the view id.
        anonymousCheckbox.setOnClickListener(this);
        arrowDown.setOnClickListener(this);
        arrowDown.setContentDescription("general_action_filter");


        // A logged-out user gets no header data here; updateVisibility hides the header and shows
        // the manual input instead.
        if (loggedIn) {
            final DbRow currentUser = Preferences.getCurrentUser(getActivity());
            // With no image url, or when loading fails, the picture is replaced by initials from
            // the first name and last name, for example "Jane" and "Doe" become "JD" if getInitial
            // returns the first letter.
            if (currentUser.hasKey("imageurl")) {
                ImageLoader.load(currentUser.getString("imageurl"), profileImage, new ImageLoader.Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        // The error callback repeats the no-image branch below, so both failure
                        // paths look the same.
                        profileImage.setVisibility(View.GONE);
                        profileInitials.setVisibility(View.VISIBLE);
                        profileInitials.setText(DisplayUtils.getInitial(currentUser.getString("firstname")) + DisplayUtils.getInitial(currentUser.getString("name")));
                    }
                });
            } else {
                profileImage.setVisibility(View.GONE);
                profileInitials.setVisibility(View.VISIBLE);
                profileInitials.setText(DisplayUtils.getInitial(currentUser.getString("firstname")) + DisplayUtils.getInitial(currentUser.getString("name")));

            }
            // Missing name parts default to empty strings, so the title is never null; a user with
            // neither part yields a single space.
            nameText.setText(currentUser.getString("firstname","") + " " + currentUser.getString("name",""));
            // Without a company the name is shown centered on its own
            String title = currentUser.getString("firstname","") + " " + currentUser.getString("name","");
            // A title of only a space fails the trimmed-length test, which leaves the name,
            // company and centered views as the layout defines them.
            if (title != null && title.trim().length() > 0) {
                nameText.setVisibility(View.VISIBLE);
                companyText.setVisibility(View.VISIBLE);
                nameText.setText(title);
                questionerNameCenter.setVisibility(View.GONE);
                if (currentUser.hasKey("company"))
                {
                    companyText.setText(currentUser.getString("company"));
                }
                else
                {
                    nameText.setVisibility(View.GONE);
                    companyText.setVisibility(View.GONE);
                    questionerNameCenter.setVisibility(View.VISIBLE);
                    questionerNameCenter.setText(title);

                }

            }

        }

    }

    /**
     * Builds a fresh dialog each time it is opened, listing the current speakers in a vertical
     * RecyclerView with a themed divider between rows.
     */
    private void showSpeakerList() {
        speakerDialog = new Dialog(getActivity());
        speakerDialog.setTitle(Localizer.getString(Strings.SPEAKER_DIALOG_TITLE));
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_speaker_list, null, false);
        speakerDialog.setContentView(view);
        speakerDialog.setCancelable(true);
        RecyclerView recyclerView = speakerDialog.findViewById(R.id.recycle_view_speakers);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(mLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                mLayoutManager.getOrientation());
        // The divider decoration takes its thickness from the drawable's intrinsic size, so the 2
        // by 2 rectangle gives a 2-pixel line in the localized separator color.
        GradientDrawable divider = new GradientDrawable();
        divider.setSize(2, 2);
        divider.setShape(GradientDrawable.RECTANGLE);
        divider.setColor(Localizer.getColor("cellSeparator"));
        dividerItemDecoration.setDrawable(divider);
        recyclerView.addItemDecoration(dividerItemDecoration);
        // The adapter gets the fragment's own list, so positions in the dialog line up with
        // indexes into speakers in the row click handler.
        SpeakerListAdapter adapter = new SpeakerListAdapter(speakers);
        recyclerView.setAdapter(adapter);

        speakerDialog.show();
    }

    /**
     * A passed speaker id fixes the speaker straight from the database; otherwise the speaker list
     * is loaded in the background and handled under id 10002 in onLoadFinished.
     */
    private void loadSpeakers() {
        updateVisibility();

        if (speakerId != null) {
            // The arrow is hidden so the picker can't be opened; speakers stays empty here, which
            // onClick would also refuse.
            currentSpeaker = selectedSpeaker = Database.getRow("speakers", "id", speakerId);
            speakerNameView.setText(StringUtils.fullName( currentSpeaker.getString("firstname"), currentSpeaker.getString("name")));
            arrowDown.setVisibility(View.GONE);
        } else {
            String query = "";
            if (sessionId != null) {
                // Session scope lists speakers linked to that session who allow Q and A, sorted
                // case-insensitively by last name then first name; the id is escaped with
                // sqlEscapeString before it is joined in.
                query = " SELECT speakers.firstname, speakers.name , speakers.id FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid\n" +
                        " WHERE speakers.allowQandA = 1 AND speaker_session.sessionid = " + DatabaseUtils.sqlEscapeString(sessionId) +
                        " ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE";
            }
            else {
                // Event scope has no ordering clause; with no event id the condition compares with
                // SQL null, which no row satisfies.
                query = "Select firstname,name,id FROM speakers where speakers.allowQandA = 1 AND eventid= " + (eventId != null ? DatabaseUtils.sqlEscapeString(eventId) : "null");
            }

            // The query travels inside a parcelable operation in the loader bundle, and
            // onCreateLoader unpacks it under the same key.
            final QuestionRequestObject speakersRequest = new QuestionRequestObject(query);
            final AsyncInputOperations getSpeakersOperation = new AsyncInputOperations(10002, speakersRequest);
            Bundle bundle = new Bundle();
            bundle.putParcelable("addQuestionRequestObject", getSpeakersOperation);
            // Both loaders belong to this fragment, so a new screen gets its own and answers wait
            // while the screen is away. Ids 10001 and 10002 separate the send result from the
            // speaker list in onLoadFinished.
            LoaderManager.getInstance(this).initLoader(10002, bundle, this).forceLoad();
        }
    }

    /**
     * Closing goes through the activity's back handling, so the screen leaves the same way as with
     * the back button.
     */
    private void closeScreen() {
        getActivity().onBackPressed();
    }

    /**
     * Collects the request as name-value pairs: event, optional session, optional speaker, the
     * encoded question, the anonymous flag, the registrant and the asker's name and company, then
     * starts loader 10001.
     */
    private void sendQuestion(final String question) {
        KeyboardUtils.hideKeyboard();

        final List<ParcelableNameValuePair> nvpList = new ArrayList<>();
        nvpList.add(new ParcelableNameValuePair("eventid", eventId));
        if (sessionId != null) {
            nvpList.add(new ParcelableNameValuePair("sessionid", sessionId));
            // Analytics records the session once per tap; the speaker event below is only recorded
            // when there is no session.
            if (!sessionTracked) {
                Analytics.tracker.trackEvent("addquestion", "session", sessionId);
                sessionTracked = true;
            }
        }
        // A selected row whose full name matches the localized "any speaker" label adds no
        // speakerid, so the question goes to no particular speaker.
        if (selectedSpeaker != null && !StringUtils.fullName(selectedSpeaker.getString("firstname"), selectedSpeaker.getString("name")).equalsIgnoreCase(Localizer.getString(Strings.ANY_SPEAKER)) ) {
            nvpList.add(new ParcelableNameValuePair("speakerid", selectedSpeaker.getString("id")));
            if (sessionId == null && !sessionTracked) {
                Analytics.tracker.trackEvent("addquestion", "speaker", selectedSpeaker.getString("id"));
                sessionTracked = true;
            }
        }
        // Only the question text is passed through StringUtils.encode; the other values go in as
        // they are.
        nvpList.add(new ParcelableNameValuePair("description", StringUtils.encode(question)));

        // Sent as the strings "1" or "0".
        String anonymousVal = "0";
        if (anonymous) {
            anonymousVal = "1";
        }
        nvpList.add(new ParcelableNameValuePair("anonymous", anonymousVal));
        // The session is refreshed before the current user is read, so the registrant id comes
        // from the refreshed state.
        Preferences.refreshSession(getContext());
        DbRow currentUser = Preferences.getCurrentUser(getActivity());

        // A logged-in user is always sent as registrant; in anonymous mode the user's stored name
        // and company are added as askbyname and askbycompany as well.
        if (!anonymous) {
            //post to webservice with the same details as current user
            if (currentUser != null && !StringUtils.isEmpty(currentUser.getString("id"))) {
                nvpList.add(new ParcelableNameValuePair("registrant", currentUser.getString("id")));

            }
        } else {
            //post to webservice with the current user's name and company details
            if (currentUser != null && !StringUtils.isEmpty(currentUser.getString("id"))) {
                nvpList.add(new ParcelableNameValuePair("registrant", currentUser.getString("id")));
                nvpList.add(new ParcelableNameValuePair("askbyname", currentUser.getString("name")));
                nvpList.add(new ParcelableNameValuePair("askbycompany", currentUser.getString("company")));
            }
        }
        // manualInputShown is only true for a logged-out, non-anonymous user, so typed name and
        // company are added only then; blank fields are skipped and values are trimmed.
        if (manualInputShown) {

            if (nameInput.getText() != null && !StringUtils.isEmpty(nameInput.getText().toString())) {
                nvpList.add(new ParcelableNameValuePair("askbyname", nameInput.getText().toString().trim()));
            }


            if (companyInput.getText() != null && !StringUtils.isEmpty(companyInput.getText().toString())) {
                nvpList.add(new ParcelableNameValuePair("askbycompany", companyInput.getText().toString().trim()));
            }

        }
        // The false flag marks this request as a post rather than the query form used for the
        // speaker list.
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(nvpList, false);
        final AsyncInputOperations sendQuestionOperation = new AsyncInputOperations(10001, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", sendQuestionOperation);

        // initLoader on an id that already exists keeps the old loader and ignores the new bundle,
        // so a second send must restart it to carry the new question.
        Loader<Object> loader = LoaderManager.getInstance(this).getLoader(10001);
        if (loader != null) {
            LoaderManager.getInstance(this).restartLoader(10001, bundle, this).forceLoad();
        } else {
            LoaderManager.getInstance(this).initLoader(10001, bundle, this).forceLoad();
        }

    }

    /**
     * Switches between the logged-in header and the manual name and company fields, and sets
     * manualInputShown, which decides both validation and what sendQuestion posts.
     */
    private void updateVisibility() {
        if (!loggedIn) {
            attendeeDetail.setVisibility(View.GONE);
            attendeeDataInput.setVisibility(View.VISIBLE);
            // When anonymous, the fields stay visible but get the anonymous labels, and they are
            // neither required nor sent.
            if (!anonymous) {
                nameLabel.setText(Localizer.getString(Strings.LABEL_NAME));
                companyLabel.setText(Localizer.getString(Strings.LABEL_COMPANY));
                manualInputShown = true;
            } else {
                nameLabel.setText(Localizer.getString(Strings.ANONYMOUS_NAME));
                companyLabel.setText(Localizer.getString(Strings.ANONYMOUS_COMPANY));
                manualInputShown = false;
            }
        } else {
            attendeeDetail.setVisibility(View.VISIBLE);
            attendeeDataInput.setVisibility(View.GONE);
        }

        // The anonymous row only appears when the launch arguments allowed it.
        if (!showAnonymousOption) {

            anonymousContainer.setVisibility(View.GONE);
        } else {
            anonymousContainer.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the fragment's onCreateOptionsMenu is called and the Send item is added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 9000 is what onOptionsItemSelected matches as the Send action; it is always
        // shown in the bar.
        menu.add(0, 9000, 0, Localizer.getString(Strings.SEND)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Checks run in order: already submitting, then network, then name and company, then the
        // question text; the first failure shows a snackbar and nothing is sent.
        if (item.getItemId() == 9000) {
            if (!submitting) {
                sessionTracked = false;
                if (NetworkUtils.isOnline(getActivity())) {
                    final String question = questionInput.getText().toString().trim();
                    // With manual input, both name and company are required; the combined message
                    // is shown when both are empty, for example an empty name alone gives
                    // ENTER_NAME.
                    if (manualInputShown) {
                        if (nameInput.getText().toString().trim().length() == 0 && companyInput.getText().toString().trim().length() == 0) {
                            Snackbar.make(rootView, Localizer.getString(Strings.ENTER_NAME_AND_COMPANY), Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        } else if (nameInput.getText().toString().trim().length() == 0) {
                            Snackbar.make(rootView, Localizer.getString(Strings.ENTER_NAME), Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        } else if (companyInput.getText().toString().trim().length() == 0) {
                            Snackbar.make(rootView, Localizer.getString(Strings.ENTER_COMPANY), Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        }

                    }
                    // anonymous option shown, user not logged in and checkbox unchecked: name and company are required
                    if (!anonymous && showAnonymousOption && attendeeDataInput.getVisibility() == View.VISIBLE) {
                        if (nameInput.getText().toString().trim().length() == 0 && companyInput.getText().toString().trim().length() == 0) {
                            Snackbar.make(rootView, Localizer.getString(Strings.ANONYMOUS_DETAILS_REQUIRED), Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        } else if (nameInput.getText().toString().trim().length() == 0) {

                            Snackbar.make(rootView, Localizer.getString(Strings.ENTER_NAME), Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        } else if (companyInput.getText().toString().trim().length() == 0) {

                            Snackbar.make(rootView, Localizer.getString(Strings.ENTER_COMPANY), Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        }

                    }
                    // The question is trimmed first, so whitespace only counts as empty and shows
                    // ENTER_QUESTION.
                    if (question.length() > 0) {
                        submitting = true;
                        sendQuestion(question);
                    } else {
                        Snackbar.make(rootView, Localizer.getString(Strings.ENTER_QUESTION), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(rootView, Localizer.getString(Strings.NO_CONNECTION), Snackbar.LENGTH_LONG).show();

                }
            }
        }
        // Send taps that are handled or rejected above still fall through to the superclass
        // result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle bundle) {

        // The bundle is the one given to initLoader or restartLoader; without one, the loader is
        // built with a null operation.
        AsyncInputOperations operations = null;
        if (bundle != null) {
            operations = bundle.getParcelable("addQuestionRequestObject");
        }
        return new QuestionLoader<>(getActivity(), new QuestionApi(getActivity()), operations);
    }

    @Override
    public void onLoadFinished(Loader<Object> objectLoader, Object data) {
        // Loader ids separate the two replies: 10001 is the send result as a JSON object, 10002 is
        // the speaker rows as a list.
        final int id = objectLoader.getId();
        switch (id) {
            case 10001:
                if (data != null) {


                    JSONObject result = (JSONObject) data;
                    // status 200 with an empty error closes the screen
                    String error = "";
                    String status = "";
                    try {
                        // JSONObject.getString throws when a key is missing, so a reply without
                        // both keys counts as a parse failure.
                        status = result.getString("status");
                        error = result.getString("error");
                    } catch (JSONException e) {
                        submitting = false;
                        Logger.Companion.error("TC : ADD_QUESTION", "Error while parsing response of send question ");
                    }

                    // A parse failure leaves status empty, so it falls through to the else
                    // branch and resets submitting, letting the user send again.
                    if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                        handler.sendEmptyMessage(2);
                    } else {
                        submitting = false;

                        // On failure the server's error text is shown as it is in a snackbar.
                        Snackbar.make(rootView, error, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            case 10002:
                if (data != null) {
                    // The list from the loader replaces the old one; the adapter only sees it once
                    // the picker is opened.
                    speakers = (ArrayList<DbRow>) data;
                    // No speakers hides the whole speaker row, and exactly one hides the arrow so
                    // the picker can't be opened.
                    if (speakers.size() == 0) {
                        speakersContainer.setVisibility(View.GONE);
                    } else if (speakers.size() ==  1) {
                        arrowDown.setVisibility(View.GONE);
                    }
                    if (speakers.size() > 0) {
                        selectedSpeaker = speakers.get(0);
                        String name = StringUtils.fullName(selectedSpeaker.getString("firstname"),  selectedSpeaker.getString("name"));
                        speakerNameView.setText(name);
                        // With more than one speaker a placeholder row holding only the localized
                        // label as its name is put first and selected, for example three speakers
                        // become four rows with "any speaker" at index 0.
                        if(speakers.size() > 1) {
                            DbRow anySpeaker = new DbRow();
                            String anyName = Localizer.getString(Strings.ANY_SPEAKER);
                            anySpeaker.values.put("name", anyName);
                            speakers.add(0, anySpeaker);
                            selectedSpeaker = speakers.get(0);
                            speakerNameView.setText(anyName);
                        }
                    }
                }
                break;
        }

    }

    /**
     * Closing is sent as message 2 to this handler, so the back navigation runs from the message
     * queue after onLoadFinished returns rather than inside the loader callback.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    closeScreen();
                    break;
            }
        }
    };

    /**
     * Nothing is held from the loader's data that needs releasing, so a reset needs no action.
     */
    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    @Override
    public void onClick(View v) {
        // Handles the two views wired up in setupViews: the anonymous checkbox and the speaker
        // arrow.
        switch (v.getId()) {
            case R.id.image_button_checked_anonymous:
                // Toggles the flag and swaps the checkbox image, then calls updateVisibility so
                // the labels and manualInputShown follow the new state.
                if (!anonymous) {
                    anonymousCheckbox.setImageResource(R.drawable.checkbox_checked);
                    anonymous = true;
                    updateVisibility();
                } else {
                    anonymousCheckbox.setImageResource(R.drawable.checkbox_unchecked);
                    anonymous = false;
                    updateVisibility();
                }
                break;

            case R.id.iv_arrow_down:
                // The picker only opens when there is a real choice; with more than one speaker
                // the list also includes the placeholder row.
                if (speakers.size() > 1) {
                    showSpeakerList();
                }
                break;

        }
    }

    /**
     * Lists speaker rows in the picker dialog; it holds the list passed in rather than a copy.
     */
    private class SpeakerListAdapter extends RecyclerView.Adapter<SpeakerListAdapter.SpeakerViewHolder> {

        private List<DbRow> speakerList;

        SpeakerListAdapter(List<DbRow> speakers) {
            this.speakerList = speakers;
        }

        @Override
        public SpeakerListAdapter.SpeakerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_speaker_list_item, parent, false);

            return new SpeakerViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(SpeakerListAdapter.SpeakerViewHolder holder, final int position) {
            DbRow speaker = speakerList.get(position);
            String speakerName = StringUtils.fullName(speaker.getString("firstname"), speaker.getString("name"));
            // Names go through Html.fromHtml to turn any markup into plain text before
            // DisplayUtils.sanitize is applied.
            holder.nameView.setText( DisplayUtils.sanitize(Html.fromHtml(speakerName).toString()));
        }


        @Override
        public int getItemCount() {
            return speakerList.size();
        }

        /**
         * Each row holds one name view; clicks select the speaker at the row's current adapter
         * position.
         */
        class SpeakerViewHolder extends RecyclerView.ViewHolder {
            private TextView nameView;

            SpeakerViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads from the fragment's speakers list, which is the same list the
                        // adapter was built on, so the position maps straight to the row.
                        selectedSpeaker = speakers.get(getAdapterPosition());
                        speakerNameView.setText(StringUtils.fullName(selectedSpeaker.getString("firstname"), selectedSpeaker.getString("name")));
                        // A new dialog is built each time the list is opened, so this one is
                        // dismissed.
                        speakerDialog.dismiss();
                    }
                });
                nameView = itemView.findViewById(R.id.text_view_speaker_name);

                //Function call to apply font style to TextView
                ViewUtils.applyFont(nameView);
                // Rows use the same themed font and text color as the rest of the screen, over a
                // transparent background.
                ViewUtils.applyTextColor(R.id.text_view_speaker_name, Localizer.getColor("textcolor"), itemView);
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

}
