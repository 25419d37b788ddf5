/*
 * Lets the user replace the account's email address. The current address arrives as an intent
 * extra and pre-fills the field; the button runs Saripaar validation, and a passing address is
 * posted to the server. An accepted change returns RESULT_OK with a confirm extra to the caller
 * and closes the screen; refusals show the server's Message and other failures a generic toast.
 */
package com.syvolin.mobileapp.activities.Settings;

import android.app.Activity;
import android.content.Intent;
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
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import cz.msebera.android.httpclient.Header;

import java.util.List;

public class EditEmailActivity extends AppCompatActivity implements Validator.ValidationListener {

    public static final String TAG = "EditEmailActivity";

    @Email
    @NotEmpty
    private EditText editTextEmail;
    private Button buttonChangeDetails;

    private Validator validator;
    private Utils util;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_email);

        Toolbar app_bar = findViewById(R.id.app_bar);
        setSupportActionBar(app_bar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Edit Email");

        util = new Utils(this, getSupportFragmentManager());

        // Stays empty if reading the extra fails, so the field then starts blank.
        String email = "";
        try {
            // Without extras getExtras returns null, the getString call throws, and the catch
            // keeps the empty default instead of ending onCreate with an exception.
            Bundle bundle = getIntent().getExtras();
            email = bundle.getString("SETTINGS_ACTIVITY_EMAIL", "");
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        editTextEmail = findViewById(R.id.editText_email);
        buttonChangeDetails = findViewById(R.id.button_change_details);

        editTextEmail.setText(email);

        validator = new Validator(this);
        validator.setValidationListener(this);

        buttonChangeDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation runs asynchronously; the outcome arrives in onValidationSucceeded or
                // onValidationFailed.
                validator.validate(true);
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
        // Disabled before the post and re-enabled in onFinish, so the address cannot be submitted
        // twice while a request is pending.
        buttonChangeDetails.setEnabled(false);
        ChangeDetails();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {

        buttonChangeDetails.setEnabled(true);

        // count is 0 only on the first pass, so the short toast appears once per validation, for
        // the first listed error.
        int count = 0;

        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            FirebaseCrashlytics.getInstance().log("I/Edit User Details Validation Error: " + message);

            // Show the error on every invalid field and focus the first one
            if (view instanceof EditText) {
                EditText editText = (EditText) view;
                editText.setError(message);
                if (count == 0) {
                    view.requestFocus();
                    Utils.ShowToast(this, message, Toast.LENGTH_SHORT);
                }

            } else {
                Utils.ShowToast(this, message, Toast.LENGTH_LONG);
            }
            count++;
        }
    }


    /**
     * Sends only the field text as Email; the loading dialog shown first is dismissed in onFinish.
     */
    public void ChangeDetails() {

        util.showLoadingDialog("Changing Details...");

        RequestParams params = new RequestParams();

        params.put("Email", editTextEmail.getText().toString());

        Network.post(this, "Account/EditEmail", params, new AsyncErrorResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A non-200 status reaching onSuccess shows nothing; onFinish still resets the
                // dialog and button.
                if (statusCode == 200) {
                    String response = new String(responseBody);
                    Log.d(TAG, response);

                    ModelTypeResponseModel modelTypeResponseModel = new Gson().fromJson(response, ModelTypeResponseModel.class);
                    if (modelTypeResponseModel.Succeeded) {
                        // The caller gets RESULT_OK with confirm set to true and the screen closes
                        // at once, so no success dialog is shown here.
                        setResult(Activity.RESULT_OK, new Intent().putExtra("confirm", true));
                        finish();
                    } else {
                        util.showErrorDialog("Failed", modelTypeResponseModel.Message);
                    }
                }
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable exception) {

                // Unlike EditCellNumberActivity, parsing goes through Utils.FromJsonOrNull: a null
                // result returns true with no message, a parsed body shows the server Message and
                // returns false, and a missing body gets a generic toast and returns true.
                if (errorResponse != null) {
                    String response = new String(errorResponse);
                    Log.e(TAG, "Failed to change user details:" + response);

                    ModelTypeResponseModel modelTypeResponseModel = Utils.FromJsonOrNull(response, ModelTypeResponseModel.class);
                    if (modelTypeResponseModel == null) {
                        return true;
                    }

                    util.showErrorDialog("Failed",
                            modelTypeResponseModel.Message);

                    return false;
                }

                Utils.ShowToast(EditEmailActivity.this, "Failed to change user details.", Toast.LENGTH_LONG);
                return true;
            }

            @Override
            public void onFinish() {
                // Runs after either callback, so every outcome restores the button and clears the
                // loading dialog.
                buttonChangeDetails.setEnabled(true);
                util.dismissLoadingDialog();
            }

        });

    }

}
