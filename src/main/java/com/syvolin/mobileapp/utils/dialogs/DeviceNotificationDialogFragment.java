/*
 * Shows five switches, one per notification group, for the device id in the arguments. Creating
 * the dialog starts GetSettings, which asks Push/GetDeviceSettings for the current values and sets
 * the switches when the answer arrives. Save runs SaveSettings, which reads the switches and posts
 * them to Push/SetDeviceSettings. Both requests send this phone's device token from Utils together
 * with the device id, and results are reported only by log or toast.
 */
package com.syvolin.mobileapp.utils.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.PushGetDeviceSettingsModel;
import com.syvolin.mobileapp.models.PushSetDeviceSettingsModel;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.utils.Utils;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

/**
 * Notification settings of one device for this phone: the five notification groups as switches,
 * loaded from the server when the dialog opens and sent back with Save. Arguments must be set.
 */
public class DeviceNotificationDialogFragment extends DialogFragment {
    /**
     * Tag a host can use when showing this dialog; TAG below is used for logging.
     */
    public static final String FragmentTag = "DeviceNotificationDialog";
    static String TAG = "DeviceNotificationDialog";

    /**
     * Read from the arguments; it is -1 when no id was put there.
     */
    long deviceId;
    String title = "";
    /**
     * Bound in onCreateDialog before GetSettings runs, because that request's callback sets them.
     */
    Switch switchEmergency, switchOther, switchPowerMonitoring, switchDeviceState, switchHealthCheck;

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here, or this line throws.
        deviceId = getArguments().getLong("CONNECTING_ACTIVITY_DEVICE_ID", -1L);
        title = getArguments().getString("CONNECTING_ACTIVITY_DIALOG_TITLE");

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_device_notification, null);
        switchEmergency = view.findViewById(R.id.switch_notification_emergency);
        switchOther = view.findViewById(R.id.switch_notification_other);
        switchPowerMonitoring = view.findViewById(R.id.switch_notification_power_monitoring);
        switchDeviceState = view.findViewById(R.id.switch_notification_device_state);
        switchHealthCheck = view.findViewById(R.id.switch_notification_health_check);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);
        builder.setView(view);
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                SaveSettings();
            }
        });
        builder.setNegativeButton("Cancel", null);

        // The request starts before the dialog is built, so the switches show their layout
        // defaults until the answer arrives.
        GetSettings();
        return builder.create();
    }

    private void GetSettings() {
        RequestParams params = new RequestParams();
        params.put("MobileDeviceId", new Utils(getActivity()).getDeviceIdToken());
        params.put("FSKDeviceId", deviceId);
        Network.get(getActivity(), "Push/GetDeviceSettings", params, new AsyncErrorResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is read as JSON. Each G field sets the switch of its group; for
                // example, G3_PowerMonitoring sets switchPowerMonitoring.
                PushGetDeviceSettingsModel settings = new Gson().fromJson(new String(responseBody), PushGetDeviceSettingsModel.class);
                switchEmergency.setChecked(settings.G1_Emergency);
                switchOther.setChecked(settings.G2_Other);
                switchPowerMonitoring.setChecked(settings.G3_PowerMonitoring);
                switchDeviceState.setChecked(settings.G4_DeviceState);
                switchHealthCheck.setChecked(settings.G5_HealthCheck);
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed load is only logged; the switches keep whatever state they have.
                Log.e(TAG, "Could not load the notification settings", error);
                return true;
            }
        });
    }

    private void SaveSettings() {
        // Values are taken at the moment Save is pressed. The model only gathers them, and the
        // same values are copied field by field into the request parameters.
        final PushSetDeviceSettingsModel settings = new PushSetDeviceSettingsModel();
        settings.MobileDeviceId = new Utils(getActivity()).getDeviceIdToken();
        settings.FSKDeviceId = deviceId;
        settings.G1_Emergency = switchEmergency.isChecked();
        settings.G2_Other = switchOther.isChecked();
        settings.G3_PowerMonitoring = switchPowerMonitoring.isChecked();
        settings.G4_DeviceState = switchDeviceState.isChecked();
        settings.G5_HealthCheck = switchHealthCheck.isChecked();

        RequestParams params = new RequestParams();
        params.put("MobileDeviceId", settings.MobileDeviceId);
        params.put("FSKDeviceId", settings.FSKDeviceId);
        params.put("G1_Emergency", settings.G1_Emergency);
        params.put("G2_Other", settings.G2_Other);
        params.put("G3_PowerMonitoring", settings.G3_PowerMonitoring);
        params.put("G4_DeviceState", settings.G4_DeviceState);
        params.put("G5_HealthCheck", settings.G5_HealthCheck);
        // The dialog is closed by the time the answer comes, so it is shown with the app's context.
        final Context context = getActivity().getApplicationContext();
        Network.post(getActivity(), "Push/SetDeviceSettings", params, new AsyncErrorResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Utils.ShowToast(context, "Notification settings saved", Toast.LENGTH_SHORT);
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure shows a toast; nothing is retried.
                Utils.ShowToast(context, "Notification settings were not saved", Toast.LENGTH_SHORT);
                return false;
            }
        });
    }
}
