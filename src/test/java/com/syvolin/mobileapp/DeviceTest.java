/*
 * Robolectric tests that drive the app from sign-in through each device task: the device list,
 * connecting with a panel code, linking by QR code or by hand, unlinking, renaming, forgetting a
 * code, managing user access, Rhino 816 partition pages and diagnostics. Each test seeds the
 * shared server returned by server() with accounts and panels, signs in, and then moves through
 * screens with the Phone helpers, using waitFor wherever a screen fills in only after a server
 * answer. The private helpers at the end build on each other: linkedPanel seeds a linked panel,
 * showsDevices waits for the list, enterCode answers the code dialog, and openScanner, manualLink
 * and chooseType reach the link screen. The server is shared across tests, so every test that
 * changes its app version or its routes puts them back in a finally block.
 */
package com.syvolin.mobileapp;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.syvolin.mobileapp.activities.ChooseDeviceActivity;
import com.syvolin.mobileapp.activities.ConnectingActivity;
import com.syvolin.mobileapp.activities.DeviceDiagnosticsActivity;
import com.syvolin.mobileapp.activities.DeviceUserAccess.AddUserAccessActivity;
import com.syvolin.mobileapp.activities.DeviceUserAccess.ManageDeviceAccessActivity;
import com.syvolin.mobileapp.activities.LinkDeviceActivity;
import com.syvolin.mobileapp.activities.NotificationActivity;
import com.syvolin.mobileapp.activities.Promo.MiFalconCarouselActivity;
import com.syvolin.mobileapp.activities.ScanDeviceSerialNumberActivity;
import com.syvolin.mobileapp.activities.UnLinkDeviceActivity;
import com.syvolin.mobileapp.activities.UserRatingActivity;
import com.syvolin.mobileapp.activities.deviceactivities.dsc.DscPanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.rhino.RhinoPanelActivity;
import com.syvolin.mobileapp.adapters.DiagnosticsRecyclerAdapter;
import com.syvolin.mobileapp.models.DiagnosticsDisplayItem;
import com.syvolin.mobileapp.models.MyDevice;
import com.syvolin.mobileapp.utils.Utils;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import standin.Panel;
import standin.StandInServer;

