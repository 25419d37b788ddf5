/*
 * Shows the user's profile and account options. GetProfile fetches "Account/Profile" on create, on
 * every resume and on swipe-to-refresh, stores the result in the shared profile field and fills
 * the name, email and phone views, colouring email and phone by their confirmed flags. Tapping an
 * unconfirmed email or phone starts a verification post. The edit icons open the name, email or
 * cell screens, and the email and cell screens report back through onActivityResult with a
 * "confirm" extra that can trigger verification. profile stays null until the first successful
 * load, so every listener that reads it guards against null or substitutes "".
 */
package com.syvolin.mobileapp.activities.Settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.ModelTypeResponseModel;
import com.syvolin.mobileapp.models.ProfileModel;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.utils.Utils;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public class SettingsActivity extends AppCompatActivity {
    public static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Preference key for remember-login; both reads default to true, so the box starts checked
     * when nothing has been stored yet.
     */
    private static final String KEY_LOGIN_REMEMBER = "settings_remember_login";
    /**
     * Request codes tell onActivityResult which edit screen returned.
     */
    private static final int REQUEST_CONFIRM_EMAIL = 100;
    private static final int REQUEST_CONFIRM_CELL_NUMBER = 200;

    private Utils util;

    private SharedPreferences settings;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private Button buttonChangePassword;
    /**
     * Copied into the checkbox once in onCreate; the refresh listener rereads it from preferences.
     */
    private Boolean rememberLogin;

    /**
     * Last profile parsed from a 200 reply of Account/Profile; null until then and replaced on
     * every reload.
     */
    private ProfileModel profile;

    private LinearLayout layoutRememberLogin;
    private TextView textViewFirstName, textViewLastName, textViewEmail, textViewCellNumber;
    private ImageView imageButtonEditEmail, imageButtonEditCellNumber, imageButtonEditFirstName, imageButtonEditLastName;
    private ImageButton imageButtonEmailConfirmed, imageButtonCellNumberConfirmed;
    private CheckBox checkBoxRememberLogin;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preference_screen);

        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle("User Settings");

        util = new Utils(this, getSupportFragmentManager());

        layoutRememberLogin = findViewById(R.id.layout_remember_login);
        checkBoxRememberLogin = findViewById(R.id.checkbox_remember_login);
        textViewFirstName = findViewById(R.id.textView_first_name);
        textViewLastName = findViewById(R.id.textView_last_name);
        textViewEmail = findViewById(R.id.textView_email);
        textViewCellNumber = findViewById(R.id.textView_cell_number);
        imageButtonEmailConfirmed = findViewById(R.id.imageButton_email_confirmed);
        imageButtonCellNumberConfirmed = findViewById(R.id.imageButton_cell_number_confirmed);
        imageButtonEditFirstName = findViewById(R.id.imageButton_edit_first_name);
        imageButtonEditLastName = findViewById(R.id.imageButton_edit_last_name);
        imageButtonEditEmail = findViewById(R.id.imageButton_edit_email);
        imageButtonEditCellNumber = findViewById(R.id.imageButton_edit_cell_number);
        buttonChangePassword = findViewById(R.id.button_change_password);

        settings = Utils.GetSharedPreferences(this);

        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A swipe rereads the preference and reloads the profile; GetProfile's
                        // onFinish stops the spinner.
                        rememberLogin = settings.getBoolean(KEY_LOGIN_REMEMBER, true);
                        GetProfile();
                    }
                }
        );
        rememberLogin = settings.getBoolean(KEY_LOGIN_REMEMBER, true);

        checkBoxRememberLogin.setChecked(rememberLogin);
        // Tapping the row flips the checkbox, which fires the change listener below, so row taps
        // and direct box taps are both saved.
        layoutRememberLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean value = checkBoxRememberLogin.isChecked();
                checkBoxRememberLogin.setChecked(!value);
            }
        });
        checkBoxRememberLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(KEY_LOGIN_REMEMBER, isChecked);
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply();
            }
        });

        // onResume follows onCreate and also calls GetProfile, so opening the screen sends two
        // profile requests.
        GetProfile();

        View.OnClickListener nameClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditUserDetails();
            }
        };
        imageButtonEditFirstName.setOnClickListener(nameClickListener);
        imageButtonEditLastName.setOnClickListener(nameClickListener);

        View.OnClickListener emailClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an unconfirmed email reacts; once the profile shows it confirmed, taps do
                // nothing.
                if (profile != null && !profile.EmailConfirmed) {
                    VerifyEmail();
                }
            }
        };
        textViewEmail.setOnClickListener(emailClickListener);
        imageButtonEmailConfirmed.setOnClickListener(emailClickListener);

        View.OnClickListener phoneClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profile != null && !profile.PhoneNumberConfirmed) {
                    // Phone verification sends a PIN, so the user is asked first; the dialog
                    // callback runs VerifyCellNumber.
                    util.showAlertDialog("Confirm Phone Number", "Do you want to receive a confirm PIN on " + textViewCellNumber.getText() + " to confirm your cell number?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            VerifyCellNumber();
                        }
                    });
                }
            }
        };
        textViewCellNumber.setOnClickListener(phoneClickListener);
        imageButtonCellNumberConfirmed.setOnClickListener(phoneClickListener);

        imageButtonEditEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Intent editEmail = new Intent(SettingsActivity.this, EditEmailActivity.class);
                // "" is sent when the profile has not loaded yet.
                editEmail.putExtra("SETTINGS_ACTIVITY_EMAIL", profile == null ? "" : profile.Email);
                // Started for a result so onActivityResult can read the "confirm" extra the email
                // screen returns.
                startActivityForResult(editEmail, REQUEST_CONFIRM_EMAIL);
            }
        });

        imageButtonEditCellNumber.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Intent editCell = new Intent(SettingsActivity.this, EditCellNumberActivity.class);
                editCell.putExtra("SETTINGS_ACTIVITY_CELL_NUMBER", profile == null ? "" : profile.PhoneNumber);
                startActivityForResult(editCell, REQUEST_CONFIRM_CELL_NUMBER);
            }
        });

        buttonChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent changePass = new Intent(SettingsActivity.this, ChangePasswordActivity.class);
                startActivity(changePass);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onActivityResult runs before onResume, so profile still holds the state from before the
        // edit screen opened (null if it never loaded). The confirmed checks below use that
        // earlier state.
        if (requestCode == REQUEST_CONFIRM_EMAIL) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing extra reads as false, so verification follows only an explicit confirm
                // from the edit screen.
                boolean confirm = data.getBooleanExtra("confirm", false);
                if ((profile == null || !profile.EmailConfirmed) && confirm) {
                    VerifyEmail();
                }
            }
        }
        if (requestCode == REQUEST_CONFIRM_CELL_NUMBER) {
            if (resultCode == Activity.RESULT_OK) {
                boolean confirm = data.getBooleanExtra("confirm", false);
                if ((profile == null || !profile.PhoneNumberConfirmed) && confirm) {
                    // The dialog is posted 700 ms later through a Handler on the main looper
                    // rather than shown at once. textViewCellNumber is read when it runs, so the
                    // number shown is whatever the view holds then, including a value from a
                    // profile reply that arrived in between.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            util.showAlertDialog("Confirm Phone Number", "Do you want to receive a confirm PIN on " + textViewCellNumber.getText() + " to confirm your cell number?", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    VerifyCellNumber();
                                }
                            });
                        }
                    }, 700);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads every time the screen returns to the front, including after EditUserNameActivity
        // or ConfirmPhoneNumberActivity finish, so changes made there appear.
        GetProfile();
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

    /**
     * Shows a loading dialog, GETs the profile, and on a 200 stores it and refreshes all four text
     * views and both confirmation indicators. onFinish closes the dialog and the swipe spinner
     * whether the request succeeded or failed.
     */
    private void GetProfile() {
        util.showLoadingDialog("Loading...", "Getting Profile Details");
        Network.get(this, "Account/Profile", null, new AsyncErrorResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    String responseString = new String(responseBody);
                    Log.d(TAG, responseString);
                    Gson gson = new Gson();
                    // Replacing profile here also changes what the click listeners and
                    // onActivityResult see from now on.
                    profile = gson.fromJson(responseString, ProfileModel.class);

                    textViewFirstName.setText(profile.FirstName);
                    textViewLastName.setText(profile.LastName);
                    textViewCellNumber.setText(profile.PhoneNumber);
                    textViewEmail.setText(profile.Email);

                    SetConfirmed(profile.EmailConfirmed, textViewEmail, imageButtonEmailConfirmed);
                    SetConfirmed(profile.PhoneNumberConfirmed, textViewCellNumber, imageButtonCellNumberConfirmed);
                }
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Unlike the other handlers, parsing is wrapped in try/catch: a body that is not
                // JSON, or one that parses to null so that response.Message throws, falls back to
                // the toast and still returns false. A null body shows the toast and returns true.
                if (responseBody != null) {
                    String responseString = new String(responseBody);
                    Log.e(TAG, "Failed to get Profile " + responseString);
                    try {
                        Gson gson = new Gson();
                        ModelTypeResponseModel response = gson.fromJson(responseString, ModelTypeResponseModel.class);
                        util.showErrorDialog("Failed", response.Message);
                    } catch (Exception e) {
                        Utils.ShowToast(SettingsActivity.this, "Failed to get Profile.", Toast.LENGTH_LONG);
                    }
                } else {
                    Utils.ShowToast(SettingsActivity.this, "Failed to get Profile.", Toast.LENGTH_LONG);
                    return true;
                }
                return false;
            }

            @Override
            public void onFinish() {
                util.dismissLoadingDialog();
                // setRefreshing(false) is posted to the layout's queue and runs even when the load
                // came from onCreate or onResume rather than a swipe.
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    /**
     * Asks the server to send a verification email. It shows the server's Message in a success or
     * error dialog, then reloads the profile in onFinish so the confirmed colour updates.
     */
    private void VerifyEmail() {
        util.showLoadingDialog("Sending verification...");

        RequestParams params = new RequestParams();

        // Fixed client identifier sent with both verification requests.
        params.put("MobileClientId", "android_national");

        Network.post(this, "Account/Verify/Email", params, new AsyncErrorResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    String responseString = new String(responseBody);
                    Log.d(TAG, responseString);
                    Gson gson = new Gson();

                    ModelTypeResponseModel response = gson.fromJson(responseString, ModelTypeResponseModel.class);
                    if (response.Succeeded) {
                        util.showSuccessDialog("Confirm Email", response.Message);
                    } else {
                        util.showErrorDialog("Failed", response.Message);
                    }
                }
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseBody != null) {
                    String responseString = new String(responseBody);
                    Log.e(TAG, "Failed to send verification email " + responseString);
                    ModelTypeResponseModel response = Utils.FromJsonOrNull(responseString, ModelTypeResponseModel.class);
                    if (response == null) {
                        return true;
                    }
                    util.showErrorDialog("Failed", response.Message);
                } else {
                    Utils.ShowToast(SettingsActivity.this, "Failed to send verification email.", Toast.LENGTH_LONG);
                    return true;
                }
                return false;
            }

            @Override
            public void onFinish() {
                util.dismissLoadingDialog();
                // Runs after either outcome; GetProfile opens its own loading dialog right after
                // this one closes.
                GetProfile();
            }
        });
    }

    /**
     * Asks the server to send a phone PIN, and on Succeeded opens ConfirmPhoneNumberActivity for
     * entering it. Unlike VerifyEmail it does not reload here; onResume does that when the PIN
     * screen returns.
     */
    private void VerifyCellNumber() {
        util.showLoadingDialog("Sending PIN...");

        RequestParams params = new RequestParams();

        params.put("MobileClientId", "android_national");

        Network.post(this, "Account/Verify/PhoneNumber", params, new AsyncErrorResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    String responseString = new String(responseBody);
                    Log.d(TAG, responseString);
                    Gson gson = new Gson();

                    ModelTypeResponseModel response = gson.fromJson(responseString, ModelTypeResponseModel.class);
                    if (response.Succeeded) {
                        Intent intent = new Intent(SettingsActivity.this, ConfirmPhoneNumberActivity.class);
                        startActivity(intent);
                    } else {
                        util.showErrorDialog("Failed", response.Message);
                    }
                }
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseBody != null) {
                    String responseString = new String(responseBody);
                    Log.e(TAG, "Failed to send confirm PIN " + responseString);
                    ModelTypeResponseModel response = Utils.FromJsonOrNull(responseString, ModelTypeResponseModel.class);
                    if (response == null) {
                        return true;
                    }
                    util.showErrorDialog("Failed", response.Message);
                } else {
                    Utils.ShowToast(SettingsActivity.this, "Failed to send confirm PIN.", Toast.LENGTH_LONG);
                    return true;
                }
                return false;
            }

            @Override
            public void onFinish() {
                util.dismissLoadingDialog();
            }
        });
    }

    /**
     * Opens the name editor with the current names, or "" for both when no profile has loaded yet.
     * It is not started for a result; the onResume reload picks up the change.
     */
    private void EditUserDetails() {
        final Intent editUserName = new Intent(SettingsActivity.this, EditUserNameActivity.class);
        editUserName.putExtra("SETTINGS_ACTIVITY_FIRST_NAME", profile == null ? "" : profile.FirstName);
        editUserName.putExtra("SETTINGS_ACTIVITY_LAST_NAME", profile == null ? "" : profile.LastName);
        startActivity(editUserName);
    }

    /**
     * Confirmed values get the green colour and the "yes" icon, unconfirmed ones the red colour
     * and the warning icon. Both the text and its button are restyled so they always match.
     */
    private void SetConfirmed(boolean confirmed, TextView confirmationObject, ImageButton button) {
        if (confirmed) {
            confirmationObject.setTextColor(getResources().getColor(R.color.disarm_green));
            button.setBackground(getResources().getDrawable(R.drawable.ic_notify_yes));
        } else {
            confirmationObject.setTextColor(getResources().getColor(R.color.awayarm_red));
            button.setBackground(getResources().getDrawable(R.drawable.ic_notify_warning));
        }
    }
}
