/*
 * Confirms the user's phone number in one of two ways. The confirm button validates that the OTP
 * field is filled, posts the code and shows the server's Message in a success or error dialog. The
 * link button sends no code: it reads the account profile and closes the screen if the server
 * already marks the number confirmed, otherwise asking the user to retry the link or enter the
 * OTP. Each path shows a loading dialog that its own onFinish dismisses.
 */
package com.syvolin.mobileapp.activities.Settings;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.ModelTypeResponseModel;
import com.syvolin.mobileapp.models.ProfileModel;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import cz.msebera.android.httpclient.Header;

import java.util.List;

public class ConfirmPhoneNumberActivity extends AppCompatActivity implements Validator.ValidationListener {

    public static final String TAG = "ConfirmNumberActivity";

    @NotEmpty
    private EditText editTextOTP;
    private Button buttonConfirm;
    /**
     * Tapping this skips validation and sends nothing from the OTP field; it only re-reads the
     * profile.
     */
    private Button buttonConfirmWithLink;

    private Validator validator;
    private Utils util;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_phone_number);

        Toolbar app_bar = findViewById(R.id.app_bar);
        setSupportActionBar(app_bar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Confirm Phone Number");

        util = new Utils(this, getSupportFragmentManager());

        editTextOTP = findViewById(R.id.editText_OTP);
        buttonConfirm = findViewById(R.id.button_confirm_phone_number);
        buttonConfirmWithLink = findViewById(R.id.button_confirm_with_link);

        validator = new Validator(this);
        validator.setValidationListener(this);

        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation runs asynchronously and reports back through onValidationSucceeded or
                // onValidationFailed.
                validator.validate(true);
            }
        });

        buttonConfirmWithLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmWithLink();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onValidationSucceeded() {
        // Only buttonConfirm is disabled; the OTP post's onFinish re-enables it, so a second post
        // cannot start while one is pending.
        buttonConfirm.setEnabled(false);
        ConfirmPhoneNumber();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {

        buttonConfirm.setEnabled(true);

        // count is 0 only on the first pass, so the short toast appears once per validation, for
        // the first listed error.
        int count = 0;

        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            FirebaseCrashlytics.getInstance().log("I/Confirm Phone Number OTP Validation Error: " + message);

            // Show the error on every invalid field and focus the first one
            if (view instanceof EditText) {
                EditText editText = (EditText) view;
                editText.setError(message);
                if (count == 0) {
                    view.requestFocus();
                    Utils.ShowToast(this, message, Toast.LENGTH_SHORT);
                }

            } else {
                // Views that are not EditText cannot show setError, so their errors appear as long
                // toasts.
                Utils.ShowToast(this, message, Toast.LENGTH_LONG);
            }
            count++;
        }
    }

    /**
     * Posts the entered text as Code; an accepted and a refused reply both surface the server's
     * own Message, in a success or an error dialog respectively.
     */
    private void ConfirmPhoneNumber() {

        util.showLoadingDialog("Confirming OTP...");

        RequestParams params = new RequestParams();
        params.put("Code", editTextOTP.getText().toString());

        Network.post(this, "Account/Confirm/PhoneNumber", params, new AsyncErrorResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Any other status reaching onSuccess shows nothing, but onFinish still clears the
                // dialog and button.
                if (statusCode == 200) {
                    String response = new String(responseBody);
                    Log.d(TAG, response);

                    ModelTypeResponseModel modelTypeResponseModel = new Gson().fromJson(response, ModelTypeResponseModel.class);
                    if (modelTypeResponseModel.Succeeded) {
                        // This path does not call finish itself, unlike the success case in
                        // ConfirmWithLink.
                        util.showSuccessDialogAction("Success", modelTypeResponseModel.Message);
                    } else {
                        util.showErrorDialog("Failed", modelTypeResponseModel.Message);
                    }
                }
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable exception) {

                // With a parsable body the server Message is shown and false returned to
                // AsyncErrorResponseHandler; a body that parses to null returns true with no
                // message, and a missing body gets a generic toast before returning true.
                if (errorResponse != null) {
                    String response = new String(errorResponse);
                    Log.e(TAG, "Failed to confirm phone number:" + response);

                    ModelTypeResponseModel modelTypeResponseModel = Utils.FromJsonOrNull(response, ModelTypeResponseModel.class);
                    if (modelTypeResponseModel == null) {
                        return true;
                    }

                    util.showErrorDialog("Failed",
                            modelTypeResponseModel.Message);

                    return false;
                }

                Utils.ShowToast(ConfirmPhoneNumberActivity.this, "Failed to confirm phone number.", Toast.LENGTH_LONG);
                return true;
            }

            @Override
            public void onFinish() {
                buttonConfirm.setEnabled(true);
                util.dismissLoadingDialog();
            }

        });

    }

    /**
     * Checks confirmation state with a GET on the profile instead of posting a code, so it
     * succeeds only if the number was already confirmed, such as through the link the error text
     * mentions.
     */
    private void ConfirmWithLink() {

        // No button is disabled here, so the link button stays tappable while this request runs.
        util.showLoadingDialog("Confirming OTP...");

        Network.get(this, "Account/Profile", null, new AsyncErrorResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    String response = new String(responseBody);
                    Log.d(TAG, response);

                    ProfileModel profileModel = new Gson().fromJson(response, ProfileModel.class);
                    // A confirmed number closes the screen with no result set; an unconfirmed one
                    // keeps the user here with a hint to retry.
                    if (profileModel.PhoneNumberConfirmed) {
                        finish();
                    } else {
                        util.showErrorDialog("Failed", "Please try clicking the link again or enter the OTP in the app.");
                    }
                }
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable exception) {

                if (errorResponse != null) {
                    String response = new String(errorResponse);
                    Log.e(TAG, "Failed to confirm OTP" + response);

                    // Error bodies are still read as the generic response model, not as a
                    // ProfileModel.
                    ModelTypeResponseModel modelTypeResponseModel = Utils.FromJsonOrNull(response, ModelTypeResponseModel.class);
                    if (modelTypeResponseModel == null) {
                        return true;
                    }

                    util.showErrorDialog("Failed",
                            modelTypeResponseModel.Message);

                    return false;
                }

                Utils.ShowToast(ConfirmPhoneNumberActivity.this, "Failed to confirm OTP", Toast.LENGTH_LONG);
                return true;
            }

            @Override
            public void onFinish() {
                // Only dismisses the dialog, since this path never disabled a button.
                util.dismissLoadingDialog();
            }

        });

    }

}
