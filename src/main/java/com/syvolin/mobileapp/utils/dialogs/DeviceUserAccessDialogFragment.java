/*
 * Shows an "Access Options" dialog for one device user, with a remove row. Tapping the row opens a
 * Yes/No confirmation, and Yes posts a delete request with that user's device id and email, then
 * dismisses the dialog at once. The user travels in the fragment arguments and is read back in
 * onCreate. The host activity is stored by newInstance and reset in onCreateDialog. When the
 * server answers 200, the success callback casts the host to ManageDeviceAccessActivity and
 * removes the user from its list adapter. A failure shows the server's message as a toast.
 */
package com.syvolin.mobileapp.utils.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.DeviceUserAccess.ManageDeviceAccessActivity;
import com.syvolin.mobileapp.models.DeviceUserAccess;
import com.syvolin.mobileapp.models.ModelTypeResponseModel;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.utils.Utils;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public class DeviceUserAccessDialogFragment extends DialogFragment {

    /**
     * The user to remove, filled from the arguments in onCreate, so it is set before any click can
     * reach RemoveUser.
     */
    DeviceUserAccess myDeviceUserAccess;
    /**
     * Used as the context for the request, and cast in the success callback to reach the screen's
     * adapter, so the host must be a ManageDeviceAccessActivity.
     */
    Activity mParentActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes. The user also stays in the
        // arguments, which the framework restores after the process is killed.
        setRetainInstance(true);
        // Reads back the value that newInstance stored under the same key. getArguments() must be
        // non-null, so the fragment has to be built through newInstance or given this argument
        // some other way.
        myDeviceUserAccess = (DeviceUserAccess) getArguments().getSerializable("DEVICE_USER_ACCESS");
    }

    /**
     * The removal request depends on both values; the activity is the one that shows the dialog.
     */
    public static DeviceUserAccessDialogFragment newInstance(Activity parentAct, DeviceUserAccess deviceUserAccess){
        DeviceUserAccessDialogFragment fragment = new DeviceUserAccessDialogFragment();
        fragment.mParentActivity = parentAct;
        Bundle args = new Bundle();
        args.putSerializable("DEVICE_USER_ACCESS", deviceUserAccess);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Replaces the activity given to newInstance with the current host, so a recreated dialog
        // sends its request through the live activity.
        mParentActivity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Access Options");
        builder.setCancelable(true);
        // With a null container the inflated layout is not attached to any parent, and the
        // AlertDialog becomes its only host.
        builder.setView(createView(getActivity().getLayoutInflater(), null));

        return builder.create();
    }

    public View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_device_access_options, container);
        // Only the remove row gets a listener, and it opens a second, separate AlertDialog on top
        // of this one.
        view.findViewById(R.id.layout_deviceAccess_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons close the options dialog as well. Cancelling the
                        // confirmation with back or an outside touch reaches neither case, so the
                        // options dialog stays open.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request is asynchronous, so the dismiss below does not wait
                                // for it. The callback uses mParentActivity and its adapter rather
                                // than this dialog.
                                RemoveUser();
                                DeviceUserAccessDialogFragment.this.dismiss();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                DeviceUserAccessDialogFragment.this.dismiss();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Are you sure you want to remove this user from accessing the device?")
                        .setTitle("Access Notice")
                        .setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            }
        });
        return view;
    }

    private void RemoveUser() {
        RequestParams requestParams = new RequestParams();
        // The server identifies the access to delete by the pair of device id and email, sent as
        // the form fields "DeviceId" and "EmailDelete".
        requestParams.put("DeviceId", myDeviceUserAccess.DeviceId);
        requestParams.put("EmailDelete", myDeviceUserAccess.Email);
        // The post is asynchronous, so these callbacks run after the dialog has already been
        // dismissed. They touch only mParentActivity and myDeviceUserAccess.
        Network.post(mParentActivity, "/mydevices/users/delete", requestParams, new AsyncErrorResponseHandler() {
            @Override
            public void onFinish() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The row is removed from the screen's list adapter only on status 200. Any other
                // success code leaves the list unchanged.
                if(statusCode == 200) {
                    String json = new String(responseBody);
                    Gson gson = new Gson();
                    ModelTypeResponseModel response = gson.fromJson(json, ModelTypeResponseModel.class);
                    ((ManageDeviceAccessActivity) mParentActivity).recyclerAdapter.removeItem(myDeviceUserAccess);
                }
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // With no response body, or one that is not JSON, no message is shown. Either way
                // this returns true.
                if(responseBody != null) {
                    String json = new String(responseBody);
                    ModelTypeResponseModel response = Utils.FromJsonOrNull(json, ModelTypeResponseModel.class);
                    if (response == null) {
                        return true;
                    }
                    // Shows the Message field of the parsed error body for a long duration on the
                    // host activity.
                    Utils.ShowToast(mParentActivity, response.Message, Toast.LENGTH_LONG);
                }
                return true;
            }
        });
    }


}
