/*
 * Robolectric tests for the screen that posts a question, run against a stub question server and a
 * local table of speakers and their sessions. open() starts it with string arguments and an
 * anonymous flag. The tests act as a user would: they fill fields with type() and tap Send through
 * the menu with send(). They then read view visibility, the Snackbar text found by message(), and
 * the form fields of the last posted question in QuestionStub. They cover how the speaker row is
 * filled, how a logged-in asker is shown, the anonymous option, the order of input and connection
 * checks, refused and repeated sends, and when the screen closes after an answer.
 */
package app.questions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.Screens;
import com.melvovio.app.TCActivity;
import com.melvovio.app74037403.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import stubs.QuestionStub;

@RunWith(RobolectricTestRunner.class)
public class AddQuestionFragmentTest {

    private static final String SCREEN = AddQuestionFragment.class.getName();

    @Before
    public void setUp() throws Exception {
        // Each test starts with a reset question stub and the same speakers. Event 1 has sp1, sp2
        // and sp3, and event 2 has only sp4. Session qa1 links sp1 to sp3, while qa2 links only
        // sp3.
        Screens.startStub();
        QuestionStub.reset();
        // sp3 is the only speaker with 0 in the last column. The tests expect it never to be
        // offered for a session (qa1 lists two speakers, qa2 hides the row), yet still to be named
        // when passed as speakerid.
        Screens.sql("INSERT INTO speakers VALUES ('sp1', '1', 'Ada', 'Lovelace', 1);"
                + "INSERT INTO speakers VALUES ('sp2', '1', 'Grace', 'Hopper', 1);"
                + "INSERT INTO speakers VALUES ('sp3', '1', 'Alan', 'Turing', 0);"
                + "INSERT INTO speakers VALUES ('sp4', '2', 'Edsger', 'Dijkstra', 1);"
                + "INSERT INTO speaker_session VALUES ('sp1', 'qa1'); INSERT INTO speaker_session VALUES ('sp2', 'qa1');"
                + "INSERT INTO speaker_session VALUES ('sp3', 'qa1'); INSERT INTO speaker_session VALUES ('sp3', 'qa2')");
    }

