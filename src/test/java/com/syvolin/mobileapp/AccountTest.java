/*
 * Drives the account screens (sign-in, registration, password reset, profile edits and
 * access-token renewal) against the test server from server(). It checks field errors, dialogs,
 * toasts, started activities and the account state the server stores. Each test makes its own
 * account with newAccount, or a unique address from System.nanoTime(), so no two tests share a
 * user. Tests that change the server put it back in finally: the token lifetime to 20 * 60
 * seconds, and each forced failure through the Runnable that set it up.
 */
package com.syvolin.mobileapp;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syvolin.mobileapp.activities.ChooseDeviceActivity;
import com.syvolin.mobileapp.activities.ForgotPasswordActivity;
import com.syvolin.mobileapp.activities.LoginActivity;
import com.syvolin.mobileapp.activities.RegisterActivity;
import com.syvolin.mobileapp.activities.Settings.ChangePasswordActivity;
import com.syvolin.mobileapp.activities.Settings.ConfirmPhoneNumberActivity;
import com.syvolin.mobileapp.activities.Settings.EditCellNumberActivity;
import com.syvolin.mobileapp.activities.Settings.EditEmailActivity;
import com.syvolin.mobileapp.activities.Settings.EditUserNameActivity;
import com.syvolin.mobileapp.activities.Settings.SettingsActivity;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.utils.Utils;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import standin.Accounts;

