/*
 * Lets the user link a device to their account by serial number, verification code and a device
 * type picked from a spinner that the server fills. onCreate prefills the two fields from the
 * launching intent and requests the device-type list. The Link button runs annotation-based
 * validation, and only a passing check reaches TryLinkDevice. TryLinkDevice maps the spinner's
 * display text back to a type key through deviceTypesList and posts the link request. Each network
 * call shows the shared loading dialog and dismisses it in onFinish, and the activity finishes on
 * success or when the type list cannot be loaded.
 */
package com.syvolin.mobileapp.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.DeviceLinkModel;
import com.syvolin.mobileapp.models.KeyValuePair;
import com.syvolin.mobileapp.models.ModelTypeResponseModel;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.services.DeviceRepo.DeviceRepository;
import com.syvolin.mobileapp.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LinkDeviceActivity extends AppCompatActivity implements Validator.ValidationListener {
    public static final String TAG = "LinkDeviceActivity";

    private Tracker mTracker;

    /**
     * Shared dialog helper, built in onCreate with the fragment manager; it shows and dismisses
     * the loading dialog around both requests and shows error and alert dialogs.
     */
    private Utils util;
    /**
     * Server-provided device types in display order; the spinner holds only each entry's Value, so
     * this list is how the selected text is mapped back to its Key.
     */
    private ArrayList<KeyValuePair> deviceTypesList = new ArrayList<>();
    private ArrayAdapter<String> spinnerAdapter;
    private Spinner deviceTypeSpinner;
    /**
     * Saripaar checks this field when validate() runs: it must be exactly 11 characters and
     * non-empty, so a value of 10 or 12 characters fails before any request is sent.
     */
    @Length(min = 11, max = 11, message = "Must be 11 characters long")
    @NotEmpty
    private EditText serialNumberEditTextView;
    /**
     * Same rule as the serial number: exactly 11 characters and not empty.
     */
    @Length(min = 11, max = 11, message = "Must be 11 characters long")
    @NotEmpty
    private EditText verificationEditTextView;
    private Validator validator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_device);
        // Input: 1 - id of device to link to
        String devicePassedId = getIntent().getExtras().getString(
                "LINK_DEVICE_ACTIVITY_SERIAL_NUMBER", "");

        String verificationNumber = getIntent().getExtras().getString(
                "LINK_DEVICE_ACTIVITY_VERIFICATION_NUMBER", "");

        serialNumberEditTextView = findViewById(R.id.editText_serialNumber);
        verificationEditTextView = findViewById(R.id.editText_verficationCode);

        deviceTypeSpinner = findViewById(R.id.spinner_deviceType);

        Button linkDeviceButton = findViewById(R.id.button_linkDevice);
        validator = new Validator(this);
        validator.setValidationListener(this);
        linkDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validator.validate(); // on success, onValidationSucceeded() calls TryLinkDevice()
            }
        });

        serialNumberEditTextView.setText(devicePassedId);
        verificationEditTextView.setText(verificationNumber);

        util = new Utils(this, getSupportFragmentManager());

        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The adapter starts empty and is filled only when the device-type request succeeds.
        spinnerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        deviceTypeSpinner.setAdapter(spinnerAdapter);

        // Requests the device types as soon as the spinner has its adapter, so the adapter exists
        // before the callback adds items to it.
        GetListOfDeviceTypesFromServer();

        Utils.ShowToast(this, "Please ensure that you have selected the correct device type", Toast.LENGTH_LONG);

        mTracker = Utils.getDefaultTracker(getApplicationContext());
        mTracker.setScreenName("Activity~LinkDevice");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onValidationSucceeded() {
        TryLinkDevice();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Records a failed validation event, then puts each message on its field's error icon, or
        // shows it as a toast when the failing view is not an EditText.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("LinkDevice")
                .setAction("ValidationFailed")
                .build());

        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                Utils.ShowToast(this, message, Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels this activity's pending requests when it stops, so a response that arrives later
        // does not drive the loading dialog or finish().
        Network.cancelRequests(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so no options menu items are added by this
        // activity.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the device types with GET and fills the spinner. A response that fails to parse, or
     * any HTTP failure, shows a toast and finishes the activity, because linking needs a type. An
     * empty array just leaves the spinner empty.
     */
    private void GetListOfDeviceTypesFromServer() {
        util.showLoadingDialog("", "");
        Network.get(this, "MyDevices/GetDeviceTypes/" + "android_national",
                null, new AsyncErrorResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.i(TAG, "Received ok response");
                        // Replaces the field with the parsed list, which is null if parsing
                        // failed; the null check below tells that apart from an empty list.
                        deviceTypesList = parseResponse(new String(responseBody));
                        if (deviceTypesList != null) {
                            if (deviceTypesList.size() == 0) {
                                spinnerAdapter.clear();
                            } else {
                                // The adapter is cleared before refilling so repeated loads never
                                // duplicate entries; for example, two pairs give two spinner rows,
                                // in the order the server sent them.
                                spinnerAdapter.clear();
                                for (int i = 0; i < deviceTypesList.size(); i++) {
                                    spinnerAdapter.add(deviceTypesList.get(i).Value);
                                }
                            }
                        } else {
                            Utils.ShowToast(LinkDeviceActivity.this, "Failed to get list of compatible devices", Toast.LENGTH_LONG);
                            finish();
                        }
                    }

                    @Override
                    public Boolean onFailure(int statusCode, Header[] headers,
                                             byte[] responseBody, Throwable error) {
                        if (responseBody != null) {
                            Log.e(TAG, "received error response: " + new String(responseBody));
                        }
                        Utils.ShowToast(LinkDeviceActivity.this, "Failed to get list of compatible devices", Toast.LENGTH_LONG);
                        finish();
                        return true;
                    }

                    @Override
                    public void onFinish() {
                        // Runs after both success and failure, so the loading dialog is always
                        // dismissed.
                        util.dismissLoadingDialog();
                    }
                });
    }




    /**
     * Reads a JSON array in which each element is taken as text with getString and then mapped to
     * a KeyValuePair by Gson. Any JSONException, such as a body that is not an array, returns null
     * instead of a partial list; "[]" returns an empty list.
     */
    private ArrayList<KeyValuePair> parseResponse(String responseString) {
        Gson gson = new Gson();
        ArrayList<KeyValuePair> resultList = new ArrayList<>();
        try {
            JSONArray resultArray = new JSONArray(responseString);

            for (int i = 0; i < resultArray.length(); i++) {
                String kvp = resultArray.getString(i);
                KeyValuePair newKvp = gson.fromJson(kvp, KeyValuePair.class);
                resultList.add(newKvp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return resultList;
    }

    /**
     * Shows a two-button alert about new installations. The positive button opens the store
     * listing through Utils and then finishes; the other button only finishes, so either choice
     * closes this screen.
     */
    private void showMiFalconDialog() {
        util.showAlertDialog("Introducing MiFalcon", "For new installations, serial connected alarm panels have " +
                        "moved to the new MiFalcon app. Please download on the app store.",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Utils.OpenMiFalconStore(LinkDeviceActivity.this);
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
    }

    /**
     * Sends the link request. The selected spinner text is matched against deviceTypesList by
     * Value, and the first match supplies DeviceTypeId, so a duplicated Value always resolves to
     * its first Key. With no selection or no match, for example while the list is still empty, the
     * loading dialog is dismissed and the method returns without sending anything.
     */
    private void TryLinkDevice() {
        util.showLoadingDialog("Linking", "");
        RequestParams params = new RequestParams();
        params.put("SerialNumber", serialNumberEditTextView.getText());
        params.put("VerificationCode", verificationEditTextView.getText());

        KeyValuePair selectedDevice = null;
        String selectedDeviceString = (String) deviceTypeSpinner.getSelectedItem();
        for (int i = 0; i < deviceTypesList.size(); i++) {
            if (deviceTypesList.get(i).Value.equals(selectedDeviceString)) {
                selectedDevice = deviceTypesList.get(i);
                break;
            }
        }
        if (selectedDevice == null) {
            util.dismissLoadingDialog();
            return;
        }
        params.put("DeviceTypeId", selectedDevice.Key);

        Network.post(this, "MyDevices/LinkDeviceToMyAccount", params,
                new AsyncErrorResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.i(TAG, "Received ok response");
                        ModelTypeResponseModel response = new Gson().fromJson(new String(responseBody),
                                ModelTypeResponseModel.class);
                        // HTTP success alone is not enough; the body's Succeeded flag decides. On
                        // false, the server's Message is shown in an error dialog and the screen
                        // stays open for another try.
                        if(response.Succeeded){
                            Utils.ShowToast(LinkDeviceActivity.this,
                                    "Successfully linked device to your account",
                                    Toast.LENGTH_LONG);
                            // Marks the device repository as needing an update so the linked
                            // device shows up when other screens read it.
                            DeviceRepository.SetMustUpdateFlag(LinkDeviceActivity.this, true);
                            finish();
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("LinkDevice")
                                    .setAction("ServerResponse")
                                    .setValue(200L)
                                    .build());
                        } else {
                            util.showErrorDialog("Link Device Failed", response.Message);
                        }
                    }

                    @Override
                    public Boolean onFailure(int statusCode, Header[] headers,
                                             byte[] responseBody, Throwable error) {
                        // Every failure is recorded with its HTTP status as the event value. When
                        // the body parses as DeviceLinkModel, it returns false after showing a
                        // dialog; with an unparseable body or no body at all it returns true, and
                        // the no-body case shows a generic toast first.
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("LinkDevice")
                                .setAction("ServerResponse")
                                .setValue(statusCode)
                                .build());
                        if (responseBody != null) {
                            String responseString = new String(responseBody);
                            Log.e(TAG, "received error response: " + responseString);

                            DeviceLinkModel response = Utils.FromJsonOrNull(responseString,
                                    DeviceLinkModel.class);
                            if (response == null) {
                                return true;
                            }
                            // A null ShowPlayStore counts as false, so only an explicit true shows
                            // the store dialog and any other value shows the server's message.
                            if (!(response.ShowPlayStore != null && response.ShowPlayStore)) {
                                util.showErrorDialog("Link Device Failed", response.Message);
                            } else {
                                showMiFalconDialog();
                            }
                            return false;
                        }
                        Utils.ShowToast(LinkDeviceActivity.this, "Failed to link device to your account.", Toast.LENGTH_LONG);
                        return true;
                    }

                    @Override
                    public void onFinish() {
                        util.dismissLoadingDialog();
                    }
                });
    }
}
