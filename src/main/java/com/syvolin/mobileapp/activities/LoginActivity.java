/*
 * Handles sign-in with an email and password, or skips straight to device selection when Network
 * reports that no login is needed. Saved credentials are kept encrypted with a jasypt text
 * encryptor in this activity's private preferences and prefilled when the remember-login setting
 * is on. attemptLogin validates the form, shows a progress view and calls Login, which asks
 * Network for a token. Success goes to LoginSuccessful, where credentials are saved, the role is
 * checked and ChooseDeviceActivity is opened; failure maps the status and exception to a message
 * in the error view. showProgress and showError crossfade their views against the shared form
 * view.
 */
package com.syvolin.mobileapp.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syvolin.mobileapp.Global;
import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.network.GlobalNetworkErrorHandler;
import com.syvolin.mobileapp.network.Interfaces.TokenResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.services.DeviceRepo.DeviceRepository;
import com.syvolin.mobileapp.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.net.SocketTimeoutException;

import org.jasypt.util.text.BasicTextEncryptor;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Key in the shared settings preferences; when it is missing, remember-login is treated as on.
     */
    private static final String KEY_LOGIN_REMEMBER  = "settings_remember_login";
    /**
     * Shared-settings flag that, when true, stops the saved password from being prefilled;
     * LoginSuccessful resets it to false.
     */
    private static final String KEY_LOGIN_PASSWORD_CHANGED = "login_password_changed";
    /**
     * Key of the encrypted username in this activity's own preferences (getPreferences), not in
     * the shared settings.
     */
    private static final String KEY_LOGIN_USERNAME = "login_username";
    private static final String KEY_LOGIN_PASSWORD = "login_password";

    public static final String TAG = "LoginActivity";

    private Tracker mTracker;

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private TextView mRegisterButton;
    private TextView mForgotPasswordButton;
    private View mLoginFormView;

    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;

    private View mLoginErrorView;
    private TextView mLoginErrorMessage;

    /**
     * Encrypts credentials before saving and decrypts them for prefilling; the same password must
     * be set before either call, which happens in onCreate.
     */
    private BasicTextEncryptor textEncryptor;

    private Utils utils;
    private TextView txtVersionNumber;
    private String source;
    private SharedPreferences settings;

    /**
     * Snapshot of the form taken in attemptLogin; Login and LoginSuccessful read these fields
     * rather than the views, so later edits do not change an attempt that is already running.
     */
    private String mEmail;
    private String mPassword;

    public LoginActivity() {
        // Default launch source; onCreate overwrites it when the intent carries a "Source" extra.
        this.source = "startup";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        utils = new Utils(this);

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            if (extras.containsKey("Source")) {
                source = intent.getStringExtra("Source");
            }
        }
        // When already logged in, it opens device selection and returns before setContentView, so
        // no view or field below is initialised on that path.
        if (!Network.NeedToLogin(this)) {
            finnishActivity();
            Utils.ShowToast(LoginActivity.this, "Logged In", Toast.LENGTH_SHORT);
            return;
        }
        Utils.CheckGooglePlayServices(this);

        setContentView(R.layout.activity_login);

        // Set up the login form.
        mEmailView = findViewById(R.id.email);

        mRegisterButton = findViewById(R.id.button_register);
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent register_intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(register_intent);
            }
        });

        mForgotPasswordButton = findViewById(R.id.button_forgotPassword);
        mForgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent forgot_password_intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                startActivity(forgot_password_intent);
            }
        });

        txtVersionNumber = findViewById(R.id.textview_version);
        String versionNumber = utils.GetAppVersionNumber();

        txtVersionNumber.setText(versionNumber);

        mPasswordView = findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The keyboard's login action or a plain Enter (IME_NULL) submits the form, the
                // same as the sign-in button.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        textEncryptor = new BasicTextEncryptor();
        textEncryptor.setPassword("ENCRYPTION_PASSWORD_PLACEHOLDER");

        settings = Utils.GetSharedPreferences(this);
        // Remember-login defaults to true when the setting has never been written.
        boolean rememberLogin = settings.getBoolean(KEY_LOGIN_REMEMBER, true);

        if (rememberLogin) {
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            String encryptedLoginUsername = preferences.getString(KEY_LOGIN_USERNAME, "");
            String encryptedLoginPassword = preferences.getString(KEY_LOGIN_PASSWORD, "");
            // Any decryption exception is swallowed and leaves the field as it was, so bad stored
            // data never stops the screen from opening.
            try{
                mEmailView.setText(textEncryptor.decrypt(encryptedLoginUsername));
            }catch(Exception decryptionException){}

            try{
                // When the password-changed flag is set, only the username is prefilled and the
                // user must type the new password.
                boolean loggedOut = settings.getBoolean(KEY_LOGIN_PASSWORD_CHANGED, false);
                if (!loggedOut){
                    mPasswordView.setText(textEncryptor.decrypt(encryptedLoginPassword));
                }
            }catch(Exception decryptionException){}



            // Keeps the soft keyboard hidden on entry, since the fields may already be filled in.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        mLoginFormView = findViewById(R.id.frame_layout);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginErrorView = findViewById(R.id.login_error);
        mLoginStatusMessageView = findViewById(R.id.login_status_message);
        mLoginErrorMessage = findViewById(R.id.login_error_message);

        View loginButton = findViewById(R.id.sign_in_button);
        loginButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                attemptLogin();
            }
        });

        View tryAgainButton = findViewById(R.id.login_error_message_ok_button);
        tryAgainButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // The error view's OK button fades the error out and brings the form back; the
                // empty string also clears the shown message.
                showError(false, "");
            }
        });


        mTracker = Utils.getDefaultTracker(getApplicationContext());
        mTracker.setScreenName("Activity~Login");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests tied to this activity when it is destroyed, so a late token response
        // does not run its callback against this screen.
        Network.cancelRequests(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the Play Services check on every resume, including a return from another app.
        Utils.CheckGooglePlayServices(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_sign_up:
                startActivity(new Intent(this, RegisterActivity.class));
                return true;
            case R.id.action_forgot_password:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getResources().getString(R.string.forgot_password_url))));
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Login")
                        .setAction("ForgotPasswordClicked")
                        .build());
                return true;
            case R.id.action_manual_app:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://api.example/api/ProductManuals/AppUserManual")));
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Login")
                        .setAction("App Manual Clicked")
                        .build());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        // Password is checked before email, so when both fail the email field gets focus. For
        // example, an empty password and "abc" as email mark both fields and focus email. A
        // password needs 6 or more characters, and an email only needs to contain "@".
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Login")
                .setAction("LoginButtonClicked")
                .build());

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        mEmail = mEmailView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (mPassword.length() < 6) {
            mPasswordView.setError(getString(R.string.error_invalid_password_short));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(mEmail)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!mEmail.contains("@")) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Login")
                    .setAction("LoginValidationFailed")
                    .build());
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
            showProgress(true);
            Login();
        }
    }

    /**
     * Requests a token with the credentials captured by attemptLogin, and must be called only
     * after that capture. All failure paths end by hiding the progress view.
     */
    public void Login() {
        Network.getRefreshToken(Network.getHttpClient(), this, mEmail, mPassword, new TokenResponseHandler() {
            @Override
            public void OnSuccess() {
                LoginSuccessful();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Login")
                        .setAction("loginSucceeded")
                        .build());
            }

            @Override
            public void OnFailed(int statusCode, Header[] headers, byte[] error, Throwable throwable) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Login")
                        .setAction("loginFailed")
                        .setValue(statusCode)
                        .build());
                // A nonzero status is a server reply. A 400 or 401 whose JSON has a non-empty
                // error_description reports wrong credentials. Every other reply says "Unknown
                // Error Occurred", including a 400 or 401 with a missing key or a body that is not
                // JSON, whose exception is first recorded as non-fatal.
                if (statusCode != 0) {
                    if (statusCode == 400 || statusCode == 401) {
                        try {
                            JSONObject json = new JSONObject(new String(error));
                            String message = json.getString("error_description");
                            if (message != null && !message.isEmpty()) {
                                LoginFailed("Incorrect Login Credentials", throwable);
                                return;
                            }
                        } catch (Exception e) {
                            mTracker.send(new HitBuilders.ExceptionBuilder()
                                    .setDescription("LoginException:" + e.getMessage())
                                    .setFatal(false)
                                    .build());

                        }
                    }
                    LoginFailed("Unknown Error Occurred", throwable);
                    return;
                } else if (throwable instanceof ConnectTimeoutException || throwable instanceof SocketTimeoutException) {
                    LoginFailed("Connection Timed Out.", throwable);
                    return;
                }

                // Any other status-0 failure goes to the global handler. The progress view is
                // hidden, and the error view is hidden too, so the form comes back.
                GlobalNetworkErrorHandler.handleError(LoginActivity.this, statusCode, headers, error, throwable);
                showProgress(false);
                showError(false, "");
                return;
            }
        });
    }

    /**
     * Credentials are saved and the password-changed flag cleared before the role check, so an
     * account rejected below is still prefilled next time.
     */
    private void LoginSuccessful(){
        if(settings.getBoolean(KEY_LOGIN_REMEMBER, true)){
            // Save the login details
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(KEY_LOGIN_USERNAME, textEncryptor.encrypt(mEmail));
            editor.putString(KEY_LOGIN_PASSWORD, textEncryptor.encrypt(mPassword));
            editor.apply();
            settings.edit().putBoolean(KEY_LOGIN_PASSWORD_CHANGED, false).apply();
        }

        DeviceRepository.SetMustUpdateFlag(this, true);

        // The role is read from the stored settings string, and a missing value parses as 0. Any
        // role other than Global.Role_EndUser is logged out again and shown a dialog, and the
        // activity stays open.
        int accountType = Integer.parseInt(settings.getString("USERROLE_KEY","0"));
        if (accountType != Global.Role_EndUser) {
            Network.logout(this);
            showProgress(false);
            Utils util = new Utils(this, getSupportFragmentManager());
            util.showErrorDialog("Login Failed", "You cannot login to MiRhino with a Contoso Portal Account. Please register with a end user MiRhino account or login to contoso portal website: https://portal.example");
            return;
        }

        finnishActivity();
    }

    /**
     * Switches from progress to the error view with the given message. Any exception from logging
     * the throwable is ignored, so the error view stays shown.
     */
    private void LoginFailed(String error, Throwable throwable){
        showProgress(false);
        showError(true, error);
        if(throwable != null){
            try{
                Log.e(TAG, throwable.getMessage());
            }catch(Exception loggingException) {
            }
        }
    }

    /**
     * Finishes after starting the next activity so that Back does not return to the login screen.
     */
    private void finnishActivity(){
        startActivity(new Intent(LoginActivity.this, ChooseDeviceActivity.class));
        finish();
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {
        // Keeps the screen on only while the progress view is showing, and turns that off again
        // when it is hidden.
        Utils.KeepScreenAwake(this, show);

        if(show) {
            // Hides the soft keyboard of the focused view while signing in, so it does not cover
            // the progress view.
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Both views are made visible before the fade so the fading-out one can be seen; each
            // end listener then sets the final state, leaving the hidden view GONE so it takes no
            // space or touches.
            mLoginStatusView.setVisibility(View.VISIBLE);
            mLoginStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shows the error UI and hides the login form.
     */
    private void showError(final boolean show, String errorMessage) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the error view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // The text is set even when hiding, so showError(false, "") also clears the previous
            // message.
            mLoginErrorMessage.setText(errorMessage);

            mLoginErrorView.setVisibility(View.VISIBLE);
            mLoginErrorView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginErrorView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });


            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mLoginErrorView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }


}
