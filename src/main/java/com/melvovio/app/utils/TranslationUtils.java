/*
 * Both methods resolve a key through Localizer.getString and put the text on a TextView; setText
 * first finds the view by id under root.
 */
package com.melvovio.app.utils;

import android.view.View;
import android.widget.TextView;

import localization.Localizer;

/**
 * Sets a view's text from a text key.
 */
public class TranslationUtils {

    public static void translate(TextView view, String key) {
        view.setText(Localizer.getString(key));
    }

    public static void setText(View root, int viewId, String key) {
        translate((TextView) root.findViewById(viewId), key);
    }
}
