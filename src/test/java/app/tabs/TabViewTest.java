/*
 * Robolectric tests for the tab views. A TextTab made from a label shows it as text and content
 * description, with badge and icon gone. The four-argument TextTab shows its badge and takes the
 * given description. An IconTab shows the given drawable with its text gone.
 */
package app.tabs;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.melvovio.app74037403.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void textTabShowsLabelAndDescribesItself() {
        TextTab tab = new TextTab(context, "Agenda");
        assertEquals(View.VISIBLE, tab.getTextView().getVisibility());
        assertEquals("Agenda", tab.getTextView().getText().toString());
        assertEquals("Agenda", tab.getContentDescription().toString());
        assertEquals(View.GONE, tab.findViewById(R.id.badge).getVisibility());
        assertEquals(View.GONE, tab.getImageView().getVisibility());
    }

    @Test
    public void textTabWithBadgeAnnouncesDescription() {
        // The arguments are the label, whether the badge shows, and a description that replaces
        // the label as content description.
        TextTab tab = new TextTab(context, "Inbox", true, "Inbox, new messages");
        assertEquals(View.VISIBLE, tab.findViewById(R.id.badge).getVisibility());
        assertEquals("Inbox, new messages", tab.getContentDescription().toString());
    }

    @Test
    public void iconTabShowsItsIcon() {
        IconTab tab = new IconTab(context, R.drawable.icon);
        ImageView icon = tab.findViewById(R.id.icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The drawable's shadow records the resource id it was inflated from, so this checks the
        // icon really came from R.drawable.icon.
        assertEquals(R.drawable.icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, tab.findViewById(R.id.textView).getVisibility());
    }
}
