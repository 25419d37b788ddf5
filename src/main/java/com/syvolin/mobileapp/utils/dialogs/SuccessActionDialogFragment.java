package com.syvolin.mobileapp.utils.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Success dialog shown at the end of a finished flow: Ok also closes the screen that showed it.
 */
public class SuccessActionDialogFragment extends SuccessDialogFragment {

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = super.onCreateDialog(savedInstanceState);
        setCancelable(false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                getActivity().finish();
            }
        });
        return dialog;
    }
}
