/*
 * Constants only: each field is a resource key with the askaquestion_ prefix, turned into display
 * text at run time by Localizer.getString.
 */
package com.melvovio.app.utils;

/**
 * Names of texts (string resources) that the screens hand to Localizer.
 */
public final class Strings {

    /**
     * Keys are used as plain strings, so a typo here only shows up when Localizer looks the text
     * up.
     */
    public static final String LABEL_NAME = "askaquestion_label_name";
    public static final String LABEL_COMPANY = "askaquestion_label_company";
    public static final String SPEAKER_LABEL = "askaquestion_label_speaker";
    public static final String POST_ANONYMOUSLY = "askaquestion_label_post_anonymously";
    public static final String QUESTION_HINT = "askaquestion_hint_question";
    public static final String SPEAKER_DIALOG_TITLE = "askaquestion_title_choose_speaker";
    public static final String ANY_SPEAKER = "askaquestion_label_any_speaker";
    public static final String ANONYMOUS_NAME = "askaquestion_label_anonymous_name";
    public static final String ANONYMOUS_COMPANY = "askaquestion_label_anonymous_company";
    public static final String SEND = "askaquestion_action_send";
    public static final String ENTER_NAME_AND_COMPANY = "askaquestion_message_enter_name_and_company";
    public static final String ENTER_NAME = "askaquestion_message_enter_name";
    public static final String ENTER_COMPANY = "askaquestion_message_enter_company";
    /**
     * Shown when an anonymous post still needs details.
     */
    public static final String ANONYMOUS_DETAILS_REQUIRED = "askaquestion_message_anonymous_details_required";
    public static final String ENTER_QUESTION = "askaquestion_message_enter_question";
    public static final String NO_CONNECTION = "askaquestion_message_no_connection";

    /**
     * The private constructor, together with final, keeps the class a pure holder that is never
     * instantiated.
     */
    private Strings() {
    }
}
