/*
 * Static builders for modal dialogs. showMessage hands off to showConfirm with a localized OK
 * label and no listeners, showConfirm configures a CustomDialog, and showOptions lists OptionItem
 * titles in a plain AlertDialog and reports the picked item back.
 */
package com.melvovio.app.views;

import android.app.AlertDialog;
import android.content.Context;

import com.melvovio.app.utils.OptionItem;

import java.util.List;

import localization.Localizer;

/**
 * Message, confirm and options dialogs.
 */
public class AlertDialogs {

    public interface OptionListener {
        void onOptionSelected(int id, String title);
    }

    public static void showMessage(Context context, boolean cancelable, String title, String message) {
        // The label comes from the general_alert_button_ok key; the null cancel label means a
        // single button whose tap just closes the dialog.
        showConfirm(context, cancelable, title, message, Localizer.getString("general_alert_button_ok"), null, null, null);
    }

    /**
     * A dialog with an OK button and, when cancelLabel is given, a cancel button.
     */
    public static void showConfirm(Context context, boolean cancelable, String title, String message, String okLabel,
                                   String cancelLabel, CustomDialog.ConfirmListener onOk, CustomDialog.ConfirmListener onCancel) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setCancelable(cancelable);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, okLabel, onOk);
        // Without a label no negative button is added, so onCancel is then ignored.
        if (cancelLabel != null) {
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancelLabel, onCancel);
        }
        dialog.show();
    }

    public static void showOptions(Context context, final List<OptionItem> options, final OptionListener listener) {
        // Titles keep the list's order, so a row index maps back to the same OptionItem.
        String[] titles = new String[options.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = options.get(i).title;
        }
        new AlertDialog.Builder(context)
                .setItems(titles, (dialog, which) -> listener.onOptionSelected(options.get(which).id, options.get(which).title))
                .show();
    }
}
