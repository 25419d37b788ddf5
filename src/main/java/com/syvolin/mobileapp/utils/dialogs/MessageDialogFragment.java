package com.syvolin.mobileapp.utils.dialogs;

import androidx.fragment.app.DialogFragment;

/**
 * Holds the listener interface of a message dialog; its host gets the positive answer.
 */
public class MessageDialogFragment {

    public interface MessageDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
    }
}
