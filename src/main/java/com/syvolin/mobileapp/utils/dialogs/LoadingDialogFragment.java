/*
 * Shows a loading dialog that cannot be cancelled, with a title and a progress layout, both taken
 * from the arguments. A message is added only when one is given.
 */
package com.syvolin.mobileapp.utils.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.syvolin.mobileapp.R;

public class LoadingDialogFragment extends DialogFragment{

    String title = "";
    String message = "";

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getArguments().getString("CONNECTING_ACTIVITY_DIALOG_TITLE");
        message = getArguments().getString("CONNECTING_ACTIVITY_DIALOG_MESSAGE");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        builder.setView(inflater.inflate(R.layout.loading_dialog, null));
        // The user cannot close it, so the code that showed it must dismiss it.
        setCancelable(false);
        // A null or empty message adds no message area, leaving the title and the layout.
        if(!TextUtils.isEmpty(message))
            builder.setMessage(message);

        return builder.create();
    }

}
