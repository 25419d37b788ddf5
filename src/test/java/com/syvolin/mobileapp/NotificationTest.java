/*
 * Feeds pushes to the app through Phone.push, each with an id, a type string and a JSON body, then
 * checks what follows: the posted notification with its channel and tap intent, the local
 * broadcast, the stored alarm history and the acknowledgement the server records. Type 1 carries
 * alarms, type 2 announcements, type 5 a test message and type 3 a device-list change. Unreadable
 * pushes must yield neither a notification nor an acknowledgement. The history and settings tests
 * then work through NotificationActivity's menu.
 */
package com.syvolin.mobileapp;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.StatusBarNotification;
import android.widget.Switch;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.activities.AnnouncementActivity;
import com.syvolin.mobileapp.activities.ConnectingActivity;
import com.syvolin.mobileapp.activities.NotificationActivity;
import com.syvolin.mobileapp.models.pushnotifications.AlarmNotification;
import com.syvolin.mobileapp.services.DataStoreRepo.NotificationStorageItem;
import com.syvolin.mobileapp.services.DataStoreRepo.NotificationStorageRepo;
import com.syvolin.mobileapp.services.DeviceRepo.DeviceRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import standin.Panel;
import uk.co.ribot.easyadapter.EasyRecyclerAdapter;

