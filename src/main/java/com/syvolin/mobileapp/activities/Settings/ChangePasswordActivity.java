/*
 * Lets a signed-in user change the account password. Pressing the button runs Saripaar validation
 * over the three annotated fields, and only a passing form reaches ChangePassword, which posts the
 * old, new and confirmation values. The button stays disabled from validation success until the
 * request's onFinish. When the server reports success, a flag is set in the app preferences and
 * the new password is encrypted with jasypt and stored in the login screen's preferences. Refusals
 * and failures end in an error dialog or a toast.
 */
package com.syvolin.mobileapp.activities.Settings;

import android.content.SharedPreferences;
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
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.jasypt.util.text.BasicTextEncryptor;

public class ChangePasswordActivity extends AppCompatActivity implements Validator.ValidationListener {

    public static final String TAG = "ChangePasswordActivity";
    /**
     * Preference key set to true in the store returned by Utils.GetSharedPreferences once the
     * server accepts a new password.
     */
    private static final String KEY_LOGIN_PASSWORD_CHANGED = "login_password_changed";

    /**
     * Key for the encrypted new password inside the "activities.LoginActivity" preferences file, a
     * different store from the one holding KEY_LOGIN_PASSWORD_CHANGED.
     */
    private static final String KEY_LOGIN_PASSWORD = "login_password";

    @NotEmpty
    private EditText editTextPasswordOld;

    /**
     * Saripaar's ALPHA_NUMERIC scheme requires both letters and digits, so "secret" fails while
     * "secret1" passes; the confirm field is compared against this one.
     */
    @NotEmpty
    @Password(scheme = Password.Scheme.ALPHA_NUMERIC)
    private EditText editTextPassword;

    @ConfirmPassword
    @NotEmpty
    private EditText editTextConfirmPassword;

    private Button buttonChangePassword;
    private Validator validator;

    private Utils util;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Toolbar app_bar = findViewById(R.id.app_bar);
        setSupportActionBar(app_bar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Change Password");

        util = new Utils(this, getSupportFragmentManager());

        editTextPasswordOld = findViewById(R.id.editText_password_old);
        editTextPassword = findViewById(R.id.editText_password);
        editTextConfirmPassword = findViewById(R.id.editText_password_confirm);
        buttonChangePassword = findViewById(R.id.button_change_password);

        validator = new Validator(this);
        validator.setValidationListener(this);

        buttonChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validate(true) runs the checks asynchronously; the result arrives through
                // onValidationSucceeded or onValidationFailed rather than here.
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
        // Disabled before the post starts and re-enabled only in onFinish, which blocks a second
        // submission while the first is pending.
        buttonChangePassword.setEnabled(false);
        ChangePassword();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {

        buttonChangePassword.setEnabled(true);

        // count is 0 only on the first pass, so the short toast appears once per validation, for
        // the first listed error, while later errors show only inline.
        int count = 0;

        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            FirebaseCrashlytics.getInstance().log("I/Change Password Validation Error: " + message);

            // Show the error on every invalid field and focus the first one
            if (view instanceof EditText) {
                EditText editText = (EditText) view;
                editText.setError(message);
                if (count == 0) {
                    view.requestFocus();
                    Utils.ShowToast(this, message, Toast.LENGTH_SHORT);
                }

            } else {
                // Views that are not EditText cannot show setError, so each such error gets its
                // own long toast.
                Utils.ShowToast(this, message, Toast.LENGTH_LONG);
            }
            count++;
        }
    }


    /**
     * Shows the loading dialog, packs the three field values as form parameters and posts them;
     * results are handled by the callbacks below, and onFinish dismisses the dialog and re-enables
     * the button.
     */
    public void ChangePassword() {

        util.showLoadingDialog("Changing Password...");

        RequestParams params = new RequestParams();
        params.put("OldPassword", editTextPasswordOld.getText().toString());
        params.put("NewPassword", editTextPassword.getText().toString());
        params.put("ConfirmPassword", editTextConfirmPassword.getText().toString());

        params.put("MobileClientId", "android_national");

        Network.post(this, "Account/Password/Change", params, new AsyncErrorResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    String response = new String(responseBody);
                    Log.d(TAG, response);

                    ModelTypeResponseModel modelTypeResponseModel = new Gson().fromJson(response, ModelTypeResponseModel.class);
                    // Succeeded separates an accepted change from one the server processed but
                    // refused, whose Message is then shown in an error dialog.
                    if (modelTypeResponseModel.Succeeded) {
                        Utils.GetSharedPreferences(ChangePasswordActivity.this).edit().putBoolean(KEY_LOGIN_PASSWORD_CHANGED, true).apply();

                        String newPassword = editTextPassword.getText().toString();
                        SharedPreferences sharedPreferences = getSharedPreferences("activities.LoginActivity", MODE_PRIVATE);

                        // Store the new password encrypted for the login screen
                        BasicTextEncryptor textEncryptor = new BasicTextEncryptor();
                        textEncryptor.setPassword("ENCRYPTION_PASSWORD_PLACEHOLDER");

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Only the jasypt ciphertext of the new password goes into this store;
                        // apply writes it to disk asynchronously.
                        editor.putString(KEY_LOGIN_PASSWORD, textEncryptor.encrypt(newPassword));
                        editor.apply();

                        util.showSuccessDialogAction("Success", "Password successfully changed.");
                    } else {
                        util.showErrorDialog("Failed", modelTypeResponseModel.Message);
                    }
                }
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable exception) {

                // The returned flag goes back to AsyncErrorResponseHandler: a body that parses
                // shows the server Message and returns false; a body parsing to null, or no body
                // (after a generic toast), returns true.
                if (errorResponse != null) {
                    String response = new String(errorResponse);
                    Log.e(TAG, "Failed to change password:" + response);

                    ModelTypeResponseModel modelTypeResponseModel = Utils.FromJsonOrNull(response, ModelTypeResponseModel.class);
                    if (modelTypeResponseModel == null) {
                        return true;
                    }

                    util.showErrorDialog("Failed",
                            modelTypeResponseModel.Message);

                    return false;
                }

                Utils.ShowToast(ChangePasswordActivity.this, "Failed to change password.", Toast.LENGTH_LONG);
                return true;
            }

            @Override
            public void onFinish() {
                // Runs after either callback, so every outcome clears the loading dialog and lets
                // the user try again.
                buttonChangePassword.setEnabled(true);
                util.dismissLoadingDialog();
            }

        });

    }
}
