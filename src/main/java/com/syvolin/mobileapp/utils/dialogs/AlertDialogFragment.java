package com.syvolin.mobileapp.utils.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.syvolin.mobileapp.R;

/**
 * Yes/No question. The actions are kept in fields set by newInstance, not in the arguments, so
 * they live only as long as this instance; No without an action just closes the dialog.
 */
public class AlertDialogFragment extends InfoDialogFragment {

    DialogInterface.OnClickListener okAction;
    DialogInterface.OnClickListener cancelAction;

    public AlertDialogFragment() {
        icon = R.drawable.round_question_mark;
    }

    public static AlertDialogFragment newInstance(String title, String message, DialogInterface.OnClickListener okAction) {
        return newInstance(title, message, okAction, null);
    }

    public static AlertDialogFragment newInstance(String title, String message, DialogInterface.OnClickListener okAction, DialogInterface.OnClickListener cancelAction) {
        AlertDialogFragment dialogFragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", title);
        args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", message);
        dialogFragment.setArguments(args);
        dialogFragment.okAction = okAction;
        dialogFragment.cancelAction = cancelAction;
        return dialogFragment;
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", okAction);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", cancelAction);
        return dialog;
    }
}
