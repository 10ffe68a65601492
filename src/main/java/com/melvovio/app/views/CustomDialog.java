package com.melvovio.app.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * A message dialog whose buttons report to ConfirmListeners.
 */
public class CustomDialog extends AlertDialog {

    /**
     * v is the tapped button; dialog is the dialog it belongs to.
     */
    public interface ConfirmListener {
        void onConfirm(View v, CustomDialog dialog);
    }

    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * Adds a button (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE); a tap reports to listener,
     * if any, and closes the dialog.
     */
    public void setButton(final int which, String label, final ConfirmListener listener) {
        // The cast picks AlertDialog's own setButton; without it this overload would call itself.
        setButton(which, label, (DialogInterface.OnClickListener) (dialog, w) -> {
            if (listener != null) {
                // The dialog closes after the tap whether or not a listener is set.
                listener.onConfirm(getButton(which), this);
            }
        });
    }
}
