/*
 * Tab that shows a text label and sets its badge to either shown or hidden. Its accessibility
 * description is the label, or the separate string when a badge is shown. The short constructor
 * delegates with no badge and the label as description.
 */
package app.tabs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app74037403.R;

public class TextTab extends TabView {

    public TextTab(Context context, String text) {
        this(context, text, false, text);
    }

    /**
     * Gives callers the icon view from the shared layout, which this class never makes visible or
     * fills.
     */
    public ImageView getImageView() {
        return findViewById(R.id.icon);
    }

    public TextView getTextView() {
        return findViewById(R.id.textView);
    }

    public TextTab(final Context context, String text, boolean badge, String description) {
        super(context);
        findViewById(R.id.textView).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.textView)).setText(text);
        // With a badge shown, the separate description is announced instead of the label
        if (!badge) {
            setContentDescription(text);
        } else {
            setContentDescription(description);
        }
        if (badge) {
            showBadge();
        } else {
            hideBadge();
        }
    }
}