import static com.syvolin.mobileapp.Phone.click;
import static com.syvolin.mobileapp.Phone.dialog;
import static com.syvolin.mobileapp.Phone.gatewayError;
import static com.syvolin.mobileapp.Phone.message;
import static com.syvolin.mobileapp.Phone.newAccount;
import static com.syvolin.mobileapp.Phone.press;
import static com.syvolin.mobileapp.Phone.next;
import static com.syvolin.mobileapp.Phone.server;
import static com.syvolin.mobileapp.Phone.signIn;
import static com.syvolin.mobileapp.Phone.text;
import static com.syvolin.mobileapp.Phone.type;
import static com.syvolin.mobileapp.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs (A1-A11), each from the launcher as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * After sign-in, the exit menu finishes the device list. A fresh launch opens LoginActivity
     * with the same email and password already filled in.
     */
    @Test
    public void signInSignOutAndTheFormRemembersTheLogin() {
        String email = newAccount("6");
        ChooseDeviceActivity devices = signIn(email, "secret1");

        shadowOf(devices).clickMenuItem(R.id.chooseDeviceActivity_menu_exit);
        assertTrue(devices.isFinishing());

        Activity login = Phone.launch();
        assertTrue(login instanceof LoginActivity);
        assertEquals(email, text(login, R.id.email));
        assertEquals("secret1", text(login, R.id.password));
    }

    @Test
    public void wrongPasswordShowsIncorrectCredentials() {
        // A wrong password shows the error text in the form and starts no activity.
        LoginActivity login = (LoginActivity) Phone.launch();
        type(login, R.id.email, newAccount("6"));
        type(login, R.id.password, "wrong12");
        click(login, R.id.sign_in_button);

        waitFor("the error", () -> text(login, R.id.login_error_message).equals("Incorrect Login Credentials"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * The account from newAccount("5") signs in with its right password but gets the Login Failed
     * dialog. A new launch still shows a login form.
     */
    @Test
    public void anotherRoleThanEndUserGetsLoginFailed() {
        LoginActivity login = (LoginActivity) Phone.launch();
        type(login, R.id.email, newAccount("5"));
        type(login, R.id.password, "secret1");
        click(login, R.id.sign_in_button);

        dialog("Login Failed");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNotNull(Phone.launch().findViewById(R.id.email));
    }

    /**
     * Round one: an empty email and a three-letter password. Round two: an email without @ and an
     * empty password. Each field's error must match its string resource, and nothing is started.
     */
    @Test
    public void formRefusesEmptyAndShortFields() {
        LoginActivity login = (LoginActivity) Phone.launch();
        type(login, R.id.email, "");
        type(login, R.id.password, "abc");
        click(login, R.id.sign_in_button);

        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.email)).getError().toString());
        assertEquals(login.getString(R.string.error_invalid_password_short), ((EditText) login.findViewById(R.id.password)).getError().toString());

        type(login, R.id.email, "no-at-sign");
        type(login, R.id.password, "");
        click(login, R.id.sign_in_button);
        assertEquals(login.getString(R.string.error_invalid_email), ((EditText) login.findViewById(R.id.email)).getError().toString());
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.password)).getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * A 30-second token lifetime makes opening settings renew the tokens; the stored refresh token
     * changing shows that a renewal happened. Once the refresh tokens are revoked, opening
     * settings again must lead to LoginActivity.
     */
    @Test
    public void expiredAccessTokenIsRenewedAndARefusedRenewalOpensLogin() {
        Accounts accounts = server().accounts;
        accounts.accessTokenSeconds = 30;
        try {
            ChooseDeviceActivity devices = signIn(newAccount("6"), "secret1");
            String refreshToken = Utils.GetSharedPreferences(devices).getString("refreshTokenStoreKeyValue", "");

            SettingsActivity settings = openSettings(devices);
            waitFor("the profile", () -> text(settings, R.id.textView_first_name).equals("Ann"));
            assertNotEquals(refreshToken, Utils.GetSharedPreferences(devices).getString("refreshTokenStoreKeyValue", ""));

            accounts.revokeRefreshTokens();
            shadowOf(settings).clickMenuItem(android.R.id.home);
            SettingsActivity again = openSettings(devices);
            next(again, LoginActivity.class);
        } finally {
            accounts.accessTokenSeconds = 20 * 60;
        }
    }

    /**
     * With the token request failing, the settings screen must show the profile failure toast and
     * then remove its loadingDialog fragment.
     */
    @Test
    public void aFailedTokenRenewalEndsTheScreensLoading() {
        Accounts accounts = server().accounts;
        accounts.accessTokenSeconds = 30;
        Runnable restore = () -> { };
        try {
            ChooseDeviceActivity devices = signIn(newAccount("6"), "secret1");
            Phone.settle();
            // Set after settle, so the failure reaches the settings screen's requests.
            restore = server().failWithErrorPage("POST token");
            SettingsActivity settings = openSettings(devices);
            waitFor("the failure", () -> "Failed to get Profile.".equals(ShadowToast.getTextOfLatestToast()));
            waitFor("the loading to end", () -> settings.getSupportFragmentManager().findFragmentByTag("loadingDialog") == null);
        } finally {
            restore.run();
            accounts.accessTokenSeconds = 20 * 60;
        }
    }

    /**
     * getSync and postSync must call the handler before they return, even when a token renewal
     * comes first. So the list is checked right after each call: [200], then [200, 200].
     */
    @Test
    public void syncCallsAreAnsweredBeforeTheyReturnAfterATokenRenewal() {
        Accounts accounts = server().accounts;
        accounts.accessTokenSeconds = 30;
        try {
            ChooseDeviceActivity devices = signIn(newAccount("6"), "secret1");
            Phone.settle();
            List<Integer> answers = new ArrayList<>();
            AsyncErrorResponseHandler handler = new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    answers.add(statusCode);
                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    answers.add(statusCode);
                    return false;
                }
            };
            Network.getSync(devices, "Account/Profile", null, handler);
            assertEquals(List.of(200), answers);
            RequestParams params = new RequestParams("FirstName", "Ann");
            params.put("LastName", "Smith");
            Network.postSync(devices, "Account/EditProfile", params, handler);
            assertEquals(List.of(200, 200), answers);
        } finally {
            accounts.accessTokenSeconds = 20 * 60;
        }
    }

    @Test
    public void aRefusedRegistrationWithANullErrorCodeShowsAnError() {
        // A 400 answer whose CustomErrorCode is null must still give the Unknown Error Received
        // dialog.
        Runnable restore = server().failWith("POST api/account/register", 400, "{\"Message\":\"Refused.\",\"CustomErrorCode\":null}");
        try {
            RegisterActivity register = Phone.start(new Intent(Phone.launch(), RegisterActivity.class));
            fillRegistration(register, "new." + System.nanoTime() + "@example.com");
            click(register, R.id.button_register);
            dialog("Unknown Error Received");
        } finally {
            restore.run();
        }
    }

    /**
     * The first registration finishes the screen with a success toast and stores the form's first
     * name. A second registration with the same address gets the Account Exists dialog, whose
     * message names the address.
     */
    @Test
    public void registerAndAnExistingAccount() {
        LoginActivity login = (LoginActivity) Phone.launch();
        click(login, R.id.button_register);
        RegisterActivity register = next(login, RegisterActivity.class);
        String email = "new." + System.nanoTime() + "@example.com";
        fillRegistration(register, email);
        click(register, R.id.button_register);
        waitFor("registration", register::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Successfully Registered account"));
        assertEquals("Mary", server().accounts.account(email).firstName);

        RegisterActivity twice = Phone.start(new Intent(login, RegisterActivity.class));
        fillRegistration(twice, email);
        click(twice, R.id.button_register);
        assertTrue(message(dialog("Account Exists")).contains(email));
    }

    /**
     * Both the malformed email and the confirm password that differs from secret12 must get
     * errors, and the screen stays open.
     */
    @Test
    public void registrationFormChecksItsRules() {
        RegisterActivity register = Phone.start(new Intent(Phone.launch(), RegisterActivity.class));
        fillRegistration(register, "not-an-email");
        type(register, R.id.editText_register_confirmPassword, "other123");
        click(register, R.id.button_register);

        waitFor("the validation", () -> ((EditText) register.findViewById(R.id.editText_register_email)).getError() != null);
        assertTrue(((EditText) register.findViewById(R.id.editText_register_confirmPassword)).getError() != null);
        assertFalse(register.isFinishing());
    }

    @Test
    public void forgottenPasswordIsResetWithThePin() {
        String email = newAccount("6");
        LoginActivity login = (LoginActivity) Phone.launch();
        click(login, R.id.button_forgotPassword);
        ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class);
        type(forgot, R.id.editText_cellOrEmail, email);
        click(forgot, R.id.button_send_pin);
        dialog("Success");
        // The PIN is every digit of the last message sent to the address.
        String pin = server().lastMessageTo(email).replaceAll("\\D", "");

        type(forgot, R.id.editText_password, "newpass1");
        type(forgot, R.id.editText_password_confirm, "newpass1");
        // Picks whichever of 111111 and 222222 is not the real PIN, so this try is always wrong.
        // For example, if the PIN is 111111, it types 222222.
        type(forgot, R.id.editText_OTP, pin.equals("111111") ? "222222" : "111111");
        click(forgot, R.id.button_change_password);
        assertEquals("The PIN is not valid.", message(dialog("Failed")));

        type(forgot, R.id.editText_OTP, pin);
        click(forgot, R.id.button_change_password);
        // Ok on the final dialog finishes the screen, and the server now holds the new password.
        press(dialog("Success 100% Complete"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(forgot.isFinishing());
        assertEquals("newpass1", server().accounts.account(email).password);
    }

    /**
     * Forgot password opens its URL, the manual opens a browser view, and sign up opens
     * RegisterActivity, whose menu opens an http link.
     */
    @Test
    public void loginAndRegisterMenusOpenTheBrowser() {
        LoginActivity login = (LoginActivity) Phone.launch();
        ShadowActivity shadow = shadowOf(login);
        shadow.clickMenuItem(R.id.action_forgot_password);
        assertEquals(login.getString(R.string.forgot_password_url), shadow.getNextStartedActivity().getDataString());
        shadow.clickMenuItem(R.id.action_manual_app);
        assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());
        shadow.clickMenuItem(R.id.action_sign_up);
        RegisterActivity register = next(login, RegisterActivity.class);

        shadowOf(register).clickMenuItem(R.id.register_menu_registerOnline);
        Intent online = shadowOf(register).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, online.getAction());
        assertTrue(online.getDataString().startsWith("http"));
    }

    /**
     * A confirmed email is shown in green and the unconfirmed cell number in red. Remember login
     * starts checked, and tapping its row writes false to settings_remember_login.
     */
    @Test
    public void settingsShowTheProfileAndRememberLogin() {
        String email = newAccount("6");
        server().accounts.account(email).emailConfirmed = true;
        SettingsActivity settings = openSettings(signIn(email, "secret1"));
        waitFor("the profile", () -> text(settings, R.id.textView_email).equals(email));

        assertEquals("0821234567", text(settings, R.id.textView_cell_number));
        assertEquals(settings.getColor(R.color.disarm_green), ((TextView) settings.findViewById(R.id.textView_email)).getCurrentTextColor());
        assertEquals(settings.getColor(R.color.awayarm_red), ((TextView) settings.findViewById(R.id.textView_cell_number)).getCurrentTextColor());

        CheckBox remember = settings.findViewById(R.id.checkbox_remember_login);
        assertTrue(remember.isChecked());
        click(settings, R.id.layout_remember_login);
        assertFalse(Utils.GetSharedPreferences(settings).getBoolean("settings_remember_login", true));
    }

    /**
     * The name screen starts with the stored first name. Waiting on the last name makes sure the
     * server got the change before the first name is checked.
     */
    @Test
    public void editName() {
        String email = newAccount("6");
        SettingsActivity settings = openSettings(signIn(email, "secret1"));
        waitFor("the profile", () -> text(settings, R.id.textView_first_name).equals("Ann"));
        click(settings, R.id.imageButton_edit_first_name);
        EditUserNameActivity edit = next(settings, EditUserNameActivity.class);
        assertEquals("Ann", text(edit, R.id.editText_firstName));
        type(edit, R.id.editText_firstName, "Anne");
        type(edit, R.id.editText_lastName, "Smith");
        click(edit, R.id.button_change_details);

        waitFor("the change", () -> server().accounts.account(email).lastName.equals("Smith"));
        assertEquals("Anne", server().accounts.account(email).firstName);
    }

    @Test
    public void editEmailThenVerifyItWithTheLink() throws Exception {
        String email = newAccount("6");
        String changed = "changed." + email;
        SettingsActivity settings = openSettings(signIn(email, "secret1"));
        waitFor("the profile", () -> text(settings, R.id.textView_email).equals(email));
        click(settings, R.id.imageButton_edit_email);
        // The request is taken before next(), so its intent can be passed back with receiveResult
        // once the edit screen has finished.
        ShadowActivity.IntentForResult request = shadowOf(settings).peekNextStartedActivityForResult();
        EditEmailActivity edit = next(settings, EditEmailActivity.class);
        type(edit, R.id.editText_email, changed);
        click(edit, R.id.button_change_details);
        waitFor("the change", edit::isFinishing);
        shadowOf(settings).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        dialog("Confirm Email");
        // Confirms the new address through its link. The pull to refresh then reloads the profile,
        // which shows the new address in green.
        open(server().lastMessageTo(changed));
        Phone.swipeRefresh(settings.findViewById(R.id.swipe_refresh_layout));
        waitFor("the confirmed mark", () -> text(settings, R.id.textView_email).equals(changed)
                && ((TextView) settings.findViewById(R.id.textView_email)).getCurrentTextColor() == settings.getColor(R.color.disarm_green));
    }

    @Test
    public void editPhoneThenConfirmItWithThePinOrTheLink() throws Exception {
        String email = newAccount("6");
        SettingsActivity settings = openSettings(signIn(email, "secret1"));
        waitFor("the profile", () -> text(settings, R.id.textView_email).equals(email));
        click(settings, R.id.imageButton_edit_cell_number);
        ShadowActivity.IntentForResult request = shadowOf(settings).peekNextStartedActivityForResult();
        EditCellNumberActivity edit = next(settings, EditCellNumberActivity.class);
        type(edit, R.id.editText_cell_number, "0831112222");
        click(edit, R.id.button_change_details);
        waitFor("the change", edit::isFinishing);
        shadowOf(settings).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        press(dialog("Confirm Phone Number"), AlertDialog.BUTTON_POSITIVE);
        ConfirmPhoneNumberActivity confirm = next(settings, ConfirmPhoneNumberActivity.class);
        // The text from " or open" onward is cut off first, so the link's digits don't join the
        // PIN's digits.
        String pin = server().lastMessageTo("0831112222").replaceAll(" or open .*", "").replaceAll("\\D", "");
        type(confirm, R.id.editText_OTP, pin.equals("111111") ? "222222" : "111111");
        click(confirm, R.id.button_confirm_phone_number);
        assertEquals("The PIN is not valid.", message(dialog("Failed")));
        type(confirm, R.id.editText_OTP, pin);
        click(confirm, R.id.button_confirm_phone_number);
        press(dialog("Success"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(server().accounts.account(email).phoneNumberConfirmed);

        // Marks the number unconfirmed again. After a refresh it turns red, and tapping it offers
        // confirmation again, this time through the link.
        server().accounts.account(email).phoneNumberConfirmed = false;
        Phone.swipeRefresh(settings.findViewById(R.id.swipe_refresh_layout));
        waitFor("the unconfirmed mark", () -> ((TextView) settings.findViewById(R.id.textView_cell_number))
                .getCurrentTextColor() == settings.getColor(R.color.awayarm_red));
        click(settings, R.id.textView_cell_number);
        press(dialog("Confirm Phone Number"), AlertDialog.BUTTON_POSITIVE);
        ConfirmPhoneNumberActivity byLink = next(settings, ConfirmPhoneNumberActivity.class);
        open(server().lastMessageTo("0831112222"));
        click(byLink, R.id.button_confirm_with_link);
        waitFor("the link's confirmation", byLink::isFinishing);
    }

    /**
     * A wrong old password gives the Failed dialog, and the right one succeeds. After exiting, the
     * login form keeps the email but leaves the password empty.
     */
    @Test
    public void changePasswordRefusesAWrongOldOneAndTheLoginFormGetsTheNewOne() {
        String email = newAccount("6");
        ChooseDeviceActivity devices = signIn(email, "secret1");
        SettingsActivity settings = openSettings(devices);
        click(settings, R.id.button_change_password);
        ChangePasswordActivity change = next(settings, ChangePasswordActivity.class);
        type(change, R.id.editText_password_old, "wrong12");
        type(change, R.id.editText_password, "better22");
        type(change, R.id.editText_password_confirm, "better22");
        click(change, R.id.button_change_password);
        assertEquals("The current password is incorrect.", message(dialog("Failed")));

        type(change, R.id.editText_password_old, "secret1");
        click(change, R.id.button_change_password);
        press(dialog("Success"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(change.isFinishing());

        shadowOf(devices).clickMenuItem(R.id.chooseDeviceActivity_menu_exit);
        Activity login = Phone.launch();
        assertEquals(email, text(login, R.id.email));
        assertEquals("", text(login, R.id.password));
    }

    /**
     * The profile load and both verify requests fail. Both edits must still finish, and each
     * following confirmation must end in the gateway error.
     */
    @Test
    public void settingsWhoseProfileFailedToLoadStillConfirmAnEditedEmailAndCell() {
        String email = newAccount("6");
        ChooseDeviceActivity devices = signIn(email, "secret1");
        Runnable[] restore = {server().failWithErrorPage("GET api/account/profile"),
                server().failWithErrorPage("POST api/account/verify/email"), server().failWithErrorPage("POST api/account/verify/phonenumber")};
        try {
            SettingsActivity settings = openSettings(devices);
            waitFor("the failed profile", () -> "Failed to get Profile.".equals(ShadowToast.getTextOfLatestToast()));
            click(settings, R.id.imageButton_edit_email);
            ShadowActivity.IntentForResult request = shadowOf(settings).peekNextStartedActivityForResult();
            EditEmailActivity edit = next(settings, EditEmailActivity.class);
            type(edit, R.id.editText_email, "changed." + email);
            click(edit, R.id.button_change_details);
            waitFor("the change", edit::isFinishing);
            shadowOf(settings).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
            gatewayError();

            click(settings, R.id.imageButton_edit_cell_number);
            request = shadowOf(settings).peekNextStartedActivityForResult();
            EditCellNumberActivity cell = next(settings, EditCellNumberActivity.class);
            type(cell, R.id.editText_cell_number, "0831112222");
            click(cell, R.id.button_change_details);
            waitFor("the change", cell::isFinishing);
            shadowOf(settings).receiveResult(request.intent, shadowOf(cell).getResultCode(), shadowOf(cell).getResultIntent());
            press(dialog("Confirm Phone Number"), AlertDialog.BUTTON_POSITIVE);
            gatewayError();
        } finally {
            for (Runnable route : restore) {
                route.run();
            }
        }
    }

    /**
     * Four edit routes fail with an error page. Each screen must show the gateway error, and it is
     * finished before the next screen opens from settings.
     */
    @Test
    public void editScreensShowAnErrorForAGatewayErrorPage() {
        String email = newAccount("6");
        SettingsActivity settings = openSettings(signIn(email, "secret1"));
        waitFor("the profile", () -> text(settings, R.id.textView_email).equals(email));
        List<Runnable> restore = new ArrayList<>();
        for (String route : new String[] {"POST api/account/editprofile", "POST api/account/editemail", "POST api/account/password/change", "POST api/account/confirm/phonenumber"}) {
            restore.add(server().failWithErrorPage(route));
        }
        try {
            click(settings, R.id.imageButton_edit_first_name);
            EditUserNameActivity name = next(settings, EditUserNameActivity.class);
            type(name, R.id.editText_lastName, "Smith");
            click(name, R.id.button_change_details);
            gatewayError();
            name.finish();
            click(settings, R.id.imageButton_edit_email);
            EditEmailActivity edit = next(settings, EditEmailActivity.class);
            type(edit, R.id.editText_email, "changed." + email);
            click(edit, R.id.button_change_details);
            gatewayError();
            edit.finish();
            click(settings, R.id.button_change_password);
            ChangePasswordActivity change = next(settings, ChangePasswordActivity.class);
            type(change, R.id.editText_password_old, "secret1");
            type(change, R.id.editText_password, "better22");
            type(change, R.id.editText_password_confirm, "better22");
            click(change, R.id.button_change_password);
            gatewayError();
            change.finish();

            click(settings, R.id.textView_cell_number);
            press(dialog("Confirm Phone Number"), AlertDialog.BUTTON_POSITIVE);
            ConfirmPhoneNumberActivity confirm = next(settings, ConfirmPhoneNumberActivity.class);
            type(confirm, R.id.editText_OTP, "123456");
            click(confirm, R.id.button_confirm_phone_number);
            gatewayError();
            // Added to restore so that the finally block also undoes this late failure.
            restore.add(server().failWithErrorPage("GET api/account/profile"));
            click(confirm, R.id.button_confirm_with_link);
            gatewayError();
        } finally {
            for (Runnable route : restore) {
                route.run();
            }
        }
    }

    private static SettingsActivity openSettings(ChooseDeviceActivity devices) {
        shadowOf(devices).clickMenuItem(R.id.chooseDeviceActivity_menu_settings);
        return next(devices, SettingsActivity.class);
    }

    /**
     * Fills a valid form with matching passwords and ticks the terms box. Callers change single
     * fields afterwards to test the checks.
     */
    private static void fillRegistration(RegisterActivity register, String email) {
        type(register, R.id.editText_firstName, "Mary");
        type(register, R.id.editText_lastName, "Jones");
        type(register, R.id.editText_register_email, email);
        type(register, R.id.editText_register_cellNumber, "0821234567");
        type(register, R.id.editText_register_password, "secret12");
        type(register, R.id.editText_register_confirmPassword, "secret12");
        ((CheckBox) register.findViewById(R.id.checkBox_register_terms)).setChecked(true);
    }

    /** Opens the link in a message, as the user's browser would. */
    private static void open(String message) throws Exception {
        // Takes the text from the first http to the end, so the link must close the message; with
        // no http, substring(-1) throws. The link must answer 200.
        HttpURLConnection connection = (HttpURLConnection) new URL(message.substring(message.indexOf("http"))).openConnection();
        assertEquals(200, connection.getResponseCode());
    }
}
