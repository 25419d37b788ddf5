package com.syvolin.mobileapp.utils.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.syvolin.mobileapp.R;

/**
 * Shown when a registration finds the account already there: Sign In closes the screen that
 * showed it, going back to sign in.
 */
public class AccountExistsDialog extends InfoDialogFragment {

    public AccountExistsDialog() {
        icon = R.drawable.error;
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Sign In", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                getActivity().finish();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
        return dialog;
    }
}
