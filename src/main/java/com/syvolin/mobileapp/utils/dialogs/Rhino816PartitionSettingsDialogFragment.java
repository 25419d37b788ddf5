/*
 * Shows a dialog with one switch that stores, for one device, whether partition 2 should be shown.
 * The device id comes from the "deviceId" argument. When the id is positive, the stored boolean is
 * read from the private preferences file and the switch starts in that state. Update writes the
 * switch state back under the same key, and Cancel only dismisses. BuildDialog must run before
 * onDialogOkClick, because it sets the key, preferences and switch fields that the click handler
 * reads.
 */
package com.syvolin.mobileapp.utils.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.syvolin.mobileapp.R;

public class Rhino816PartitionSettingsDialogFragment extends DialogFragment {

    public static String FragmentTag = "NotifySettingDialog";
    private Switch switchShowRhino816SPartition2;
    private String dialogTitle = "Rhino 816 Partition Settings";
    private SharedPreferences sharedPreferences;
    /**
     * Stays -1 until it is read from the arguments; any id of zero or below skips loading, so
     * nothing is saved.
     */
    private long deviceId = -1;
    private boolean showPartition2 = false;
    /**
     * Null means no device was loaded, and onDialogOkClick then writes nothing.
     */
    private String partitionSettingsKey = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks the window to show the soft keyboard when the dialog appears.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance and its fields across configuration changes.
        setRetainInstance(true);
        return BuildDialog();
    }

    private AlertDialog BuildDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(dialogTitle);
        builder.setCancelable(true);
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDialogOkClick(dialog);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Set up the layout
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_rhino816_partition_settings, null);

        // Bundle.getLong returns 0 when the key is absent, and 0 fails the check below.
        deviceId = getArguments().getLong("deviceId");

        if (deviceId > 0) {
            sharedPreferences = getActivity().getSharedPreferences("COM.FSKNETWORKKS.PREFERENCE.KEY", Context.MODE_PRIVATE);
            // Example: deviceId 42 gives the key "42SHOW_PARTITION_2_FOR_816_KEY".
            partitionSettingsKey = String.valueOf(deviceId) + "SHOW_PARTITION_2_FOR_816_KEY";
            // Defaults to false until a value has been saved for this device.
            showPartition2 = sharedPreferences.getBoolean(partitionSettingsKey, false);
            // The switch is looked up only in this branch, together with the key and preferences
            // that guard its use.
            switchShowRhino816SPartition2 = view.findViewById(R.id.switch_rhino816_partitionsettings_showpartition2);
            switchShowRhino816SPartition2.setChecked(showPartition2);
        }

        Log.i("[Rhino816Partition]","BuildDialog SharedPreferenceKey: COM.FSKNETWORKKS.PREFERENCE.KEY");
        Log.i("[Rhino816Partition]","BuildDialog SHOW_PARTITION_2_FOR_816_PREFIX_KEY: " + partitionSettingsKey);
        Log.i("[Rhino816Partition]","BuildDialog showPartition2: " + String.valueOf(showPartition2));
        Log.i("[Rhino816Partition]","BuildDialog deviceId: " + String.valueOf(deviceId));

        builder.setView(view);

        return builder.create();
    }

    public void onDialogOkClick(DialogInterface dialog) {
        // The key is non-null only after BuildDialog took the deviceId > 0 branch, which also set
        // sharedPreferences and the switch.
        if (partitionSettingsKey != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            boolean showPartition2Value = switchShowRhino816SPartition2.isChecked();
            Log.i("[Rhino816Partition]","onDialogOkClick isChecked: " + String.valueOf(showPartition2Value));
            editor.putBoolean(partitionSettingsKey, showPartition2Value);
            // apply commits to memory at once and writes to disk in the background.
            editor.apply();
        }
    }
}