    /** The screen with string arguments (name, value, ...), anonymous option as given. */
    private static TCActivity open(boolean anonymous, String... args) {
        Bundle bundle = new Bundle();
        // Arguments come in name/value pairs, so an odd count makes args[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i += 2) {
            bundle.putString(args[i], args[i + 1]);
        }
        // The anonymous flag is set in every call, including when it is false.
        bundle.putBoolean("anonymous", anonymous);
        return Screens.open(SCREEN, bundle);
    }

    private static String text(TCActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(TCActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static void type(TCActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types the question and taps Send. */
    private static void send(TCActivity activity, String question) {
        type(activity, R.id.tv_question, question);
        // 9000 is the id of the Send menu item. Clicking it through the shadow runs the screen's
        // menu handler.
        shadowOf(activity).clickMenuItem(9000);
    }

    /** The text of the newest Snackbar on screen, or null. */
    private static String message(TCActivity activity) {
        // Idling the main looper for a second lets a posted Snackbar be added and shown before the
        // view tree is searched.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return snackbar(activity.getWindow().getDecorView());
    }

    /**
     * Searches the view tree depth-first for the Material snackbar text id. A match in a later
     * child replaces an earlier one, so the last Snackbar in tree order is returned, or null if
     * none is attached.
     */
    private static String snackbar(View view) {
        String found = null;
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            found = ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String inner = snackbar(((ViewGroup) view).getChildAt(i));
            found = inner != null ? inner : found;
        }
        return found;
    }

    private static void logIn(String company, String imageUrl) {
        // Logs in as r5 in loginenabled mode, then overwrites the company and picture URL. Passing
        // null to putString removes the key, which the tests use for a user with no company or no
        // picture.
        Screens.logIn("r5", "Jane", "Doe", "loginenabled");
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("company", company).putString("imageurl", imageUrl).commit();
    }

    @Test
    public void speakerFromArgumentsIsFixed() {
        // sp3 is passed directly, so its name is shown with no arrow, and a tap on the hidden
        // arrow opens no dialog.
        TCActivity activity = open(false, "eventid", "1", "sessionid", "qa1", "speakerid", "sp3");
        assertEquals("Alan Turing", text(activity, R.id.tv_speaker_name));
        assertEquals(View.GONE, visibility(activity, R.id.iv_arrow_down));
        activity.findViewById(R.id.iv_arrow_down).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void severalSessionSpeakersOfferAnySpeakerAndTheDialogChoosesOne() {
        logIn("Acme", null);
        TCActivity activity = open(false, "eventid", "1", "sessionid", "qa1");
        // qa1 has two speakers on offer, so the row starts at "Any speaker".
        Screens.waitUntil(() -> text(activity, R.id.tv_speaker_name).equals("Any speaker"));
        activity.findViewById(R.id.iv_arrow_down).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.recycle_view_speakers);
        // The dialog lists "Any speaker" followed by sp2 and then sp1. Tapping index 2 picks sp1.
        Screens.waitUntil(() -> list.getChildCount() == 3);
        assertEquals("Any speaker", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Grace Hopper", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("Ada Lovelace", ((TextView) list.getChildAt(2)).getText().toString());
        list.getChildAt(2).performClick();
        // Choosing a speaker closes the dialog and puts that name in the row, and the later post
        // carries that speaker's id.
        assertFalse(dialog.isShowing());
        assertEquals("Ada Lovelace", text(activity, R.id.tv_speaker_name));
        send(activity, "Is the engine programmable?");
        Screens.waitUntil(activity::isFinishing);
        assertEquals("sp1", QuestionStub.last().get("speakerid"));
    }

    @Test
    public void oneSpeakerIsChosenAndNoneHidesTheRow() {
        // Event 2 with no session has only sp4, which is chosen outright and cannot be changed, so
        // the arrow is hidden.
        TCActivity one = open(false, "eventid", "2");
        Screens.waitUntil(() -> text(one, R.id.tv_speaker_name).equals("Edsger Dijkstra"));
        assertEquals(View.GONE, visibility(one, R.id.iv_arrow_down));
        assertEquals(View.VISIBLE, visibility(one, R.id.rel_show_speakers));
        // qa2 links only sp3, which is never offered, so the whole speaker row disappears.
        TCActivity none = open(false, "eventid", "1", "sessionid", "qa2");
        Screens.waitUntil(() -> visibility(none, R.id.rel_show_speakers) == View.GONE);
    }

    @Test
    public void loggedInUserShowsWithPictureNameAndCompany() {
        // The picture URL points at the local stub server, and the wait ends when the image has
        // loaded.
        logIn("Acme", "http://localhost:8080/images/questioner.png");
        TCActivity activity = open(false, "eventid", "1");
        ImageView picture = activity.findViewById(R.id.rounded_image_attendee);
        Screens.waitUntil(() -> picture.getDrawable() != null);
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertEquals("Jane Doe", text(activity, R.id.tv_name_attendee));
        assertEquals("Acme", text(activity, R.id.tv_company_name_attendee));
        // A logged-in user is expected to see neither the name and company inputs nor the
        // anonymous option.
        assertEquals(View.GONE, visibility(activity, R.id.rel_attendee_data_input));
        assertEquals(View.GONE, visibility(activity, R.id.rel_attendee_anonynmous));
    }

    @Test
    public void initialsStandInForAMissingOrBrokenPictureAndNameCentresWithoutCompany() {
        // Without a company or a picture, initials replace the image and the name moves to the
        // centred view.
        logIn(null, null);
        TCActivity activity = open(false, "eventid", "1");
        assertEquals("JD", text(activity, R.id.tv_profile_initial));
        assertEquals(View.GONE, visibility(activity, R.id.rounded_image_attendee));
        assertEquals("Jane Doe", text(activity, R.id.tv_questioner_name_center));
        assertEquals(View.VISIBLE, visibility(activity, R.id.tv_questioner_name_center));
        assertEquals(View.GONE, visibility(activity, R.id.tv_name_attendee));

        // A URL that does not load falls back to initials only after the load fails, hence the
        // wait. With a company set, the centred name stays hidden.
        logIn("Acme", "http://localhost:8080/images/missing.png");
        TCActivity broken = open(false, "eventid", "1");
        Screens.waitUntil(() -> visibility(broken, R.id.tv_profile_initial) == View.VISIBLE);
        assertEquals("JD", text(broken, R.id.tv_profile_initial));
        assertEquals(View.GONE, visibility(broken, R.id.tv_questioner_name_center));
    }

    @Test
    public void anonymousCheckboxFlipsImageAndLabelsAndIsSent() {
        // Opened with anonymous set to true and with no one logged in, the anonymous option is
        // offered.
        TCActivity activity = open(true, "eventid", "1");
        ImageView checkbox = activity.findViewById(R.id.image_button_checked_anonymous);
        assertEquals(View.VISIBLE, visibility(activity, R.id.rel_attendee_anonynmous));
        // Checking anonymous marks the name and company labels as optional, and unchecking
        // restores them.
        checkbox.performClick();
        assertEquals(R.drawable.checkbox_checked, shadowOf(checkbox.getDrawable()).getCreatedFromResId());
        assertEquals("Name (optional)", text(activity, R.id.tv_label_name));
        assertEquals("Company (optional)", text(activity, R.id.tv_label_company));
        checkbox.performClick();
        assertEquals(R.drawable.checkbox_unchecked, shadowOf(checkbox.getDrawable()).getCreatedFromResId());
        assertEquals("Name", text(activity, R.id.tv_label_name));
        assertEquals("Company", text(activity, R.id.tv_label_company));
        // The third tap leaves the box checked, so the post sends anonymous as 1 and no asker
        // name.
        checkbox.performClick();
        send(activity, "Who pays?");
        Screens.waitUntil(activity::isFinishing);
        assertEquals("1", QuestionStub.last().get("anonymous"));
        assertFalse(QuestionStub.last().containsKey("askbyname"));
    }

    @Test
    public void sendPostsTheQuestionWithItsFieldsAndCloses() {
        // Not logged in and with anonymous off: the inputs are filled by hand and the anonymous
        // row is hidden.
        TCActivity activity = open(false, "eventid", "1", "sessionid", "qa1");
        Screens.waitUntil(() -> text(activity, R.id.tv_speaker_name).equals("Any speaker"));
        assertEquals("Send", shadowOf(activity).getOptionsMenu().findItem(9000).getTitle().toString());
        assertEquals(View.GONE, visibility(activity, R.id.rel_attendee_anonynmous));
        type(activity, R.id.et_name_attendee, " Jane Doe ");
        type(activity, R.id.et_company_attendee, "Acme ");
        // Surrounding spaces are trimmed from the question, name and company, and "&" is sent as
        // typed. "Any speaker" sends no speakerid, and a user who is not logged in sends no
        // registrant.
        send(activity, " Why & how? ");
        Screens.waitUntil(activity::isFinishing);
        Map<String, String> sent = QuestionStub.last();
        assertEquals("1", sent.get("eventid"));
        assertEquals("qa1", sent.get("sessionid"));
        assertEquals("Why & how?", sent.get("description"));
        assertEquals("0", sent.get("anonymous"));
        assertEquals("Jane Doe", sent.get("askbyname"));
        assertEquals("Acme", sent.get("askbycompany"));
        assertFalse(sent.containsKey("speakerid"));
        assertFalse(sent.containsKey("registrant"));
    }

    @Test
    public void missingInputOrConnectionShowsItsMessageAndSendsNothing() {
        int before = QuestionStub.questions.size();
        // On event 2 and offline, the connection check comes before the field checks, so the first
        // message is about the connection even though name and company are empty.
        TCActivity activity = open(false, "eventid", "2");
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send(activity, "Why?");
        assertEquals("No internet connection. Your question was not sent.", message(activity));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        send(activity, "Why?");
        // Back online, each missing field is reported in turn: both, then company, then name (a
        // single space counts as empty), then a blank question.
        assertEquals("Please enter your name and company.", message(activity));
        type(activity, R.id.et_name_attendee, "Jane");
        send(activity, "Why?");
        assertEquals("Please enter your company.", message(activity));
        type(activity, R.id.et_name_attendee, " ");
        type(activity, R.id.et_company_attendee, "Acme");
        send(activity, "Why?");
        assertEquals("Please enter your name.", message(activity));
        type(activity, R.id.et_name_attendee, "Jane");
        send(activity, "  ");
        assertEquals("Please enter a question.", message(activity));
        // The loader with id 10001 is expected never to have been created, and no question reached
        // the stub, so every failed check stops before sending and the screen stays open.
        assertNull(LoaderManager.getInstance(activity.getSupportFragmentManager().findFragmentById(R.id.contentbox1)).getLoader(10001));
        assertEquals(before, QuestionStub.questions.size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusedQuestionShowsTheErrorAndCanBeSentAgain() {
        logIn("Acme", null);
        // The stub does not know event 9 and refuses the post. Its message is shown and the screen
        // stays open.
        TCActivity activity = open(false, "eventid", "9");
        send(activity, "Anyone here?");
        Screens.waitUntil(() -> "Unknown event 9.".equals(message(activity)));
        assertFalse(activity.isFinishing());
        // Once event 9 is known, tapping Send again without retyping posts the kept question, with
        // the logged-in user's id as registrant.
        QuestionStub.events.add("9");
        shadowOf(activity).clickMenuItem(9000);
        Screens.waitUntil(activity::isFinishing);
        assertEquals("9", QuestionStub.last().get("eventid"));
        assertEquals("r5", QuestionStub.last().get("registrant"));
    }

    @Test
    public void tapWhileSendingIsIgnored() {
        int before = QuestionStub.questions.size();
        logIn("Acme", null);
        TCActivity activity = open(false, "eventid", "1", "speakerid", "sp1");
        // The second send comes before the first answer, so only one question is posted, and it
        // carries the first text.
        send(activity, "First");
        send(activity, "Second");
        Screens.waitUntil(activity::isFinishing);
        assertEquals(before + 1, QuestionStub.questions.size());
        assertEquals("First", QuestionStub.last().get("description"));
    }

    @Test
    public void screenOpenedAgainInTheActivityLoadsItsOwnSpeakers() {
        TCActivity activity = open(false, "eventid", "1", "sessionid", "qa1");
        Screens.waitUntil(() -> text(activity, R.id.tv_speaker_name).equals("Any speaker"));
        // A new instance for event 2 replaces the first in the same container. The test expects it
        // to show event 2's single speaker rather than the speakers loaded for qa1.
        AddQuestionFragment next = new AddQuestionFragment();
        Bundle args = new Bundle();
        args.putString("eventid", "2");
        next.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.contentbox1, next).commitNow();
        Screens.waitUntil(() -> text(activity, R.id.tv_speaker_name).equals("Edsger Dijkstra"));
    }

    @Test
    public void answerWhileAnotherScreenIsOnTopWaitsUntilTheUserComesBack() {
        logIn("Acme", null);
        TCActivity activity = open(false, "eventid", "1", "speakerid", "sp1");
        send(activity, "Still there?");
        // Another fragment is pushed on top before the answer comes back.
        Fragment other = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.contentbox1, other).addToBackStack(null).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        Screens.waitUntil(() -> QuestionStub.last() != null && "Still there?".equals(QuestionStub.last().get("description")));
        // Waiting one more second of wall time after the post is recorded gives the answer time to
        // arrive while the other screen is on top. The activity must not finish during that time.
        long answered = System.currentTimeMillis() + 1000;
        Screens.waitUntil(() -> System.currentTimeMillis() > answered);
        assertEquals(other, activity.getSupportFragmentManager().findFragmentById(R.id.contentbox1));
        assertFalse(activity.isFinishing());
        // The activity finishes only after Back brings the question screen forward again.
        activity.onBackPressed();
        Screens.waitUntil(activity::isFinishing);
    }

    @Test
    public void subtitleShowsTheDescription() {
        // HTML tags in the description are dropped when it becomes the action bar subtitle.
        TCActivity activity = open(false, "eventid", "1", "description", "<b>Opening</b> keynote");
        assertEquals("Opening keynote", activity.getSupportActionBar().getSubtitle().toString());
    }
}
