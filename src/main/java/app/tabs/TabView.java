/*
 * Base tab view: a centered LinearLayout that inflates the shared tab layout into itself and shows
 * or hides its badge, leaving icon or text to subclasses.
 */
package app.tabs;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melvovio.app74037403.R;

public class TabView extends LinearLayout {

    View content;

    public TabView(final Context context) {
        super(context);
        // With a non-null root, inflate attaches the layout and returns that root, so content is
        // this view itself.
        content = LayoutInflater.from(context).inflate(R.layout.component_tab, this);
        setGravity(Gravity.CENTER);
    }

    public void hideBadge() {
        findViewById(R.id.badge).setVisibility(View.GONE);
    }

    public void showBadge() {
        findViewById(R.id.badge).setVisibility(View.VISIBLE);
    }

    /**
     * Takes a String, so it overloads rather than overrides the inherited CharSequence setter.
     */
    public void setContentDescription(String str) {
        content.setContentDescription(str);
    }
}