import static com.syvolin.mobileapp.Phone.alarm;
import static com.syvolin.mobileapp.Phone.dialog;
import static com.syvolin.mobileapp.Phone.newAccount;
import static com.syvolin.mobileapp.Phone.press;
import static com.syvolin.mobileapp.Phone.push;
import static com.syvolin.mobileapp.Phone.server;
import static com.syvolin.mobileapp.Phone.signIn;
import static com.syvolin.mobileapp.Phone.text;
import static com.syvolin.mobileapp.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notification jobs (C1-C3): pushes as the push service hands them in, alarm history, announcements. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Key under which the server keeps this phone's notification group switches; the settings test
     * reads groups(PHONE, panel id), so it must match the key the app reports for the device it
     * runs on.
     */
    private static final String PHONE = "9774d56d682e549c";

    /**
     * An alarm push must post a notification that opens NotificationActivity for its device,
     * broadcast the parsed alarm, save it to history and acknowledge the push to the server.
     */
    @Test
    public void alarmPushIsShownBroadcastSavedAndAcknowledged() {
        Phone.boot();
        List<Intent> broadcasts = new ArrayList<>();
        // Registered before the first push so that the pushReceived broadcast sent while handling
        // it is captured.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.syvolin.mobileapp.action.pushReceived"));

        // Alarm for device 77 with code 1401, which lands on the Channel_Alarms1 channel.
        push("n1", "1", alarm(77, "1401"));
        Notification shown = lastNotification();
        assertEquals("Channel_Alarms1", shown.getChannelId());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        // The device id travels as a long extra, so 77 arrives as 77L; -1 would mean the extra is
        // missing.
        assertEquals(77L, tap.getLongExtra("CONNECTING_ACTIVITY_DEVICE_ID", -1));
        // The broadcast carries the parsed AlarmNotification, whose DeviceId is the string "77"
        // rather than a number.
        assertEquals("77", ((AlarmNotification) broadcasts.get(0).getSerializableExtra("alarm")).DeviceId);
        // Saving and acknowledging finish after push returns, so both are waited for; the server
        // records n1's acknowledgement as the text true.
        waitFor("the saved alarm", () -> NotificationStorageRepo.GetNotificationsForDeviceId(77).size() == 1);
        waitFor("the acknowledgement", () -> "true".equals(server().notifications.acks.get("n1")));

        // The same device with code 1130 goes to Channel_ImportantAlarms, so the alarm code
        // chooses the channel, not the device.
        push("n2", "1", alarm(77, "1130"));
        assertEquals("Channel_ImportantAlarms", lastNotification().getChannelId());
        waitFor("the second acknowledgement", () -> server().notifications.acks.containsKey("n2"));
    }

    @Test
    public void announcementTestAndDeviceListPushes() {
        Phone.boot();
        push("n3", "2", "{\"Header\":\"Maintenance\",\"Msg\":\"Tonight at ten\",\"Url\":\"status.example\"}");
        Intent tap = shadowOf(lastNotification().contentIntent).getSavedIntent();
        AnnouncementActivity announcement = Phone.start(tap);
        assertEquals("Maintenance", text(announcement, R.id.textView_announcement_title));
        assertEquals("Tonight at ten", text(announcement, R.id.textView_announcement_message));
        Phone.click(announcement, R.id.button_announcement_url);
        assertEquals("https://status.example", shadowOf(announcement).getNextStartedActivity().getDataString());

        push("n4", "5", "{\"Ttl\":\"Test\",\"Msg\":\"It works\",\"Time\":\"Jan 5, 2024 10:00:00 AM\"}");
        // Type 5 takes the notification title from the Ttl field of its body.
        assertEquals("Test", lastNotification().extras.getString(Notification.EXTRA_TITLE));

        // Cleared first so that the true result below shows that push n5, sent with no body, set
        // the flag again.
        DeviceRepository.SetMustUpdateFlag(RuntimeEnvironment.getApplication(), false);
        push("n5", "3", null);
        assertTrue(new DeviceRepository(RuntimeEnvironment.getApplication()).SyncDevicesWithServerIfNeeded());
    }

    /**
     * Covers both an alarm whose device id is not a number and a push with no type and no body;
     * neither may post anything.
     */
    @Test
    public void malformedPushIsDropped() {
        Phone.boot();
        push("n6", "1", "{\"DId\":\"not a number\",\"CId\":\"1130\"}");
        push("n7", null, null);
        // Lets queued work run first, so a notification posted late would still make the empty
        // check fail.
        Phone.idle();
        assertEquals(0, notifications().size());
        // A dropped push is not acknowledged to the server either.
        assertFalse(server().notifications.acks.containsKey("n6"));
    }

    /**
     * Two alarms for devices 81 and 82, plus a 31-day-old stored item for 82, show how the history
     * screen picks its device, purges old items and clears per device or entirely.
     */
    @Test
    public void alarmHistoryListsClearsAndPurges() {
        Phone.boot();
        push("n8", "1", alarm(81, "1401"));
        push("n9", "1", alarm(82, "1401"));
        waitFor("both alarms", () -> NotificationStorageRepo.GetNotificationsForDeviceId(82).size() == 1);
        NotificationStorageItem old = new NotificationStorageItem();
        old.DeviceId = 82;
        // 31 days in milliseconds is 2,678,400,000, above the int maximum of 2,147,483,647, so the
        // L suffix keeps the product from overflowing.
        old.DateAdded = new Date(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        old.DateSent = old.DateAdded;
        // Device 82 now holds two items; the count of one once the screen is open shows the old
        // item was purged.
        old.save();

        // Each alarm's tap opens its own device's history; a later tap shows the later device's.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The lowest notification id belongs to the alarm shown first, device 81's.
        Notification first = Arrays.stream(manager.getActiveNotifications()).min(Comparator.comparingInt(StatusBarNotification::getId)).get().getNotification();
        NotificationActivity history = Phone.start(shadowOf(first.contentIntent).getSavedIntent());
        RecyclerView list = history.findViewById(R.id.notificationActivity_recyclerView_notifications);
        waitFor("the first device's alarm", () -> list.getAdapter().getItemCount() == 1
                && shownDevice(list) == 81);
        // The later alarm's tap, delivered to the open screen, must switch its list to device 82.
        history.onNewIntent(shadowOf(lastNotification().contentIntent).getSavedIntent());
        waitFor("the device's alarms", () -> list.getAdapter().getItemCount() == 1
                && shownDevice(list) == 82);
        assertEquals(1, NotificationStorageRepo.GetNotificationsForDeviceId(82).size());

        // Clearing removes only the shown device's items, so 82 drops to zero while 81 keeps its
        // one.
        shadowOf(history).clickMenuItem(R.id.notification_clear);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the clear", () -> "Cleared all device notifications".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, NotificationStorageRepo.GetNotificationsForDeviceId(82).size());
        assertEquals(1, NotificationStorageRepo.GetNotificationsForDeviceId(81).size());

        shadowOf(history).clickMenuItem(R.id.notification_clear_all);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the clear", () -> "Cleared all notifications".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, NotificationStorageRepo.GetNotificationsForDeviceId(81).size());

        // Going to the device opens ConnectingActivity for 82, the device the screen switched to
        // last.
        shadowOf(history).clickMenuItem(R.id.notification_goto);
        Intent device = Phone.opened(history);
        assertEquals(ConnectingActivity.class.getName(), device.getComponent().getClassName());
        assertEquals(82L, device.getLongExtra("CONNECTING_ACTIVITY_DEVICE_ID", -1));
    }

    /**
     * Group 1 is switched off on the server before sign-in and must load as the unchecked other
     * switch; power monitoring is group 2, and saving it off must leave group 0 on.
     */
    @Test
    public void notificationSettingsLoadAndSave() {
        String email = newAccount("6");
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_DSC_NEO);
        server().devices.link(email, panel, 1);
        server().notifications.groups(PHONE, panel.id)[1] = false;
        signIn(email, "secret1");
        NotificationActivity history = Phone.start(NotificationActivity.newInstance(RuntimeEnvironment.getApplication(), panel.id, "Home", 2));

        shadowOf(history).clickMenuItem(R.id.notification_settings);
        Dialog settings = dialog("Device Notification Settings");
        Switch other = settings.findViewById(R.id.switch_notification_other);
        Switch power = settings.findViewById(R.id.switch_notification_power_monitoring);
        waitFor("the loaded settings", () -> !other.isChecked() && power.isChecked());
        power.setChecked(false);
        press(settings, DialogInterface.BUTTON_POSITIVE);
        waitFor("the saved settings", () -> !server().notifications.groups(PHONE, panel.id)[2]);
        assertTrue(server().notifications.groups(PHONE, panel.id)[0]);
    }

    /** The device of the first alarm a history list shows. */
    private static long shownDevice(RecyclerView list) {
        // Unchecked cast to the history list's adapter; getItem(0) needs a row, which the callers'
        // item-count check, evaluated first by &&, ensures.
        return ((EasyRecyclerAdapter<NotificationStorageItem>) list.getAdapter()).getItem(0).DeviceId;
    }

    /**
     * Every notification Robolectric's shadow NotificationManager has recorded, used to show that
     * dropped pushes post nothing.
     */
    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** The notification shown last, which has the highest id. */
    private static Notification lastNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // get() throws NoSuchElementException when no notification is active, so callers use this
        // only after a push that posts one.
        return Arrays.stream(manager.getActiveNotifications()).max(Comparator.comparingInt(StatusBarNotification::getId)).get().getNotification();
    }
}
