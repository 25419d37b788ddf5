/*
 * Gives one device a menu dialog whose rows start activities, open further dialog fragments or
 * clear stored preferences. newInstance copies the device id, type id and name straight into
 * fields rather than into arguments, and retained-instance mode keeps those fields alive across
 * configuration changes. onCreateDialog wraps the view from createView in a platform AlertDialog,
 * and createView attaches one click handler to each row. The partition row is made visible only
 * for the device type that has a second partition.
 */
package com.syvolin.mobileapp.utils.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.syvolin.mobileapp.CommonBundleAttributes;
import com.syvolin.mobileapp.Global;
import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.DeviceUserAccess.ManageDeviceAccessActivity;
import com.syvolin.mobileapp.activities.NotificationActivity;
import com.syvolin.mobileapp.activities.UnLinkDeviceActivity;
import com.syvolin.mobileapp.models.RenameTypeEnum;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Options menu for one device: notifications, forget the panel code, rename, unlink, manage access
 * and, for a Rhino 816, its partition settings. Each action closes this dialog.
 */
public class ZoneOptionsDialogFragment extends DialogFragment {

    /**
     * These three fields are set only by newInstance; an instance built any other way holds 0 and
     * null.
     */
    long deviceId;
    int deviceTypeId;
    String deviceName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device values live only in fields, so retaining the instance is what keeps them when
        // the activity is recreated.
        setRetainInstance(true);
    }

    public static ZoneOptionsDialogFragment newInstance(long deviceId, String deviceName, int deviceTypeID) {
        ZoneOptionsDialogFragment dialogFragment = new ZoneOptionsDialogFragment();
        dialogFragment.deviceId = deviceId;
        dialogFragment.deviceTypeId = deviceTypeID;
        dialogFragment.deviceName = deviceName;
        return dialogFragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Device Options");
        builder.setCancelable(true);
        // The view is inflated with no parent, so setView is what gives it a container.
        builder.setView(createView(getActivity().getLayoutInflater(), null));
        return builder.create();
    }

    public View createView(LayoutInflater inflater, ViewGroup container) {
        // With a null container, inflate returns the layout's root view unattached.
        View view = inflater.inflate(R.layout.dialog_device_options, container);

        view.findViewById(R.id.layout_notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the device id, the device name and the device source constant to build
                // the notification screen intent.
                Intent intent = NotificationActivity.newInstance(getContext(), deviceId, deviceName, CommonBundleAttributes.NOTIFICATION_ACTIVITY_SOURCE_ID_Device);
                startActivity(intent);
                dismiss();
            }
        });

        view.findViewById(R.id.layout_forgetCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A single listener serves both confirmation buttons and branches on which button
                // was pressed.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {


                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                try {
                                    // This is the same preferences file that
                                    // Rhino816PartitionSettingsDialogFragment uses.
                                    SharedPreferences prefs = getActivity().getSharedPreferences("COM.FSKNETWORKKS.PREFERENCE.KEY", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // Clears the shared remember flag for every device and removes
                                    // this device's stored code, for example "PANEL_CODE_42" for
                                    // deviceId 42.
                                    editor.putBoolean("UDL_CODE_REMEMBER", false);
                                    editor.remove("PANEL_CODE_" + deviceId);
                                    editor.apply();
                                }
                                catch (Exception e)
                                {
                                    // Failures are logged and recorded in Crashlytics instead of
                                    // being thrown, and the options dialog is still dismissed
                                    // afterwards.
                                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                                    crashlytics.log("Error in clearing UDL code");
                                    crashlytics.recordException(e);
                                }
                                // dismiss here resolves to the fragment's method, so it closes the
                                // options dialog, which stays open behind the confirmation until
                                // either button is pressed.
                                dismiss();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                dismiss();
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // The confirmation is a plain AlertDialog shown directly, not a dialog fragment,
                // so it is not recreated after a configuration change.
                builder.setMessage("You want to forget this devices panel code?").setTitle("Are you sure?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();


            }
        });

        view.findViewById(R.id.layout_renameDevice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rename dialog receives the device id, the Device rename type, a "Device"
                // label, the current name and the type id.
                DialogFragment dialog = RenameItemDialogFragment.newInstance(deviceId, RenameTypeEnum.Device, "Device", deviceName, deviceTypeId);
                dismiss();
                dialog.show(getFragmentManager(),null);
            }
        });

        view.findViewById(R.id.layout_unlinkDevice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), UnLinkDeviceActivity.class);
                // The unlink screen gets both the id and the name under these extra keys.
                intent.putExtra("CONNECTING_ACTIVITY_DEVICE_ID", deviceId);
                intent.putExtra("CONNECTING_ACTIVITY_DEVICE_NAME", deviceName);
                startActivity(intent);
                dismiss();
            }
        });

        view.findViewById(R.id.layout_manageAccess).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ManageDeviceAccessActivity.class);
                // Only the device id is passed to the access screen.
                intent.putExtra("CONNECTING_ACTIVITY_DEVICE_ID", deviceId);
                startActivity(intent);
                dismiss();
            }
        });

        // Only a Rhino 816 has a second partition to show or hide.
        View partitionSettings = view.findViewById(R.id.layout_partitionSettings);
        // Example: a deviceTypeId equal to Global.DeviceTypeId_Rhino816 shows the row; any other
        // value leaves its visibility as the layout inflated it.
        if (deviceTypeId == Global.DeviceTypeId_Rhino816) {
            partitionSettings.setVisibility(View.VISIBLE);
        }
        partitionSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment dialog = new Rhino816PartitionSettingsDialogFragment();
                Bundle args = new Bundle();
                // The key "deviceId" is the one that dialog reads with getLong, and an id of zero
                // or below makes it skip loading and saving.
                args.putLong("deviceId", deviceId);
                dialog.setArguments(args);
                dismiss();
                dialog.show(getFragmentManager(), null);
            }
        });

        return view;
    }
}
