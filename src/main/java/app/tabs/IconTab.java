/*
 * Tab that shows an image, using the shared tab layout its parent inflates and then revealing and
 * filling its icon view.
 */
package app.tabs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.melvovio.app74037403.R;

public class IconTab extends TabView {
    public IconTab(final Context context, int resId) {
        super(context);
        // resId must be a drawable resource id.
        findViewById(R.id.icon).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.icon)).setImageResource(resId);
    }
}
