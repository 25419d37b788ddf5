/*
 * Asks for a panel code for one device and passes it to the host's
 * ConnectingActivity.EnterPanelCode. The title, message, device id and a failed-login flag come
 * from the fragment arguments. A "remember" flag and one code per device live in private shared
 * preferences, under REMEMBER_CODE_KEY and "PANEL_CODE_" plus the device id. If remember is set,
 * the last login did not fail and a code is stored, onCreateDialog connects with that code
 * straight away and removes the fragment. Otherwise the typed code is length-checked, its remember
 * state is saved, and it is sent when Ok is pressed.
 */
package com.syvolin.mobileapp.utils.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.ConnectingActivity;
import com.syvolin.mobileapp.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class EnterUDLCodeDialogFragment extends DialogFragment {

    /**
     * A single flag for all devices, while the codes themselves are stored per device.
     */
    public static final String REMEMBER_CODE_KEY = "UDL_CODE_REMEMBER";
    /**
     * Used as the tag when logging a failed preference save.
     */
    public static String FragmentTag = "UdlDialog";

    private SharedPreferences sharedPreferences;
    private Tracker mTracker;

    private String dialogTitle = "";
    private String dialogMessage = "";
    /**
     * Stays -1 when no device id argument is given, and the preference key then becomes
     * "PANEL_CODE_-1".
     */
    private long deviceId = -1;
    private boolean rememberPanelCode = false;
    /**
     * When true, the stored remember flag is never read, so automatic connection is skipped and
     * the user must type the code again.
     */
    private boolean previousLoginFailed = false;
    private DialogInterface.OnCancelListener onCancelListener;

    /**
     * Called when code entry is cancelled, by back or a touch outside the dialog.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        onCancelListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Forwarded after the framework's own cancel handling has run. Nothing is forwarded when
        // no listener was set.
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here because the dialog already exists by this point, so the soft keyboard opens
        // together with it.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setCancelable(true);

        // Each value keeps its field default when its key is missing. For example, no
        // "failedLogin" key leaves previousLoginFailed false.
        if(getArguments() != null){
            if(getArguments().containsKey("failedLogin")){
                previousLoginFailed = getArguments().getBoolean("failedLogin");
            }

            if(getArguments().containsKey("CONNECTING_ACTIVITY_DEVICE_ID")){
                deviceId = getArguments().getLong("CONNECTING_ACTIVITY_DEVICE_ID");
            }

            if(getArguments().containsKey("CONNECTING_ACTIVITY_DIALOG_TITLE")){
                dialogTitle = getArguments().getString("CONNECTING_ACTIVITY_DIALOG_TITLE");
            }

            if(getArguments().containsKey("CONNECTING_ACTIVITY_DIALOG_MESSAGE")){
                dialogMessage = getArguments().getString("CONNECTING_ACTIVITY_DIALOG_MESSAGE");
            }
        }

        sharedPreferences = getActivity().getSharedPreferences("COM.FSKNETWORKKS.PREFERENCE.KEY", Context.MODE_PRIVATE);
        // After a failed login, the remembered code is not retried automatically.
        if(!previousLoginFailed) {
            rememberPanelCode = sharedPreferences.getBoolean(REMEMBER_CODE_KEY, false);
        }

        //try to connect automatically if a panel code has been saved and 'remember' is set to true
        if (rememberPanelCode == true && sharedPreferences.contains("PANEL_CODE_" + deviceId)) {
            /* The device id for this panel has been saved along with a panel code. */
            String cpc = sharedPreferences.getString("PANEL_CODE_" + deviceId, "");
            if (cpc != "") {
                OpenConnectionToDevice(cpc);
                // The fragment removes itself after handing over the code. Execution still
                // continues below, and onCreateDialog still returns a built dialog.
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            }
        }

        // The screen-view hit is sent on every onCreateDialog, including the automatic-connect
        // path.
        mTracker = Utils.getDefaultTracker(getContext());
        mTracker.setScreenName("Dialog~EnterUdlCode");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        return BuildDialog();
    }

    private AlertDialog BuildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setIcon(R.drawable.password_icon);
        builder.setTitle(dialogTitle);
        builder.setMessage(dialogMessage);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                onDialogOkClick(dialog);
            }
        });

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent and with no reference kept, so onDialogOkClick finds the views
        // through getDialog().
        builder.setView(inflater.inflate(R.layout.enterudlcode_dialog, null));

        return builder.create();
    }

    public void onDialogOkClick(DialogInterface dialog) {
        EditText enterCpcField = getDialog().findViewById(R.id.enterudlcode_dialog_editText_panelcode);
        CheckBox rememberCbx = getDialog().findViewById(R.id.enterudlcode_dialog_checkbox_remember_me);

        // Example: "123" has length 3, so it only triggers the toast, while "12345" goes on to be
        // saved and sent.
        if(enterCpcField.getText().length() < 4 ){
            // Reject codes shorter than 4 digits
            Utils.ShowToast(getActivity(), "Panel code should be at least 4 digits.", Toast.LENGTH_LONG);
            return;
        }

        String code = enterCpcField.getText().toString();
        if(rememberCbx.isChecked()){
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("EnterUdlCode")
                    .setAction("RememberMeSelected")
                    .build());
        }

        // The remember state is written before connecting, so it is saved whether or not the code
        // turns out to be right.
        SaveRememberMeState(rememberCbx.isChecked(), code);
        OpenConnectionToDevice(code);

        dialog.dismiss();
    }

    private void OpenConnectionToDevice(String pc) {
        ((ConnectingActivity) getActivity()).EnterPanelCode(pc);
    }

    /**
     * Returns the result of commit, or false if any step throws, in which case the error message
     * is logged.
     */
    private boolean SaveRememberMeState(boolean rememberMe, String code) {

        try{
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(REMEMBER_CODE_KEY, rememberMe);
            // Checked: stores and exports the code for this device. Unchecked: deletes only this
            // device's code and leaves other devices' codes in place.
            if(rememberMe) {
                editor.putString("PANEL_CODE_" + deviceId, code);
                Utils.ExportPanelCode(getActivity(), deviceId, code);
            } else {
                editor.remove("PANEL_CODE_" + deviceId);
            }
            return editor.commit();

        } catch (Exception err){
            Log.e(FragmentTag, "Save Preferences Error occurred: " + err.getMessage());
            return false;
        }
    }
}
