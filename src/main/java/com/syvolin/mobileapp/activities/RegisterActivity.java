/*
 * Collects a new account's details in a form, checks them against the Saripaar rules annotated on
 * the view fields, and posts them to the server's registration endpoint without authentication.
 * The register button only starts validation. onValidationSucceeded disables the button and builds
 * the request, and the network handler's onFinish re-enables it and closes the loading dialog.
 * Success shows a toast and closes the activity; failure is logged, reported to analytics and
 * passed to ResponseErrorHandler. A menu item opens online registration in a browser instead.
 */
package com.syvolin.mobileapp.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.network.ResponseErrorHandler;
import com.syvolin.mobileapp.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.RequestParams;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Checked;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;

import cz.msebera.android.httpclient.Header;

import java.util.List;

public class RegisterActivity extends AppCompatActivity implements Validator.ValidationListener {
    public static final String TAG = "RegisterAccountActivity";

    // UI references.
    @NotEmpty
    @Length(min = 3, max = 35)
    private EditText editTextFirstName;

    /**
     * The validator reads these annotations from the fields, so each field must be assigned its
     * view in onCreate before the register button can start validation.
     */
    @NotEmpty
    @Length(min = 3, max = 37)
    private EditText editTextLastName;

    @NotEmpty
    @Email
    private EditText editTextEmail;

    @NotEmpty
    @Length(min = 10, max = 11, message = "The cellphone number has to be 10 or 11 digits long.")
    private EditText editTextCellNumber;

    @NotEmpty
    @Password(min = 6, scheme = Password.Scheme.ALPHA_NUMERIC)
    private EditText editTextPassword;

    @NotEmpty
    @ConfirmPassword
    private EditText editTextConfirmPassword;

    /**
     * The only rule on a view that is not an EditText, so onValidationFailed shows its message as
     * a long toast instead of an inline error.
     */
    @Checked(message = "You must agree to the terms.")
    private CheckBox checkBoxTerms;

    private Utils util;
    private Button buttonRegister;
    private Validator validator;
    /**
     * Counts failed validations over the activity's life; the pre-increment in onValidationFailed
     * sends 1 on the first failure, 2 on the second, and so on.
     */
    private int validationFails = 0;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        Toolbar mToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(R.string.title_activity_register);

        // Bound to this activity and its fragment manager, and used for the info and loading
        // dialogs.
        util = new Utils(this, getSupportFragmentManager());

        // Set up the registration form.
        editTextFirstName = findViewById(R.id.editText_firstName);
        editTextLastName = findViewById(R.id.editText_lastName);
        editTextEmail = findViewById(R.id.editText_register_email);
        editTextCellNumber = findViewById(R.id.editText_register_cellNumber);
        editTextPassword = findViewById(R.id.editText_register_password);
        editTextConfirmPassword = findViewById(R.id.editText_register_confirmPassword);

        checkBoxTerms = findViewById(R.id.checkBox_register_terms);

        buttonRegister = findViewById(R.id.button_register);

        validator = new Validator(this);
        validator.setValidationListener(this);

        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click only validates; the request is built from the validation callbacks
                // below.
                validator.validate(true);
            }
        });

        // Shown on every onCreate, including when the activity is recreated.
        util.showInfoDialog("When to register?", getResources().getString(R.string.register_when_toregister_alert));

        // Obtain the shared Tracker instance.
        mTracker = Utils.getDefaultTracker(getApplicationContext());
        // Set screen name.
        // Where path is a String representing the screen name.
        mTracker.setScreenName("Activity~Register");
        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_register, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Opens the web registration page in whichever app handles ACTION_VIEW for it, and leaves
        // this form as it is.
        if (id == R.id.register_menu_registerOnline) {
            Utils.ShowToast(this, "Opening Online Registration", Toast.LENGTH_LONG);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://registration.example/account/register"));
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onValidationSucceeded() {
        // Disabled before the request so a second tap cannot submit again while the request is in
        // flight; the network handler's onFinish turns it back on.
        buttonRegister.setEnabled(false);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Register")
                .setAction("ValidationSucceeded")
                .build());
        BuildModelFromForm();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        buttonRegister.setEnabled(true);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Register")
                .setAction("ValidationFailed")
                .setValue(++validationFails)
                .build());
        // Each error's message is logged to Crashlytics. EditText errors are shown inline, and
        // only the first error in the list also takes focus and gets a short toast. Errors on
        // other views, such as the terms checkbox, each get a long toast, so if the checkbox is
        // the first error, no field takes focus.
        for (int i = 0; i < errors.size(); i++) {
            View view = errors.get(i).getView();
            String message = errors.get(i).getCollatedErrorMessage(this);
            FirebaseCrashlytics.getInstance().log("I/Register Validation Error: " + message);
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
                if (i == 0) {
                    view.requestFocus();
                    Utils.ShowToast(this, message, Toast.LENGTH_SHORT);
                }
            } else {
                Utils.ShowToast(this, message, Toast.LENGTH_LONG);
            }
        }
    }


    private void BuildModelFromForm() {
        RequestParams params = new RequestParams();

        params.put("FirstName", editTextFirstName.getText().toString());
        params.put("LastName", editTextLastName.getText().toString());
        params.put("Email", editTextEmail.getText().toString());
        params.put("PhoneNumber", editTextCellNumber.getText().toString());
        params.put("Password", editTextPassword.getText().toString());
        params.put("ConfirmPassword", editTextConfirmPassword.getText().toString());
        // Besides the form values, every request carries a constant client id and distributor id.
        params.put("MobileClientId", "android_national");
        params.put("DistributorId", 1);

        SubmitToServer(params);
    }

    private void SubmitToServer(RequestParams params) {

        util.showLoadingDialog("Registering", "Registering new account");
        // The relative path is posted without authentication, and the anonymous handler routes the
        // outcome back to OnSuccess or OnError.
        Network.postWithOutAuthentication(this, "Account/Register/", params, new AsyncErrorResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                OnSuccess();
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Register")
                        .setAction("submitToServerFailed")
                        .setValue(statusCode)
                        .build());
                if (errorResponse != null) {
                    // The body is decoded with the platform's default charset, only for this log
                    // line.
                    Log.e(TAG, "Failed to register new user:" + new String(errorResponse));
                }
                OnError(error, errorResponse);
                return true;
            }


            @Override
            public void onFinish() {
                // Undoes the button disabling from onValidationSucceeded and removes the loading
                // dialog opened at the start of SubmitToServer.
                buttonRegister.setEnabled(true);
                util.dismissLoadingDialog();
            }

        });
    }

    public void OnError(Throwable error, byte[] errorResponse) {

        // A response can arrive after the activity has started finishing; in that case the error
        // is dropped and no handler runs.
        if (!isFinishing()) {
            ResponseErrorHandler resErr = new ResponseErrorHandler();
            resErr.HandelError(error, errorResponse);
        }
    }

    public void OnSuccess() {

        // The toast uses the application context, and the activity then finishes, returning to the
        // screen that started it.
        if (!isFinishing()) {
            Utils.ShowToast(getApplicationContext(), "Successfully Registered account. Please verify your email address. Once you have done this please login with the email and password you choose.", Toast.LENGTH_LONG);
            finish();
        }
    }
}
