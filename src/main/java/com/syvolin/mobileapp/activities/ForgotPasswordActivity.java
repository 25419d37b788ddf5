/*
 * Runs a two-stage password reset. Stage one validates the email-or-cell field and posts it to
 * request a PIN. Stage two shows the password, confirm-password and PIN fields and posts them with
 * the same identifier to reset the password. The pinSent flag records the current stage and
 * decides which request a successful validation sends, which button is re-enabled when validation
 * fails, and what the Up button does. SetViewPinSent and SetViewInitial are the only methods that
 * switch between the stages, changing the flag and the visible views together.
 */
package com.syvolin.mobileapp.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.ModelTypeResponseModel;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.utils.Utils;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Pattern;
import com.mobsandgeeks.saripaar.rule.PatternRule;

import cz.msebera.android.httpclient.Header;

import java.util.List;

public class ForgotPasswordActivity extends AppCompatActivity implements Validator.ValidationListener{
    public static final String TAG = "ForgotPasswordActivity";

    private Utils util;

    /**
     * false means stage one (identify the account) and true means stage two (enter the PIN and new
     * password).
     */
    protected boolean pinSent = false;

    private TextView textViewHeading;
    private TextView textViewSubHeading;

    private Button buttonSendPin;
    private Button buttonChangePassword;

    //Email or Cell text box
    @NotEmpty
    @Pattern(regex = "^([0-9]{10,11}|[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4})?")
    @Order(1)
    private EditText editTextEmailCell;

    //Password Inputs
    private LinearLayout layoutPasswordInput;
    /**
     * Fields with Order 2–4 are checked only by the stage-two validateTill call, so stage one
     * never fails on these still-hidden inputs.
     */
    @NotEmpty
    @Password(scheme = Password.Scheme.ALPHA_NUMERIC)
    @Order(2)
    private EditText editTextPassword;

    @ConfirmPassword
    @NotEmpty
    @Order(3)
    private EditText editTextConfirmPassword;

    @NotEmpty
    @Order(4)
    private EditText editTextOtp;

    private Validator validator;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Forgot Password");

        util = new Utils(this,this.getSupportFragmentManager());

        textViewHeading = findViewById(R.id.heading_forgot_password);
        textViewSubHeading = findViewById(R.id.sub_heading_forgot_password);

        editTextEmailCell = findViewById(R.id.editText_cellOrEmail);

        buttonSendPin = findViewById(R.id.button_send_pin);

        layoutPasswordInput = findViewById(R.id.layout_passwordInput);
        editTextPassword = findViewById(R.id.editText_password);
        editTextConfirmPassword = findViewById(R.id.editText_password_confirm);
        editTextOtp = findViewById(R.id.editText_OTP);

        buttonChangePassword = findViewById(R.id.button_change_password);

        //Setup Validation
        validator = new Validator(this);
        validator.setValidationListener(this);

        buttonSendPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validates, asynchronously, only the fields up to and including Order 1, i.e.
                // just the email-or-cell field. The result arrives in onValidationSucceeded or
                // onValidationFailed.
                validator.validateTill(editTextEmailCell,true);
            }
        });

        buttonChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // editTextOtp has Order 4, so this covers all four annotated fields.
                validator.validateTill(editTextOtp,true);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // In stage two, Up returns to stage one instead of closing the screen; in stage one it
        // finishes the activity.
        if (id == android.R.id.home){
            if (!pinSent){
                finish();
            } else {
                SetViewInitial();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onValidationSucceeded() {
        // The button is disabled while the request is pending so repeated taps cannot send
        // duplicates. The request's onFinish enables it again.
        if(!pinSent){
            buttonSendPin.setEnabled(false);
            GetOTP();
        }else{
            buttonChangePassword.setEnabled(false);
            ChangePassword();
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors){
        if(!pinSent){
            buttonSendPin.setEnabled(true);
        } else {
            buttonChangePassword.setEnabled(true);
        }

        // Counts every error, not just EditText ones. So only the first error gets focus and the
        // short toast, and if the first error is not on an EditText no field is focused.
        int iteration = 0;
        for (ValidationError error : errors) {
                View view = error.getView();
                String message = error.getCollatedErrorMessage(this);
                // Display error messages
                if (view instanceof EditText) {
                    if (error.getFailedRules().get(0) instanceof PatternRule) {
                        message = "Input is not a valid Cell Number or Email";
                    }
                    ((EditText) view).setError(message);
                    if (iteration==0){
                        view.requestFocus();
                        Utils.ShowToast(this, message, Toast.LENGTH_SHORT);
                    }
                } else {
                    Utils.ShowToast(this, message, Toast.LENGTH_LONG);
                }
                iteration++;
        }
    }






    /**
     * Stage one: posts the identifier without authentication and moves to stage two only when the
     * server reports Succeeded.
     */
    private void GetOTP() {
        util.showLoadingDialog("Sending Pin...", "");

        RequestParams p = new RequestParams();
        SetCellEmailParam(p);
        p.put("MobileClientId", "android_national");

        Network.postWithOutAuthentication(this, "Account/Password/Forgot", p,
                new AsyncErrorResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // Only status 200 is handled. Any other success code shows no dialog,
                        // though onFinish still restores the button and dialog state.
                        if (statusCode == 200) {

                            String response = new String(responseBody);
                            Log.d(TAG, response);
                            Gson gson = new Gson();
                            ModelTypeResponseModel modelTypeResponseModel =
                                    gson.fromJson(response, ModelTypeResponseModel.class);
                            if (modelTypeResponseModel.Succeeded) {
                                util.showSuccessDialog("Success", modelTypeResponseModel.Message);
                                SetViewPinSent();
                            } else {
                                util.showErrorDialog("Failed", modelTypeResponseModel.Message);
                            }


                        }
                    }

                    @Override
                    public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        // With an error body, the server's Message is shown if the body parses as
                        // ModelTypeResponseModel, otherwise a generic toast. The method returns
                        // false in that case and true when no body came back.
                        if (errorResponse != null) {
                            String responseString = new String(errorResponse);
                            Log.e(TAG, "Failed to send pin" + responseString);
                            try {
                                Gson gson = new Gson();
                                ModelTypeResponseModel modelTypeResponseModel =
                                        gson.fromJson(responseString, ModelTypeResponseModel.class);
                                util.showErrorDialog("Failed", modelTypeResponseModel.Message);
                            } catch (Exception ee) {
                                Utils.ShowToast(ForgotPasswordActivity.this, "Failed to send pin.", Toast.LENGTH_LONG);
                            }
                            return false;
                        } else {
                            Utils.ShowToast(ForgotPasswordActivity.this, "Failed to send pin.", Toast.LENGTH_LONG);
                            return true;
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Runs whatever the outcome, so the button is never left disabled and the
                        // loading dialog always closes.
                        buttonSendPin.setEnabled(true);
                        util.dismissLoadingDialog();


                    }
                });

    }

    /**
     * Stage two: the identifier is read again from the email-or-cell field, which stays visible,
     * and sent with both passwords and the PIN as Code.
     */
    public void ChangePassword() {

        util.showLoadingDialog("Changing Password...", "");


        RequestParams p = new RequestParams();
        SetCellEmailParam(p);
        p.put("Password", editTextPassword.getText().toString());
        p.put("ConfirmPassword", editTextConfirmPassword.getText().toString());
        p.put("Code", editTextOtp.getText().toString());

        Network.postWithOutAuthentication(this, "Account/Password/Reset", p,
                new AsyncErrorResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (statusCode == 200) {

                            String response = new String(responseBody);
                            Log.d(TAG, response);
                            Gson gson = new Gson();
                            ModelTypeResponseModel modelTypeResponseModel =
                                    gson.fromJson(response, ModelTypeResponseModel.class);
                            if (modelTypeResponseModel.Succeeded) {
                                util.showSuccessDialogAction("Success " + "100% Complete", modelTypeResponseModel.Message);
                            } else {
                                util.showErrorDialog("Failed", modelTypeResponseModel.Message);
                            }


                        }
                    }

                    // Same handling as the pin request: parse the error body for a Message, fall
                    // back to a toast, and return true only when there was no body.
                    @Override
                    public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        if (errorResponse != null) {
                            String responseString = new String(errorResponse);
                            Log.e(TAG, "Failed to change password:" + responseString);
                            try {
                                Gson gson = new Gson();
                                ModelTypeResponseModel modelTypeResponseModel =
                                        gson.fromJson(responseString, ModelTypeResponseModel.class);
                                util.showErrorDialog("Failed", modelTypeResponseModel.Message);
                            } catch (Exception ee) {
                                Utils.ShowToast(ForgotPasswordActivity.this, "Failed to change password.", Toast.LENGTH_LONG);
                            }
                            return false;
                        } else {
                            Utils.ShowToast(ForgotPasswordActivity.this, "Failed to change password.", Toast.LENGTH_LONG);
                            return true;
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Re-enables the change-password button disabled in onValidationSucceeded
                        // and closes the loading dialog.
                        buttonChangePassword.setEnabled(true);
                        util.dismissLoadingDialog();
                    }
                });
    }

    /**
     * Sets pinSent and swaps the send-pin button for the password/PIN inputs, so later validations
     * and the Up button act as stage two.
     */
    public void SetViewPinSent() {
        pinSent = true;
        getSupportActionBar().setTitle("Enter PIN");
        textViewHeading.setText("67% Complete");
        textViewSubHeading.setText(R.string.enter_pin_title);
        buttonSendPin.setVisibility(View.GONE);
        layoutPasswordInput.setVisibility(View.VISIBLE);

        // The PIN field takes focus first, then the soft keyboard is hidden.
        editTextOtp.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTextOtp.getWindowToken(), 0);
    }

    /**
     * Returns to stage one; any text already typed in the fields is kept.
     */
    public void SetViewInitial() {
        pinSent = false;
        getSupportActionBar().setTitle("Forgot Password");
        textViewHeading.setText("33% Complete");
        textViewSubHeading.setText(R.string.forgot_password_title);
        buttonSendPin.setVisibility(View.VISIBLE);
        layoutPasswordInput.setVisibility(View.GONE);
    }

    public void SetCellEmailParam(RequestParams p) {
        String emailOrCell = editTextEmailCell.getText().toString();
        if (emailOrCell.indexOf("@") == -1) {
            p.put ("PhoneNumber", emailOrCell);
        } else {
            p.put ("Email", emailOrCell);
        }
    }
}
