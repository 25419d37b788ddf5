/*
 * Lets the user grant another user access to one device by email. The device id comes from the
 * launching intent, and the Saripaar validator checks the email field when the button is pressed.
 * Only after it passes is a request built and posted: BuildModelFromForm fills the request
 * parameters and hands them to SubmitToServer. That request's handler sends a 200 reply to
 * OnSuccess for a success or warning dialog, and turns a failure into an error dialog or toast.
 * The add button stays disabled from validation success until the request's onFinish, and a
 * loading dialog covers the same span.
 */
package com.syvolin.mobileapp.activities.DeviceUserAccess;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.ModelTypeResponseModel;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class AddUserAccessActivity extends AppCompatActivity implements Validator.ValidationListener{

    public static final String TAG = "AddUserAccessActivity";

    /**
     * Saripaar reads these annotations when validate runs, so an empty or malformed address yields
     * ValidationErrors for this view instead of a request.
     */
    @NotEmpty @Email
    private EditText editTextEmail;

    private Button buttonAddAccess;

    public long deviceId;
    private Utils util;
    private Tracker mTracker;
    private Validator validator;
    /**
     * Counts failed validations for the life of this activity; it is incremented before each
     * failure event is sent, so the first failure reports 1 and the second 2.
     */
    private int validationFails = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user_access);
        setSupportActionBar(findViewById(R.id.app_bar));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Add User Access");

        this.util = new Utils(this, getSupportFragmentManager());

        Bundle extras = getIntent().getExtras();
        // The launching screen passes the device under this key; when the key is absent the id
        // falls back to -1 and that value is sent as DeviceId.
        this.deviceId = extras.getLong("CONNECTING_ACTIVITY_DEVICE_ID", -1);

        this.editTextEmail = findViewById(R.id.editText_add_access_email);
        this.buttonAddAccess = findViewById(R.id.button_add_access);

        this.validator = new Validator(this);
        this.validator.setValidationListener(this);

        buttonAddAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Results come back through onValidationSucceeded or onValidationFailed, because
                // this activity was registered as the listener.
                validator.validate(true);
            }
        });

        mTracker = Utils.getDefaultTracker(getApplicationContext());
        mTracker.setScreenName("Activity~AddUserAccess");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onValidationSucceeded() {
        // Re-enabled only in the request's onFinish, so a second tap cannot post the same grant
        // while one is in flight.
        buttonAddAccess.setEnabled(false);

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("AddUserAccess")
                .setAction("ValidationSucceeded")
                .build());

        BuildModelFromForm();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        buttonAddAccess.setEnabled(true);

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("AddUserAccess")
                .setAction("ValidationFailed")
                .setValue(++validationFails)
                .build());

        // Index into the error list: only when the first error is on an EditText does that field
        // take focus and show a short toast; later EditText errors are only marked on their
        // fields, while each error on another kind of view shows a long toast.
        int i=0;

        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            FirebaseCrashlytics.getInstance().log("I/Register Validation Error: " + message);

            if (view instanceof EditText) {
                ((EditText) view).setError(message);

                if(i == 0)
                {
                    view.requestFocus();
                    Utils.ShowToast(this, message, Toast.LENGTH_SHORT);
                }
            }
            else
            {
                Utils.ShowToast(this, message, Toast.LENGTH_LONG);
            }
            ++i;
        }
    }

    private void BuildModelFromForm()
    {
        // Access is always requested with role 2 and a partitions list holding the single value
        // -1; neither comes from the form.
        int role = 2;
        List<Integer> partitions = new ArrayList<Integer>();

        partitions.add(-1);

        RequestParams requestParams = new RequestParams();

        requestParams.put("DeviceId", deviceId);
        requestParams.put("Role", role);
        requestParams.put("Partitions", partitions);

        requestParams.put("EmailAdd", editTextEmail.getText().toString());
        requestParams.put("MobileClientId", "android_national");
        // The email is the only user input; the client id and distributor id are fixed values.
        requestParams.put("DistributorId", 1);

        SubmitToServer(requestParams);
    }

    private void SubmitToServer(final RequestParams p)
    {
        util.showLoadingDialog("Adding new User");
        Network.post(this, "/mydevices/users/add", p, new AsyncErrorResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {

                // Only status 200 is handled; any other success code shows no dialog, though
                // onFinish still clears the loading dialog.
                if (statusCode == 200) {
                    OnSuccess(new String(responseBytes));
                }
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // AsyncErrorResponseHandler consumes the return value. Here false follows the
                // dialog built from the body, and true follows the generic toast or a body that
                // is not ModelTypeResponseModel JSON (such as a gateway's error page).
                if(responseBody != null)
                {
                    String errorResponse = new String(responseBody);
                    Log.e(TAG, "Failed to add new user:" + errorResponse);

                    ModelTypeResponseModel response = Utils.FromJsonOrNull(errorResponse, ModelTypeResponseModel.class);
                    if (response == null) {
                        return true;
                    }
                    // When the body parses, the server's own Message is what the error dialog
                    // shows.
                    util.showErrorDialog("Failed", response.Message);
                    return false;
                }
                else
                {
                    Utils.ShowToast(AddUserAccessActivity.this, "Failed to add user to device.", Toast.LENGTH_LONG);
                }

                return true;
            }

            @Override
            public void onFinish() {
                // Runs after either outcome, undoing the disabled button from
                // onValidationSucceeded and the loading dialog from SubmitToServer.
                buttonAddAccess.setEnabled(true);
                util.dismissLoadingDialog();
            }
        });
    }

    public void OnSuccess(String response)
    {
        ModelTypeResponseModel responseModel = new Gson().fromJson(response, ModelTypeResponseModel.class);

        // A 200 reply can still carry Succeeded false; that case shows its Message as a warning
        // instead of a success.
        if(responseModel.Succeeded)
        {
            util.showSuccessDialogAction("Success", responseModel.Message);
        }
        else
            util.showErrorDialog("Warning", responseModel.Message);
    }
}