import static com.syvolin.mobileapp.Phone.click;
import static com.syvolin.mobileapp.Phone.dialog;
import static com.syvolin.mobileapp.Phone.gatewayError;
import static com.syvolin.mobileapp.Phone.longPress;
import static com.syvolin.mobileapp.Phone.message;
import static com.syvolin.mobileapp.Phone.newAccount;
import static com.syvolin.mobileapp.Phone.next;
import static com.syvolin.mobileapp.Phone.opened;
import static com.syvolin.mobileapp.Phone.press;
import static com.syvolin.mobileapp.Phone.server;
import static com.syvolin.mobileapp.Phone.signIn;
import static com.syvolin.mobileapp.Phone.tap;
import static com.syvolin.mobileapp.Phone.text;
import static com.syvolin.mobileapp.Phone.type;
import static com.syvolin.mobileapp.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device jobs (B1-B15), each from the launcher as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void deviceListShowsNamesAndHexSerialsAndRefreshes() {
        // The returned string is the account's email; every sign-in in this class uses it with the
        // password "secret1".
        String email = newAccount("6");
        // The panel is created and linked on the server before sign-in, so the first device-list
        // load already contains it.
        Panel panel = linkedPanel(email, Global.DeviceTypeId_DSC_NEO);
        // The name is set on the server record after linking but before sign-in, so the list reads
        // it on its first fetch.
        panel.names.DeviceName = "Home";
        ChooseDeviceActivity devices = signIn(email, "secret1");
        RecyclerView list = showsDevices(devices, 1);
        // showsDevices has waited until the last holder is bound, so the holder at position 0 is
        // not null here.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Home", ((TextView) row.findViewById(R.id.my_device_item_textView_name)).getText());
        assertEquals("DSC Neo", ((TextView) row.findViewById(R.id.my_device_item_textView_type)).getText());
        // The list shows the decimal serial as uppercase hex; a serial of "255", for example,
        // gives Long.toHexString 255 = "ff", which is shown as "FF".
        assertEquals(Long.toHexString(Long.parseLong(panel.serial)).toUpperCase(),
                ((TextView) row.findViewById(R.id.my_device_item_textView_sn)).getText());
        // The fetched list is also cached in shared preferences under "MyDevices_" as text, so a
        // contains check on the name is enough.
        assertTrue(Utils.GetSharedPreferences(devices).getString("MyDevices_", "").contains("Home"));

        // The second panel is linked only on the server after the list has loaded, so the count
        // moves from 1 to 2 only through the refresh menu item.
        linkedPanel(email, Global.DeviceTypeId_Rhino68);
        shadowOf(devices).clickMenuItem(R.id.chooseDeviceActivity_menu_refresh);
        showsDevices(devices, 2);
    }

    @Test
    public void noDevicesShowsTheEmptyViewWhoseButtonAddsOne() {
        ChooseDeviceActivity devices = signIn(newAccount("6"), "secret1");
        // With no linked devices, the empty view appears once the list fetch after sign-in has
        // finished, which is why this waits.
        waitFor("the empty view", () -> devices.findViewById(R.id.activityChooseDevice_noRegisteredDevices_view).getVisibility() == View.VISIBLE);
        click(devices, R.id.activityChooseDevice_noRegisteredDevices_button_addNew);
        // The add button starts the serial-scanning screen, checked here by the component class of
        // the intent it starts.
        assertEquals(ScanDeviceSerialNumberActivity.class.getName(), opened(devices).getComponent().getClassName());
    }

    @Test
    public void aNewerVersionIsAnnounced() throws Exception {
        // The app announces an update only when the server's version is newer than its own, so
        // this value must compare above the app's version.
        server().devices.appVersion = "2.4.0";
        try {
            // A new run of the app checks once again.
            Field checked = ChooseDeviceActivity.class.getDeclaredField("hasCheckedUpdateAvailable");
            checked.setAccessible(true);
            // The field is static, set with a null target, so its value survives between tests in
            // the same process; resetting it to false makes this sign-in run the check.
            checked.set(null, false);
            signIn(newAccount("6"), "secret1");
            waitFor("the toast", () -> "There is an update available on the Play Store".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The shared server's version goes back to its usual value even if the toast never
            // appears.
            server().devices.appVersion = "2.3.1";
        }
    }

    @Test
    public void thePhoneIsRegisteredForPushes() {
        ChooseDeviceActivity devices = signIn(newAccount("6"), "secret1");
        // The server keeps push tokens keyed by the phone's ANDROID_ID, so the test reads the same
        // id the app sends.
        String phone = Settings.Secure.getString(devices.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The token is read from the same Firebase instance the app registers with, so the two
        // values must match.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // Registration is sent after sign-in and does not block it, so this polls the server's
        // map.
        waitFor("the push registration", () -> token.equals(server().devices.pushTokens.get(phone)));
    }

    @Test
    public void thePromoCarouselOpensOnceAndFromItsBanner() {
        String email = newAccount("6");
        linkedPanel(email, Global.DeviceTypeId_DSC_NEO);
        ChooseDeviceActivity devices = signIn(email, "secret1");
        showsDevices(devices, 1);
        // The first swipe refresh after a device is listed opens the carousel screen.
        Phone.swipeRefresh(devices.findViewById(R.id.swipe_refresh_layout));
        MiFalconCarouselActivity carousel = next(devices, MiFalconCarouselActivity.class);
        RecyclerView images = carousel.findViewById(R.id.carousel);
        // The carousel holds five pages of images.
        assertEquals(5, images.getAdapter().getItemCount());
        click(carousel, R.id.button_carousel_close);
        // The close button finishes the carousel and does not start another screen.
        assertTrue(carousel.isFinishing());

        // A second refresh must not open the carousel again; it shows the banner instead.
        Phone.swipeRefresh(devices.findViewById(R.id.swipe_refresh_layout));
        assertEquals(View.VISIBLE, devices.findViewById(R.id.view_promo_banner).getVisibility());
        click(devices, R.id.button_promo_banner);
        // A carousel opened from the banner carries PROMO_INTRO_TYPE 5; the default of 0 would
        // reveal a missing extra.
        assertEquals(5, next(devices, MiFalconCarouselActivity.class).getIntent().getIntExtra("PROMO_INTRO_TYPE", 0));
    }

    @Test
    public void connectAsksForThePanelCodeAgainWhenWrongThenOpensThePanel() {
        String email = newAccount("6");
        Panel panel = linkedPanel(email, Global.DeviceTypeId_DSC_NEO);
        ChooseDeviceActivity devices = signIn(email, "secret1");
        // Tapping the row starts the connecting screen for that panel.
        tap(showsDevices(devices, 1), 0);
        ConnectingActivity connecting = next(devices, ConnectingActivity.class);
        // The logo arrives from the server after the screen opens, so the code dialog is answered
        // only once it has loaded.
        waitFor("the installer's logo", () -> pictureWidth(connecting) == 160);

        // A two-digit code is refused on the phone with a toast, before any request is sent.
        enterCode("12", false);
        assertEquals("Panel code should be at least 4 digits.", ShadowToast.getTextOfLatestToast());
        // After the refusal, the code dialog is reached again through the screen's enter-code
        // button.
        click(connecting, R.id.connectingActivity_button_enterCode);
        // A wrong code is sent, the connection fails, and the screen shows its retry text.
        enterCode("9999", false);
        waitFor("the retry state", () -> text(connecting, R.id.connectingActivity_textView).equals("Connection attempt failed."));
        click(connecting, R.id.connectingActivity_button_enterCode);
        // The right code with remember checked is what the later assertions on stored and exported
        // codes rely on.
        enterCode("1234", true);

        Intent panelScreen = opened(connecting);
        assertEquals(DscPanelActivity.class.getName(), panelScreen.getComponent().getClassName());
        // The code and the device record travel to the panel screen as intent extras.
        assertEquals("1234", panelScreen.getStringExtra("CONNECTING_ACTIVITY_DEVICE_UDL_CODE"));
        assertEquals(panel.id, ((MyDevice) panelScreen.getSerializableExtra("CONNECTING_ACTIVITY_DEVICE")).deviceId);
        // A remembered code is stored per panel under "PANEL_CODE_" followed by the panel id.
        assertEquals("1234", Utils.GetSharedPreferences(devices).getString("PANEL_CODE_" + panel.id, ""));
        // The remembered code is also sent to the server after the panel screen opens, so this
        // polls.
        waitFor("the export of the remembered code", () -> "1234".equals(server().devices.exportedCodes.get(panel.id)));
    }

    @Test
    public void cancellingThePanelCodeClosesTheScreenAndAFailureOffersTheRating() {
        String email = newAccount("6");
        Panel panel = linkedPanel(email, Global.DeviceTypeId_DSC_NEO);
        // With no company logo, the screen keeps its default image.
        panel.companyLogo = null;
        ChooseDeviceActivity devices = signIn(email, "secret1");
        tap(showsDevices(devices, 1), 0);
        ConnectingActivity connecting = next(devices, ConnectingActivity.class);
        // Waiting for the logo request first keeps the default image from being mistaken for a
        // logo that has not loaded yet.
        waitFor("the logo request", () -> server().received("GET /api/company/GetCompanyLogoIdForDevice/" + panel.id));
        waitFor("the default image", () -> pictureWidth(connecting) == 48);
        // Cancelling the code dialog finishes the connecting screen; idling lets the main looper
        // carry out the finish.
        dialog("Enter Panel Code").cancel();
        Phone.idle();
        assertTrue(connecting.isFinishing());

        tap(showsDevices(devices, 1), 0);
        ConnectingActivity again = next(devices, ConnectingActivity.class);
        // This time a wrong code leaves the screen in its failed state, which is what makes back
        // offer the rating.
        enterCode("9999", false);
        waitFor("the retry state", () -> text(again, R.id.connectingActivity_textView).equals("Connection attempt failed."));
        // Back from the failed state starts the rating screen, and the test expects that screen to
        // be finishing already.
        again.onBackPressed();
        UserRatingActivity rating = next(again, UserRatingActivity.class);
        assertTrue(rating.isFinishing());
    }

    @Test
    public void aConnectionUnderWayWhenTheUserLeavesIsOpenedOnReturn() {
        String email = newAccount("6");
        linkedPanel(email, Global.DeviceTypeId_DSC_NEO);
        ChooseDeviceActivity devices = signIn(email, "secret1");
        tap(showsDevices(devices, 1), 0);
        ConnectingActivity connecting = next(devices, ConnectingActivity.class);
        // The latch holds the server's answer to the open-connection request for up to 20 seconds,
        // so the request is still pending while the user is away.
        CountDownLatch answer = new CountDownLatch(1);
        // failWithErrorPage returns a Runnable that restores the route; the route is then replaced
        // by a handler that blocks on the latch.
        Runnable restore = server().failWithErrorPage("POST api/deviceconnection/open");
        server().route("POST api/deviceconnection/open", request -> {
            try {
                answer.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The held request itself ends in a 502, yet the test still expects the panel screen
            // once the phone has returned.
            return StandInServer.error(502, "Too late.");
        });
        try {
            enterCode("1234", false);
            // The status text is checked while the open request is still held on the server.
            assertEquals("Connecting to device...", text(connecting, R.id.connectingActivity_textView));
            // The callback restores the route and releases the held request while the phone is
            // away.
            Phone.leaveAndReturn(() -> {
                restore.run();
                answer.countDown();
            });
        } finally {
            // Restoring and counting down again in finally is harmless after the callback has run,
            // since a latch at zero stays at zero, and it still frees the server if an assertion
            // fails first.
            restore.run();
            answer.countDown();
        }
        assertEquals(DscPanelActivity.class.getName(), opened(connecting).getComponent().getClassName());
    }

    @Test
    public void linkAScannedDevice() {
        String email = newAccount("6");
        // The panel exists on the server but is not linked to any account, so it can be linked
        // through the scanner.
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_Rhino816);
        ChooseDeviceActivity devices = signIn(email, "secret1");
        ScanDeviceSerialNumberActivity scan = openScanner(devices);
        ZBarScannerView camera = scan.findViewById(R.id.zbarScannerView);
        // "%zz" is not a valid percent escape, so the serial cannot be read and the scan is
        // refused; the scanner stays open for the next read.
        camera.read(qr("https://link.example/add?s=%zz&p=" + panel.verificationCode));
        assertEquals("Incorrect qr code scanned", ShadowToast.getTextOfLatestToast());
        // A URL carrying the serial in s and the verification code in p opens the link screen with
        // both fields filled.
        camera.read(qr("https://link.example/add?s=" + panel.serial + "&p=" + panel.verificationCode));
        LinkDeviceActivity link = next(scan, LinkDeviceActivity.class);
        assertEquals(panel.serial, text(link, R.id.editText_serialNumber));
        assertEquals(panel.verificationCode, text(link, R.id.editText_verficationCode));

        // The type still has to be chosen by name from the list the server returns.
        chooseType(link, "Rhino 816");
        click(link, R.id.button_linkDevice);
        waitFor("the link", link::isFinishing);
        assertEquals("Successfully linked device to your account", ShadowToast.getTextOfLatestToast());
        // A non-null result means the server now links the panel to this account.
        assertNotNull(server().devices.usersPanel(server().accounts.account(email), String.valueOf(panel.id)));
    }

    @Test
    public void scannerRefusesOtherFormatsAndOffersManualEntryAfterWrongCodes() {
        ScanDeviceSerialNumberActivity scan = openScanner(signIn(newAccount("6"), "secret1"));
        Result barcode = qr("12345");
        // A barcode that is not a QR code is refused on its format, before its contents are read.
        barcode.setBarcodeFormat(new BarcodeFormat("EAN13"));
        scan.handleResult(barcode);
        assertEquals("Unsupported Format", ShadowToast.getTextOfLatestToast());

        // The URL has no p parameter, so it is refused, and after this refusal the scanner offers
        // manual entry.
        scan.handleResult(qr("https://link.example/add?s=1"));
        assertEquals("Incorrect qr code scanned", ShadowToast.getTextOfLatestToast());
        press(dialog("Enter Details Manually"), DialogInterface.BUTTON_POSITIVE);
        LinkDeviceActivity link = next(scan, LinkDeviceActivity.class);
        // Manual entry opens the link screen with an empty serial.
        assertEquals("", text(link, R.id.editText_serialNumber));

        click(link, R.id.button_linkDevice);
        // An empty serial fails the length check on the phone, the error is set on the field, and
        // the screen stays open.
        assertTrue(((EditText) link.findViewById(R.id.editText_serialNumber)).getError().toString().startsWith("Must be 11 characters long"));
        assertFalse(link.isFinishing());
    }

    @Test
    public void linkRefusesAWrongVerificationCodeAndSendsMovedDevicesToTheStore() {
        ChooseDeviceActivity devices = signIn(newAccount("6"), "secret1");
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_DSC_NEO);
        // The code has the required length, so it passes the phone's check, but the server does
        // not accept it for this panel.
        LinkDeviceActivity link = manualLink(devices, panel.serial, "00000000000", "DSC Neo");
        click(link, R.id.button_linkDevice);
        assertEquals("The serial number or the verification code is not valid.", message(dialog("Link Device Failed")));

        // For a panel of this type, the link screen does not link but points the user to another
        // app in the store.
        Panel moved = server().devices.addPanel(Global.DeviceTypeId_FalconHybrid);
        LinkDeviceActivity store = manualLink(devices, moved.serial, moved.verificationCode, "Falcon Hybrid");
        click(store, R.id.button_linkDevice);
        press(dialog("Introducing MiFalcon"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(opened(store).getDataString().startsWith("market://details?id="));
        assertTrue(store.isFinishing());
    }

    @Test
    public void deviceOptionsRenameForgetAndOpenTheirScreens() {
        String email = newAccount("6");
        Panel panel = linkedPanel(email, Global.DeviceTypeId_DSC_NEO);
        ChooseDeviceActivity devices = signIn(email, "secret1");
        // A remembered code is seeded so the forget option has something to remove.
        Utils.GetSharedPreferences(devices).edit().putString("PANEL_CODE_" + panel.id, "1234").apply();
        RecyclerView list = showsDevices(devices, 1);

        longPress(list, 0);
        // The partition settings row is hidden for a DSC Neo panel and shown for a Rhino 816 in
        // the partition test.
        assertEquals(View.GONE, dialog("Device Options").findViewById(R.id.layout_partitionSettings).getVisibility());
        dialog("Device Options").findViewById(R.id.layout_renameDevice).performClick();
        Dialog rename = dialog("Rename Device");
        ((EditText) rename.findViewById(R.id.textView_renameItem)).setText("Cottage");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        // The rename goes to the server and the list redraws afterwards, so the holder can be null
        // for a moment and is checked each time.
        waitFor("the new name in the list", () -> list.findViewHolderForAdapterPosition(0) != null
                && ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.my_device_item_textView_name)).getText().equals("Cottage"));
        // The server record carries the new name.
        assertEquals("Cottage", panel.names.DeviceName);

        longPress(list, 0);
        dialog("Device Options").findViewById(R.id.layout_forgetCode).performClick();
        press(dialog("Are you sure?"), DialogInterface.BUTTON_POSITIVE);
        // Confirming the forget option removes the stored key rather than leaving an empty value.
        assertFalse(Utils.GetSharedPreferences(devices).contains("PANEL_CODE_" + panel.id));

        longPress(list, 0);
        dialog("Device Options").findViewById(R.id.layout_notifications).performClick();
        assertEquals(NotificationActivity.class.getName(), opened(devices).getComponent().getClassName());
        longPress(list, 0);
        dialog("Device Options").findViewById(R.id.layout_manageAccess).performClick();
        // Manage access passes the panel id under CONNECTING_ACTIVITY_DEVICE_ID; the default of -1
        // would reveal a missing extra.
        assertEquals(panel.id, opened(devices).getLongExtra("CONNECTING_ACTIVITY_DEVICE_ID", -1));
    }

    @Test
    public void unlinkADevice() {
        String email = newAccount("6");
        Panel panel = linkedPanel(email, Global.DeviceTypeId_Texecom);
        ChooseDeviceActivity devices = signIn(email, "secret1");
        longPress(showsDevices(devices, 1), 0);
        dialog("Device Options").findViewById(R.id.layout_unlinkDevice).performClick();
        UnLinkDeviceActivity unlink = next(devices, UnLinkDeviceActivity.class);
        // The unlink screen is filled with the type name and the raw serial, not the hex form
        // shown in the list.
        assertEquals("Texecom", text(unlink, R.id.editText_device_type));
        assertEquals(panel.serial, text(unlink, R.id.editText_device_sn));
        // The unlink screen's confirm button reuses the id button_linkDevice.
        click(unlink, R.id.button_linkDevice);
        waitFor("the unlink", unlink::isFinishing);
        // The link is gone from the server once the screen has finished.
        assertEquals(null, server().devices.usersPanel(server().accounts.account(email), String.valueOf(panel.id)));
    }

    @Test
    public void manageAccessListsAddsAndRemovesUsers() {
        String owner = newAccount("6");
        String friend = newAccount("6");
        Panel panel = linkedPanel(owner, Global.DeviceTypeId_IDS);
        ChooseDeviceActivity devices = signIn(owner, "secret1");
        longPress(showsDevices(devices, 1), 0);
        dialog("Device Options").findViewById(R.id.layout_manageAccess).performClick();
        ManageDeviceAccessActivity access = next(devices, ManageDeviceAccessActivity.class);
        RecyclerView users = access.findViewById(R.id.manageDeviceAccess_recycler_view);
        // Until someone is added, the list holds only the owner.
        waitFor("the owner", () -> users.getAdapter().getItemCount() == 1);

        shadowOf(access).clickMenuItem(R.id.device_user_add);
        AddUserAccessActivity add = next(access, AddUserAccessActivity.class);
        type(add, R.id.editText_add_access_email, "nobody@example.com");
        click(add, R.id.button_add_access);
        // An unknown email produces a failure dialog, and the add screen stays open so the field
        // can be typed again.
        assertEquals("No account was found for nobody@example.com.", message(dialog("Failed")));
        type(add, R.id.editText_add_access_email, friend);
        click(add, R.id.button_add_access);
        // Pressing the success dialog's positive button finishes the add screen.
        press(dialog("Success"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(add.isFinishing());

        // The friend appears as a second row after returning to the access screen.
        waitFor("both users", () -> users.getAdapter().getItemCount() == 2);
        // Position 1 is the friend, since the assertion after the removal checks the friend's
        // link.
        longPress(users, 1);
        dialog("Access Options").findViewById(R.id.layout_deviceAccess_remove).performClick();
        press(dialog("Access Notice"), DialogInterface.BUTTON_POSITIVE);
        waitFor("the removal", () -> users.getAdapter().getItemCount() == 1);
        assertEquals(null, server().devices.usersPanel(server().accounts.account(friend), String.valueOf(panel.id)));
    }

    @Test
    public void deviceScreensShowAnErrorForAnswersTheyCannotRead() {
        String owner = newAccount("6");
        Panel panel = linkedPanel(owner, Global.DeviceTypeId_IDS);
        // A second user is linked straight on the server, so the access list has two rows without
        // the add flow.
        server().devices.link(newAccount("6"), panel, 2);
        ChooseDeviceActivity devices = signIn(owner, "secret1");
        List<Runnable> restore = new ArrayList<>();
        // Each of these routes is swapped for an error page, and each restorer is kept for the
        // finally block.
        for (String route : new String[] {"POST api/mydevices/users/delete", "POST api/mydevices/users/add",
                "POST api/mydevices/unlinkdevicefrommyaccount", "POST api/mydevices/linkdevicetomyaccount"}) {
            restore.add(server().failWithErrorPage(route));
        }
        try {
            ManageDeviceAccessActivity access = manageAccess(devices);
            RecyclerView users = access.findViewById(R.id.manageDeviceAccess_recycler_view);
            waitFor("both users", () -> users.getAdapter().getItemCount() == 2);
            longPress(users, 1);
            dialog("Access Options").findViewById(R.id.layout_deviceAccess_remove).performClick();
            press(dialog("Access Notice"), DialogInterface.BUTTON_POSITIVE);
            // Each gatewayError call follows an action whose route now answers with an error page.
            gatewayError();
            shadowOf(access).clickMenuItem(R.id.device_user_add);
            AddUserAccessActivity add = next(access, AddUserAccessActivity.class);
            type(add, R.id.editText_add_access_email, newAccount("6"));
            click(add, R.id.button_add_access);
            gatewayError();
            // Finishing each screen and idling brings the device list back to the front before the
            // next step.
            add.finish();
            Phone.idle();
            access.finish();
            Phone.idle();

            longPress(showsDevices(devices, 1), 0);
            dialog("Device Options").findViewById(R.id.layout_unlinkDevice).performClick();
            UnLinkDeviceActivity unlink = next(devices, UnLinkDeviceActivity.class);
            click(unlink, R.id.button_linkDevice);
            gatewayError();
            unlink.finish();
            Phone.idle();

            Panel other = server().devices.addPanel(Global.DeviceTypeId_DSC_NEO);
            LinkDeviceActivity link = manualLink(devices, other.serial, other.verificationCode, "DSC Neo");
            click(link, R.id.button_linkDevice);
            gatewayError();
            link.finish();
            Phone.idle();

            // Device types that are no list close the link screen with a message.
            restore.add(server().failWithErrorPage("GET api/mydevices/getdevicetypes/{}"));
            // The restorer is added before the route is overridden, so finally puts this route
            // back too; the plain-text answer is not a list of types.
            server().route("GET api/mydevices/getdevicetypes/{}", request -> StandInServer.ok("No device types."));
            ScanDeviceSerialNumberActivity scan = openScanner(devices);
            shadowOf(scan).clickMenuItem(R.id.menu_add_manually);
            LinkDeviceActivity noTypes = next(scan, LinkDeviceActivity.class);
            // The link screen finishes itself once it has read the types answer.
            waitFor("the link screen to close", noTypes::isFinishing);
            assertEquals("Failed to get list of compatible devices", ShadowToast.getTextOfLatestToast());
        } finally {
            // Every route is restored even after a failure, since later tests share the server.
            for (Runnable route : restore) {
                route.run();
            }
        }
    }

    @Test
    public void removingAUserWorksAfterThePhoneRestoresItsOptions() {
        String owner = newAccount("6");
        String friend = newAccount("6");
        Panel panel = linkedPanel(owner, Global.DeviceTypeId_IDS);
        server().devices.link(friend, panel, 2);
        ManageDeviceAccessActivity access = manageAccess(signIn(owner, "secret1"));
        RecyclerView users = access.findViewById(R.id.manageDeviceAccess_recycler_view);
        waitFor("both users", () -> users.getAdapter().getItemCount() == 2);
        longPress(users, 1);
        dialog("Access Options");
        // The options dialog is open when the activity is recreated, and the lookup afterwards
        // must reach the dialog the restored screen shows, with removal still aimed at the friend.
        Phone.restoreAfterProcessDeath(access);
        dialog("Access Options").findViewById(R.id.layout_deviceAccess_remove).performClick();
        press(dialog("Access Notice"), DialogInterface.BUTTON_POSITIVE);
        // This waits on server state rather than on the list, since the list may be redrawn after
        // the restore.
        waitFor("the removal", () -> server().devices.usersPanel(server().accounts.account(friend), String.valueOf(panel.id)) == null);
    }

    @Test
    public void rhino816PartitionTwoIsShownOnlyWhenSet() {
        String email = newAccount("6");
        Panel panel = linkedPanel(email, Global.DeviceTypeId_Rhino816);
        ChooseDeviceActivity devices = signIn(email, "secret1");
        RecyclerView list = showsDevices(devices, 1);
        // With partition 2 hidden, the Rhino 816 panel screen has 3 pages; with it shown, it has
        // 4.
        assertEquals(3, rhinoPages(devices, list));

        longPress(list, 0);
        dialog("Device Options").findViewById(R.id.layout_partitionSettings).performClick();
        Dialog settings = dialog("Rhino 816 Partition Settings");
        Switch showPartition2 = settings.findViewById(R.id.switch_rhino816_partitionsettings_showpartition2);
        assertFalse(showPartition2.isChecked());
        showPartition2.setChecked(true);
        press(settings, DialogInterface.BUTTON_POSITIVE);
        // The key is the panel id followed directly by the suffix, with no separator; panel id 7,
        // for example, gives "7SHOW_PARTITION_2_FOR_816_KEY".
        assertTrue(Utils.GetSharedPreferences(devices).getBoolean(panel.id + "SHOW_PARTITION_2_FOR_816_KEY", false));
        assertEquals(4, rhinoPages(devices, list));
    }

    /** The width of the Connecting screen's picture: 48 for the default image, 160 for the stand-in's logo. */
    private static int pictureWidth(ConnectingActivity connecting) {
        Drawable picture = ((ImageView) connecting.findViewById(R.id.connecting_imageView_ProtectedBy)).getDrawable();
        // Any drawable that is not a bitmap gives 0, and so does an unset image, since instanceof
        // is false for null.
        return picture instanceof BitmapDrawable ? ((BitmapDrawable) picture).getBitmap().getWidth() : 0;
    }

    /** Connects to the Rhino panel of the list and counts the pages of its screen. */
    private static int rhinoPages(ChooseDeviceActivity devices, RecyclerView list) {
        // No code is remembered, so the code dialog appears each time this helper connects.
        tap(list, 0);
        ConnectingActivity connecting = next(devices, ConnectingActivity.class);
        enterCode("1234", false);
        RhinoPanelActivity rhino = next(connecting, RhinoPanelActivity.class);
        int pages = ((ViewPager) rhino.findViewById(R.id.pager)).getAdapter().getCount();
        // The panel screen is finished and the looper idled so the device list is on top again
        // when the helper is called a second time.
        rhino.finish();
        Phone.idle();
        return pages;
    }

    @Test
    public void diagnosticsFromTheMenuAndFromTheNoConnectionDialog() {
        ChooseDeviceActivity devices = signIn(newAccount("6"), "secret1");
        shadowOf(devices).clickMenuItem(R.id.chooseDeviceActivity_menu_diagnostics);
        DeviceDiagnosticsActivity diagnostics = next(devices, DeviceDiagnosticsActivity.class);
        RecyclerView rows = diagnostics.findViewById(R.id.recyclerView_diagnostics);
        DiagnosticsRecyclerAdapter adapter = (DiagnosticsRecyclerAdapter) rows.getAdapter();
        // Rows are looked up by id: id 24 is the row the test calls the ping, and id 11 the
        // version check.
        waitFor("the ping", () -> adapter.getItemById(24).IconState == DiagnosticsDisplayItem.IconStateEnum.Ticked);
        waitFor("the version check", () -> adapter.getItemById(11).IconState == DiagnosticsDisplayItem.IconStateEnum.Ticked);
        diagnostics.finish();
        // A plain string comparison would rank "2.10.0" below "2.3.1", so a crossed version row
        // shows the check compares the numbers and treats 2.10.0 as newer.
        server().devices.appVersion = "2.10.0";
        try {
            shadowOf(devices).clickMenuItem(R.id.chooseDeviceActivity_menu_diagnostics);
            DeviceDiagnosticsActivity again = next(devices, DeviceDiagnosticsActivity.class);
            DiagnosticsRecyclerAdapter newer = (DiagnosticsRecyclerAdapter) ((RecyclerView) again.findViewById(R.id.recyclerView_diagnostics)).getAdapter();
            waitFor("a newer version", () -> newer.getItemById(11).IconState == DiagnosticsDisplayItem.IconStateEnum.Crossed);
            again.finish();
        } finally {
            server().devices.appVersion = "2.3.1";
        }
        // Idling after the second diagnostics screen finishes brings the device list back to the
        // front.
        Phone.idle();

        ConnectivityManager connectivity = (ConnectivityManager) devices.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, refresh shows the no-connection dialog, whose neutral button
        // opens diagnostics.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(devices).clickMenuItem(R.id.chooseDeviceActivity_menu_refresh);
        press(dialog("No Internet Connection"), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(DeviceDiagnosticsActivity.class.getName(), opened(devices).getComponent().getClassName());
    }

    /** No screen hands the diagnostics adapter its list again today; a caller that does keeps its rows. */
    @Test
    public void diagnosticsRowsStayWhenTheirListIsSetAgain() {
        ArrayList<DiagnosticsDisplayItem> rows = new ArrayList<>();
        rows.add(new DiagnosticsDisplayItem(20, DiagnosticsDisplayItem.ViewTypeEnum.Header, "Connectivity"));
        DiagnosticsRecyclerAdapter adapter = new DiagnosticsRecyclerAdapter(RuntimeEnvironment.getApplication(), rows);
        // The adapter is handed the very list it already holds, and its count must stay at 1, the
        // one header row.
        adapter.SetAdapterData(rows);
        assertEquals(1, adapter.getItemCount());
    }

    private static ManageDeviceAccessActivity manageAccess(ChooseDeviceActivity devices) {
        // This helper expects exactly one linked device and opens manage access from that device's
        // options.
        longPress(showsDevices(devices, 1), 0);
        dialog("Device Options").findViewById(R.id.layout_manageAccess).performClick();
        return next(devices, ManageDeviceAccessActivity.class);
    }

    private static Panel linkedPanel(String email, int typeId) {
        Panel panel = server().devices.addPanel(typeId);
        // The third argument is passed through to the server's link record; the owner is linked
        // with 1 and other users with 2.
        server().devices.link(email, panel, 1);
        return panel;
    }

    private static RecyclerView showsDevices(ChooseDeviceActivity devices, int count) {
        RecyclerView list = devices.findViewById(R.id.recyclerView_myDevices);
        // Both conditions are needed: the count can be right before the last row is laid out, and
        // tests read rows straight after this returns.
        waitFor(count + " devices", () -> list.getAdapter().getItemCount() == count
                && list.findViewHolderForAdapterPosition(count - 1) != null);
        return list;
    }

    private static void enterCode(String code, boolean remember) {
        Dialog dialog = dialog("Enter Panel Code");
        ((EditText) dialog.findViewById(R.id.enterudlcode_dialog_editText_panelcode)).setText(code);
        ((CheckBox) dialog.findViewById(R.id.enterudlcode_dialog_checkbox_remember_me)).setChecked(remember);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static ScanDeviceSerialNumberActivity openScanner(ChooseDeviceActivity devices) {
        // The camera permission is granted first so it is already held when the scanner screen
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(devices).clickMenuItem(R.id.chooseDeviceActivity_menu_add);
        return next(devices, ScanDeviceSerialNumberActivity.class);
    }

    private static Result qr(String contents) {
        Result result = new Result();
        result.setContents(contents);
        // QR is the format the scanner accepts; the format test overrides it on a result built
        // here.
        result.setBarcodeFormat(BarcodeFormat.QRCODE);
        return result;
    }

    /**
     * The serial and code are typed before the type is chosen, and the link button is left for the
     * caller to press.
     */
    private static LinkDeviceActivity manualLink(ChooseDeviceActivity devices, String serial, String code, String typeName) {
        ScanDeviceSerialNumberActivity scan = openScanner(devices);
        shadowOf(scan).clickMenuItem(R.id.menu_add_manually);
        LinkDeviceActivity link = next(scan, LinkDeviceActivity.class);
        type(link, R.id.editText_serialNumber, serial);
        type(link, R.id.editText_verficationCode, code);
        chooseType(link, typeName);
        return link;
    }

    private static void chooseType(LinkDeviceActivity link, String typeName) {
        Spinner types = link.findViewById(R.id.spinner_deviceType);
        waitFor("the device types", () -> types.getAdapter() != null && types.getAdapter().getCount() > 0);
        // The loop keeps the last item that matches, and an item that matches nowhere leaves the
        // selection unchanged.
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            if (types.getAdapter().getItem(i).equals(typeName)) {
                types.setSelection(i);
            }
        }
        // This assertion fails if the name never matched, unless it happens to equal the item
        // already selected.
        assertEquals(typeName, types.getSelectedItem());
    }
}
