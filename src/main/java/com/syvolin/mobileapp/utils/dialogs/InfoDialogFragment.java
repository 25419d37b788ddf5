package com.syvolin.mobileapp.utils.dialogs;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.syvolin.mobileapp.R;

/**
 * Information dialog built from the title and message in its arguments, closed with Ok. The other
 * message dialogs change its icon and buttons.
 */
public class InfoDialogFragment extends DialogFragment {

    String title = "";
    String message = "";
    int icon = R.drawable.info_icon;

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getArguments().getString("CONNECTING_ACTIVITY_DIALOG_TITLE");
        message = getArguments().getString("CONNECTING_ACTIVITY_DIALOG_MESSAGE");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setIcon(icon);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", null);
        return builder.create();
    }

}
