/*
 * Shows an error alert that cannot be cancelled, built from the title and message arguments. Ok
 * only closes it. When the "CONNECTING_ACTIVITY_DIALOG_SHOWDIAG" argument is true, a Diagnostics
 * button is added that opens DeviceDiagnosticsActivity.
 */
package com.syvolin.mobileapp.utils.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.DeviceDiagnosticsActivity;

public class ErrorDialogFragment extends DialogFragment{

    String title = "";
    String message = "";
    Boolean showDiagnostics = false;

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getArguments().getString("CONNECTING_ACTIVITY_DIALOG_TITLE");
        message = getArguments().getString("CONNECTING_ACTIVITY_DIALOG_MESSAGE");
        // Defaults to false when the key is absent, so there is no Diagnostics button unless a
        // caller asks for one.
        showDiagnostics = getArguments().getBoolean("CONNECTING_ACTIVITY_DIALOG_SHOWDIAG", false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setIcon(R.drawable.error);
        builder.setTitle(title);
        builder.setMessage(message);
        // Back and outside touches do not close the dialog; only its buttons do.
        setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int id){
                //action nothing...
            }
        });

        if(showDiagnostics){
            builder.setNeutralButton("Diagnostics", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(getContext(), DeviceDiagnosticsActivity.class));
                }
            }) ;
        }
        return builder.create();
    }

}
