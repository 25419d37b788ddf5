/*
 * Lets the user change their first and last name. onCreate fills two text fields from intent
 * extras, and the button runs saripaar validation against the @Length/@NotEmpty annotations on
 * those fields. A pass disables the button and posts both names to "Account/EditProfile". A reply
 * with Succeeded true closes the screen; any other outcome leaves it open and shows the server's
 * Message in a dialog, or a toast. The button is re-enabled when the request finishes or
 * validation fails, so it cannot post again while a request is in flight.
 */
package com.syvolin.mobileapp.activities.Settings;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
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
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import cz.msebera.android.httpclient.Header;

import java.util.List;

public class EditUserNameActivity extends AppCompatActivity implements Validator.ValidationListener {
    public static final String TAG = EditUserNameActivity.class.getSimpleName();

    private Utils util;

    private Validator validator;

    private Button buttonChangeDetails;

    /**
     * The Validator reads these annotations from the field: the first name must be non-empty and 3
     * to 35 characters long.
     */
    @Length(min = 3, max = 35)
    @NotEmpty
    private EditText editTextFirstName;

    /**
     * Same rule with a 37-character upper bound; a two-letter surname such as "Li" fails and is
     * reported in onValidationFailed.
     */
    @Length(min = 3, max = 37)
    @NotEmpty
    private EditText editTextLastName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_user_name);

        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle("Edit User Details");

        util = new Utils(this, getSupportFragmentManager());
        // getExtras() is used without a null check, so this screen must be started with an extras
        // bundle. SettingsActivity passes "" when its profile has not loaded yet, which leaves the
        // fields blank and fails @NotEmpty on the first press.
        String firstName = getIntent().getExtras().getString("SETTINGS_ACTIVITY_FIRST_NAME", null);
        String lastName = getIntent().getExtras().getString("SETTINGS_ACTIVITY_LAST_NAME", null);

        editTextFirstName = findViewById(R.id.editText_firstName);
        editTextLastName = findViewById(R.id.editText_lastName);
        buttonChangeDetails = findViewById(R.id.button_change_details);

        editTextFirstName.setText(firstName);
        editTextLastName.setText(lastName);

        validator = new Validator(this);
        validator.setValidationListener(this);

        buttonChangeDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true runs validation asynchronously; the outcome arrives in
                // onValidationSucceeded or onValidationFailed.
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
        // Disabled before posting so a second tap cannot start a duplicate request; onFinish turns
        // it back on.
        buttonChangeDetails.setEnabled(false);
        ChangeDetails();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        buttonChangeDetails.setEnabled(true);
        // Every error sets an inline error on its EditText, but only the first (i == 0) takes
        // focus and shows a short toast. If both names are too short, focus lands on whichever
        // error saripaar lists first. An error on a non-EditText view gets a long toast instead.
        for (int i = 0; i < errors.size(); i++) {
            ValidationError error = errors.get(i);
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);
            // Recorded as a Crashlytics log line, so validation failures show up in later crash
            // reports.
            FirebaseCrashlytics.getInstance().log("I/Edit User Details Validation Error: "+message);
            if (view instanceof EditText)
            {
                EditText editText = (EditText)view;
                editText.setError(message);
                if (i == 0) {
                    view.requestFocus();
                    Utils.ShowToast(this, message, Toast.LENGTH_SHORT);
                }
            }
            else
            {
                Utils.ShowToast(this, message, Toast.LENGTH_LONG);
            }
        }
    }

    public void ChangeDetails() {
        util.showLoadingDialog("Changing Details...");

        RequestParams params = new RequestParams();

        // Text is sent exactly as typed, without trimming, so the lengths the validator checked
        // are the lengths posted.
        params.put("FirstName", editTextFirstName.getText().toString());
        params.put("LastName", editTextLastName.getText().toString());

        Network.post(this, "Account/EditProfile", params, new AsyncErrorResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only status 200 is parsed. Any other success code closes nothing and shows
                // nothing, though onFinish still re-enables the button.
                if (statusCode == 200) {
                    String responseString = new String(responseBody);
                    Log.d(TAG, responseString);
                    Gson gson = new Gson();
                    ModelTypeResponseModel response = gson.fromJson(responseString, ModelTypeResponseModel.class);
                    if (response.Succeeded) {
                        // Returning to SettingsActivity triggers its onResume reload, which
                        // displays the new names.
                        finish();
                    } else {
                        util.showErrorDialog("Failed", response.Message);
                    }
                }
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // With a JSON body, the server's Message is shown and false is returned. With no
                // body, a fixed toast is shown and true is returned; any other body returns true.
                if (responseBody != null) {
                    String responseString = new String(responseBody);
                    Log.e(TAG, "Failed to change user details:" + responseString);
                    ModelTypeResponseModel response = Utils.FromJsonOrNull(responseString, ModelTypeResponseModel.class);
                    if (response == null) {
                        return true;
                    }
                    util.showErrorDialog("Failed", response.Message);
                } else {
                    Utils.ShowToast(EditUserNameActivity.this, "Failed to change user details.", Toast.LENGTH_LONG);
                    return true;
                }
                return false;
            }

            @Override
            public void onFinish() {
                // This is the single place the button comes back on after a request, covering both
                // the success and failure handlers above.
                buttonChangeDetails.setEnabled(true);
                util.dismissLoadingDialog();
            }
        });
    }
}
