/*
 * Renames a device or one of its buttons, zones, outputs, inputs or partitions on the server. A
 * newInstance overload stores the target in fields. The dialog shows a text field filled with the
 * current name. Save gets its own click handler in onResume: when the name has changed, it
 * disables itself and posts to the endpoint chosen by type. Success shows a toast, forces a device
 * sync that runs the optional done callback, and dismisses the dialog. Failure re-enables Save and
 * shows a toast, leaving the dialog open for another try.
 */
package com.syvolin.mobileapp.utils.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.ButtonTypeEnum;
import com.syvolin.mobileapp.models.RenameTypeEnum;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.services.DeviceRepo.DeviceRepository;
import com.syvolin.mobileapp.utils.Utils;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public class RenameItemDialogFragment extends DialogFragment {

    long deviceId;
    String name;
    String itemName;
    /**
     * Set only by the overload that takes an item number, and stays 0 otherwise. It is sent as the
     * zone, output, input or partition number.
     */
    int itemNumber;
    /**
     * Set only by the button overload. RenameButton reads its numeric value.
     */
    ButtonTypeEnum buttonType;
    /**
     * Chooses the endpoint in SubmitRenameToServer.
     */
    RenameTypeEnum type;
    /**
     * Kept from createView so the Save handler can read the typed name.
     */
    EditText editText;
    /**
     * Passed to the device sync after a successful rename. It is null unless
     * SetOnDoneRenamingCallback was called.
     */
    Runnable onDoneRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The newInstance values live only in fields, not in arguments, so keeping the instance is
        // what carries them across a configuration change.
        setRetainInstance(true);
    }

    public static RenameItemDialogFragment newInstance(long deviceId, RenameTypeEnum type, String itemName, String name){
        // Leaves itemNumber at 0 and buttonType null, so this suits the Device type.
        RenameItemDialogFragment fragment = new RenameItemDialogFragment();
        fragment.deviceId = deviceId;
        fragment.name = name;
        fragment.type = type;
        fragment.itemName = itemName;
        return fragment;
    }

    //use for ZONES, OUTPUTS, INPUTS AND PARTITIONS
    public static RenameItemDialogFragment newInstance(long deviceId, RenameTypeEnum type, String itemName, String name, int itemNumber){
        RenameItemDialogFragment fragment = new RenameItemDialogFragment();
        fragment.deviceId = deviceId;
        fragment.name = name;
        fragment.type = type;
        fragment.itemName = itemName;
        fragment.itemNumber = itemNumber; //needed for zones, outputs, inputs and partitions
        return fragment;
    }

    //this one for the buttons
    public static RenameItemDialogFragment newInstance(long deviceId, RenameTypeEnum type, String name, ButtonTypeEnum buttonType){
        RenameItemDialogFragment fragment = new RenameItemDialogFragment();
        fragment.deviceId = deviceId;
        fragment.name = name;
        fragment.type = type;
        // For buttons, the title and toasts use the button type's default name rather than a
        // caller-supplied item name.
        fragment.itemName = buttonType.GetDefaultName();
        fragment.buttonType = buttonType;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // For example, an itemName of "Zone" gives the title "Rename Zone".
        builder.setTitle("Rename " + itemName);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.label_128);

        // A null listener here only creates the button; its real handler is attached in onResume.
        builder.setPositiveButton("Save", null);
        builder.setView(createView(getActivity().getLayoutInflater(), null));

        return builder.create();
    }

    public View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_rename_item_options, container);

        editText = view.findViewById(R.id.textView_renameItem);
        editText.setText(name);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // getDialog() can be null, for example when the fragment is not shown as a dialog, so the
        // button is only wired when a dialog exists.
        final AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null) {
            final Button positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
            // Replacing the button's own click listener stops the AlertDialog from closing on its
            // own after a press, so the dialog stays open until a success callback calls
            // dismiss().
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String newName = editText.getText().toString();
                    // An unchanged name sends nothing and leaves the dialog open. An emptied field
                    // differs from the old name, so an empty name is sent.
                    if(!newName.equals(name)){
                        // Disabled so that repeated taps cannot post duplicate requests;
                        // OnRenameFailed turns it back on.
                        positiveButton.setEnabled(false);
                        SubmitRenameToServer(deviceId, type, newName);
                    }
                }
            });
        }

    }

    private void SubmitRenameToServer(long deviceId, RenameTypeEnum type, String newName) {
        // A type with no case here sends no request and leaves Save disabled.
        switch (type){
            case Device:
                RenameDevice(deviceId, newName);
                break;

            case Button:
                RenameButton(deviceId, buttonType, newName);
                break;

            case Zone:
                RenameZone(deviceId, itemNumber, newName);
                break;

            case Output:
                RenameOutput(deviceId, itemNumber, newName);
                break;

            case Input:
                RenameInput(deviceId, itemNumber, newName);
                break;

            case Partition:
                RenamePartition(deviceId, itemNumber, newName);
                break;
        }
    }

    /**
     * Runs after every successful rename, so the locally stored devices pick up the new name.
     */
    private void syncDevicesWithServer(){
        //force sync...
        DeviceRepository.SetMustUpdateFlag(getContext(), true);
        DeviceRepository deviceRepository = new DeviceRepository(getContext());
        deviceRepository.SyncDevicesWithServer(onDoneRunnable);
    }

    private void RenameDevice(long deviceId, String newName) {
        RequestParams requestParams = new RequestParams();
        // The id is sent as a decimal string, so 42 becomes "42".
        requestParams.put("DeviceId", Long.toString(deviceId));
        requestParams.put("Name", newName);

        Network.post(getContext(), "mydevices/config/rename/device", requestParams, new AsyncErrorResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Utils.ShowToast(getContext(), itemName+" successfully renamed.", Toast.LENGTH_SHORT);
                syncDevicesWithServer();
                // Called after the sync has been started, so the sync's done callback may run
                // after the dialog is gone.
                dismiss();
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                return OnRenameFailed(statusCode, headers, responseBody, error);
            }
        });
    }

    private void RenamePartition(long deviceId, int partitionNumber, String newName) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("DeviceId", Long.toString(deviceId));
        requestParams.put("Name", newName);
        // Together with DeviceId, this number tells the server which partition to rename.
        requestParams.put("PartitionNumber", partitionNumber);

        Network.post(getContext(), "mydevices/config/rename/partition", requestParams, new AsyncErrorResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Utils.ShowToast(getContext(), itemName+" successfully renamed.", Toast.LENGTH_SHORT);
                syncDevicesWithServer();
                dismiss();
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                return OnRenameFailed(statusCode, headers, responseBody, error);
            }
        });
    }

    private void RenameZone(long deviceId, int zoneNumber, String newName) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("DeviceId", Long.toString(deviceId));
        requestParams.put("Name", newName);
        // Together with DeviceId, this number tells the server which zone to rename.
        requestParams.put("ZoneNumber", zoneNumber);

        Network.post(getContext(), "mydevices/config/rename/zone", requestParams, new AsyncErrorResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Utils.ShowToast(getContext(), itemName+" successfully renamed.", Toast.LENGTH_SHORT);
                syncDevicesWithServer();
                dismiss();
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                return OnRenameFailed(statusCode, headers, responseBody, error);
            }
        });
    }

    private void RenameButton(final long deviceId, final ButtonTypeEnum buttonType, final String newName) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("DeviceId", Long.toString(deviceId));
        requestParams.put("Name", newName);
        // The button is identified by the numeric value of its type, not by its name.
        requestParams.put("ButtonType", buttonType.getNumVal());

        Network.post(getContext(), "mydevices/config/rename/button", requestParams, new AsyncErrorResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Utils.ShowToast(getContext(), itemName+" successfully renamed.", Toast.LENGTH_SHORT);
                syncDevicesWithServer();
                dismiss();
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                return OnRenameFailed(statusCode, headers, responseBody, error);
            }
        });
    }

    private void RenameOutput(long deviceId, int outputNumber, String newName) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("DeviceId", Long.toString(deviceId));
        requestParams.put("Name", newName);
        // Together with DeviceId, this number tells the server which output to rename.
        requestParams.put("OutputNumber", outputNumber);

        Network.post(getContext(), "mydevices/config/rename/output", requestParams, new AsyncErrorResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Utils.ShowToast(getContext(), itemName+" successfully renamed.", Toast.LENGTH_SHORT);
                syncDevicesWithServer();
                dismiss();
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                return OnRenameFailed(statusCode, headers, responseBody, error);
            }
        });
    }

    private void RenameInput(long deviceId, int inputNumber, String newName) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("DeviceId", Long.toString(deviceId));
        requestParams.put("Name", newName);
        // Together with DeviceId, this number tells the server which input to rename.
        requestParams.put("InputNumber", inputNumber);

        Network.post(getContext(), "mydevices/config/rename/input", requestParams, new AsyncErrorResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Utils.ShowToast(getContext(), itemName+" successfully renamed.", Toast.LENGTH_SHORT);
                syncDevicesWithServer();
                dismiss();
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                return OnRenameFailed(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * Shared by all six rename requests. It ignores the status and body, re-enables Save so the
     * user can retry, and returns true like every other failure handler shown.
     */
    private boolean OnRenameFailed(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        AlertDialog dialog = (AlertDialog) getDialog();
        // The dialog may already be gone when a late failure arrives, so the button is only
        // re-enabled if it still exists.
        if (dialog != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }
        Utils.ShowToast(getContext(), "Failed to rename " + itemName, Toast.LENGTH_LONG);
        return true;
    }

    /**
     * Must be set before a rename succeeds, because the sync reads the field at that moment.
     */
    public void SetOnDoneRenamingCallback(Runnable onDoneRenamingCallback){
        this.onDoneRunnable = onDoneRenamingCallback;
    }
}
