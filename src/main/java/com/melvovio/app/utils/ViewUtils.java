/*
 * Stateless static helpers that style views taken from a fragment or root view. The three tint
 * helpers all reach getTintedDrawable, and styleViews walks a whole tree through the recursive
 * applyFont.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * View styling helpers.
 */
public class ViewUtils {

    /**
     * Shows an action of the fragment's view: its icon, label and click listener.
     */
    public static void setupAction(Fragment fragment, int viewId, int iconRes, String label, View.OnClickListener listener) {
        // getView() exists only between the fragment's view creation and destruction, so callers
        // must stay inside that span; an unknown id gives null and a NullPointerException at
        // setContentDescription.
        View action = fragment.getView().findViewById(viewId);
        // A non-text action, such as an image button, gets only the description and listener, so
        // label still reaches accessibility.
        if (action instanceof TextView) {
            ((TextView) action).setText(label);
            ((TextView) action).setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        }
        action.setContentDescription(label);
        action.setOnClickListener(listener);
    }

    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // drawables from the same resource that share its constant state.
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
        // SRC_IN keeps the drawable's alpha shape and fills it with color.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static Drawable tintedDrawable(Context context, int drawableRes, int color) {
        return getTintedDrawable(context, drawableRes, color);
    }

    public static Drawable tintIcon(Context context, int drawableRes, int color) {
        return getTintedDrawable(context, drawableRes, color);
    }

    /**
     * Sets the app's font (sans serif, keeping each text's style) on a text view or on every
     * text view inside a group.
     */
    public static void applyFont(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            Typeface current = text.getTypeface();
            // Only the family changes: a bold view stays bold, and a view with no typeface falls
            // back to normal.
            text.setTypeface(Typeface.SANS_SERIF, current != null ? current.getStyle() : Typeface.NORMAL);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                applyFont(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public static void styleViews(ViewGroup group) {
        applyFont(group);
    }

    public static void applyTextColor(int viewId, int color, View root) {
        ((TextView) root.findViewById(viewId)).setTextColor(color);
    }

    public static int dpToPx(int dp) {
        return DisplayUtils.dpToPx(dp);
    }

    /**
     * Shows text with its web links clickable.
     */
    public static void linkify(TextView view, String text) {
        view.setText(text);
        Linkify.addLinks(view, Linkify.WEB_URLS);
    }
}
