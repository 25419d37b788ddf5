/*
 * Shows a linked device's name, type and serial number, read from DeviceRepository by the id
 * passed in the intent. The button posts that id to the server's unlink endpoint. A loading dialog
 * covers the request and is dismissed in onFinish. A success response with Succeeded true sets the
 * repository's must-update flag and closes the screen. Any other outcome shows the server's
 * message or a generic toast. Requests still pending are cancelled in onStop.
 */
package com.syvolin.mobileapp.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syvolin.mobileapp.R;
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

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class UnLinkDeviceActivity extends AppCompatActivity {

    // Log tag info
    public static final String TAG = "com.syvolin.mobileapp.activities.UnLinkDeviceActivity";
    private Button buttonUnLinkDevice;
    /**
     * Holds -1 when the intent has no "CONNECTING_ACTIVITY_DEVICE_ID". The intent must carry
     * extras, because getExtras() is dereferenced directly.
     */
    private long deviceId;
    private Utils util;
    private Tracker mTracker;
    EditText editTextDeviceName;
    EditText editTextDeviceTypeName;
    EditText editTextSerialNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlink_device);

        // Get the ID of the device that spawned this activity
        deviceId = getIntent().getExtras().getLong("CONNECTING_ACTIVITY_DEVICE_ID", -1);

        // Get a reference to the three EditText views on the layout
        editTextDeviceName = findViewById(R.id.editText_device_name);
        editTextDeviceTypeName = findViewById(R.id.editText_device_type);
        editTextSerialNumber = findViewById(R.id.editText_device_sn);
        buttonUnLinkDevice = findViewById(R.id.button_linkDevice);

        // The three fields are filled by repository lookups keyed by the same deviceId.
        final DeviceRepository repo = new DeviceRepository(this);
        editTextDeviceName.setText(repo.getDeviceUserName(deviceId));
        editTextDeviceTypeName.setText(repo.getDeviceTypeName(deviceId));
        editTextSerialNumber.setText(repo.getDeviceSerialNumber(deviceId));

        buttonUnLinkDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the deviceId field read in onCreate.
                TryUnLinkDevice(deviceId);
            }
        });

        // Created before any click can run TryUnLinkDevice, which uses it for the loading and
        // error dialogs.
        util = new Utils(this, getSupportFragmentManager());

        Toolbar myToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTracker = Utils.getDefaultTracker(this.getApplicationContext());

        // The screen name uses the full TAG string.
        mTracker.setScreenName("Activity~" + TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the network requests started with this activity as context once it stops being
        // visible.
        Network.cancelRequests(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The settings item is consumed with no action.
            case R.id.action_settings:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated here; returning true lets the options menu be shown.
        return true;
    }

    // Parse the JSON response message into an ArrayList of KeyValuePair objects
    private ArrayList<KeyValuePair> parseResponse(String response) {
        // Parses a JSON array response into a list of KeyValuePair objects.
        Gson gson = new Gson();
        ArrayList<KeyValuePair> keyValuePairs = new ArrayList<>();

        try {
            // Any JSONException, from the array parse or from reading an element, gives null
            // instead of a partial list.
            JSONArray jsonArray = new JSONArray(response);

            for (int i=0; i < jsonArray.length(); i++) {
                // Each element is read as a string and then parsed on its own by Gson into a
                // KeyValuePair.
                String jsonString = jsonArray.getString(i);
                KeyValuePair keyValuePair = gson.fromJson(jsonString, KeyValuePair.class);
                keyValuePairs.add(keyValuePair);
            }

        } catch (JSONException e) {
            // Exception Handling
            e.printStackTrace();

            // Return null
            return null;
        }

        return keyValuePairs;

    }

    /**
     * The device id is sent as "DeviceId".
     */
    private void TryUnLinkDevice(long deviceId) {
        // Shown before the post starts and dismissed in onFinish.
        util.showLoadingDialog("Unlinking","");

        RequestParams rp = new RequestParams();
        // The device id is sent as "DeviceId".
        rp.put("DeviceId", deviceId);
        Network.post(this, "MyDevices/UnLinkDeviceFromMyAccount", rp, new AsyncErrorResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.i(TAG, "Received ok response");
                // parse the response
                Gson gson = new Gson();
                // The body is decoded with the platform's default charset before Gson parses it.
                ModelTypeResponseModel result = gson.fromJson(new String(responseBody), ModelTypeResponseModel.class);

                // When Succeeded is false on a success response, the server's Message is shown and
                // the activity stays open.
                if (result.Succeeded) {
                    Utils.ShowToast(UnLinkDeviceActivity.this, "Successfully unlinked device from your account", Toast.LENGTH_LONG);
                    DeviceRepository.SetMustUpdateFlag(UnLinkDeviceActivity.this, true);
                    // finish() only asks for the activity to close, so the analytics event below
                    // is still sent.
                    finish();
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("UnlinkDevice")
                            .setAction("ServerResponse")
                            .setValue(200)
                            .build());
                } else {
                    util.showErrorDialog("Unlink Device Failed", result.Message);
                }
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The event value is the HTTP status code, matching the 200 sent on success.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UnlinkDevice")
                        .setAction("ServerResponse")
                        .setValue(statusCode)
                        .build());
                // With a JSON body, the server's Message is shown in a dialog. Without one, a
                // generic toast is shown. The two paths return different values to the handler;
                // any other body returns true.
                if (responseBody != null) {
                    String result = new String(responseBody);

                    Log.e(TAG, "received error response: " + result);

                    // Null means the body could not be read as a ModelTypeResponseModel.
                    ModelTypeResponseModel responseModel = Utils.FromJsonOrNull(result, ModelTypeResponseModel.class);
                    if (responseModel == null) {
                        return true;
                    }

                    util.showErrorDialog("Unlink Device Failed", responseModel.Message);

                    return false;
                } else {
                    Utils.ShowToast(UnLinkDeviceActivity.this, "Failed to unlink device to your account", Toast.LENGTH_LONG);
                    return true;
                }
            }

            @Override
            public void onFinish() {
                // Runs after both success and failure, so the loading dialog never stays up.
                util.dismissLoadingDialog();
            }
        });
    }
}
