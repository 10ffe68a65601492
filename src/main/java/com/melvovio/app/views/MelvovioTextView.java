package com.melvovio.app.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localization.Localizer;

/**
 * A text view that marks the kinds of text switched on with setModeType: hashtags (0), web
 * addresses (2), www links without a scheme (4) and the texts of a custom pattern list, such as
 * mentions (5). With a click listener set, a click on a marked text reports its kind and text.
 */
public class MelvovioTextView extends AppCompatTextView {

    public interface OnTextClickListener {
        /**
         * position: for a custom pattern the index of the pattern that matched, otherwise where
         * the text starts; id: this view's id.
         */
        void onTextClick(Context context, int type, String data, int position, int id);
    }

    /**
     * The values passed to setModeType and to the listener as type. Other values mark nothing.
     */
    public static final int HASHTAG = 0;
    public static final int URL = 2;
    public static final int LINK = 4;
    public static final int CUSTOM = 5;

    /**
     * A "#" followed by letters, digits or underscores in any script, so "#tag-x" marks only
     * "#tag".
     */
    private static final Pattern HASHTAG_PATTERN = Pattern.compile("#[\\p{L}\\p{N}_]+");
    private static final Pattern URL_PATTERN = Pattern.compile("https?://[^\\s]+[^\\s.,;:!?)]");
    private static final Pattern LINK_PATTERN = Pattern.compile("(?<![/\\w.])www\\.[^\\s]+[^\\s.,;:!?)]");

    /**
     * Stays null until the first setModeType; until then text is shown unmarked. The order of
     * entries matters, because overlapping matches go to the kind added first.
     */
    private List<Integer> modes;
    private List<String> customPattern = new ArrayList<>();
    private OnTextClickListener clickListener;
    private CharSequence plainText;

    public MelvovioTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Switches on marking one more kind of text.
     */
    public void setModeType(int type) {
        if (modes == null) {
            modes = new ArrayList<>();
        }
        if (!modes.contains(type)) {
            modes.add(type);
        }
        // Re-marks the stored text with the new kind.
        refresh();
    }

    /**
     * The texts marked as kind 5, matched literally.
     */
    public void setCustomPattern(ArrayList<String> patterns) {
        // A copy, so later changes to the caller's list do not affect the marks.
        customPattern = new ArrayList<>(patterns);
        refresh();
    }

    public void setClickListener(OnTextClickListener listener) {
        clickListener = listener;
        // LinkMovementMethod routes taps to the ClickableSpans.
        setMovementMethod(listener != null ? LinkMovementMethod.getInstance() : null);
        // The ClickableSpans are added only while a listener is set, so the text must be marked
        // again.
        refresh();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Kept unmarked so that refresh can mark it again from scratch.
        plainText = text;
        if (modes == null || text == null || text.length() == 0) {
            // called from the constructor too, before the fields are set
            super.setText(text, type);
            return;
        }
        // Built from the plain string, so the spans of text are dropped and earlier marks never
        // carry over.
        SpannableString marked = new SpannableString(text.toString());
        for (int mode : modes) {
            if (mode == HASHTAG) {
                mark(marked, HASHTAG, HASHTAG_PATTERN, -1);
            } else if (mode == URL) {
                mark(marked, URL, URL_PATTERN, -1);
            } else if (mode == LINK) {
                mark(marked, LINK, LINK_PATTERN, -1);
            } else if (mode == CUSTOM) {
                for (int i = 0; i < customPattern.size(); i++) {
                    // An empty pattern would match at every position, so it is skipped.
                    if (!customPattern.get(i).isEmpty()) {
                        mark(marked, CUSTOM, Pattern.compile(Pattern.quote(customPattern.get(i))), i);
                    }
                }
            }
        }
        super.setText(marked, BufferType.SPANNABLE);
    }

    private void refresh() {
        if (plainText != null) {
            setText(plainText);
        }
    }

    private void mark(SpannableString text, final int type, Pattern pattern, final int index) {
        Matcher m = pattern.matcher(text);
        int color = Localizer.getColor("actionImageOverlayColor");
        while (m.find()) {
            // A match overlapping text that is already marked is skipped. Earlier kinds and
            // earlier custom patterns win.
            if (text.getSpans(m.start(), m.end(), ForegroundColorSpan.class).length > 0) {
                continue;
            }
            final String data = m.group();
            // For example, the third custom pattern reports 2 wherever it matched; a hashtag at
            // character 10 reports 10.
            final int position = index >= 0 ? index : m.start();
            text.setSpan(new ForegroundColorSpan(color), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (clickListener != null) {
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        clickListener.onTextClick(getContext(), type, data, position, getId());
                    }
                }, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
