/*
 * Each test drives the Texecom panel screen the way a user reaches it. It seeds a panel on the
 * server and opens TexecomPanelActivity with connect, then polls views on page 0 (zones) or page 1
 * (area 1) until they match. The first test also controls how often the panel-level status is
 * read, through the static ControlsSectionFragment.panelStatusLastUpdated timestamp and
 * Robolectric's main looper clock. The other tests mirror the Risco ones and share the PanelPages
 * and Phone helpers.
 */
package com.syvolin.mobileapp;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.activities.deviceactivities.texecom.TexecomPanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.texecom.TexecomPanelActivity.ControlsSectionFragment;
import com.syvolin.mobileapp.activities.deviceactivities.texecom.TexecomPanelZoneAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Date;

import java.util.function.Supplier;

import standin.Panel;

import static com.syvolin.mobileapp.PanelPages.STATUS;
import static com.syvolin.mobileapp.PanelPages.armIsRefused;
import static com.syvolin.mobileapp.PanelPages.bypassAndBack;
import static com.syvolin.mobileapp.PanelPages.codeChanged;
import static com.syvolin.mobileapp.PanelPages.nextPanelReadsItsOwnStatus;
import static com.syvolin.mobileapp.PanelPages.page;
import static com.syvolin.mobileapp.PanelPages.readsFail;
import static com.syvolin.mobileapp.PanelPages.refresh;
import static com.syvolin.mobileapp.PanelPages.shown;
import static com.syvolin.mobileapp.PanelPages.tap;
import static com.syvolin.mobileapp.PanelPages.text;
import static com.syvolin.mobileapp.PanelPages.waitLong;
import static com.syvolin.mobileapp.Phone.connect;
import static com.syvolin.mobileapp.Phone.dialog;
import static com.syvolin.mobileapp.Phone.panelEvent;
import static com.syvolin.mobileapp.Phone.press;
import static com.syvolin.mobileapp.Phone.server;
import static com.syvolin.mobileapp.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Texecom panel screen (D7), from the device list as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class TexecomTest {

    @Test
    public void showsTheAreaAndThePanelsAcAndBatteryReadAtMostOnceAMinute() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_Texecom);
        panel.partition(1).mode = Panel.AWAY;
        panel.partition(1).alarmKind = "Panic";
        panelEvent(panel, "partition=1&alarm=true");
        panelEvent(panel, "acFail=true");
        TexecomPanelActivity screen = connect(panel, TexecomPanelActivity.class);
        View area1 = page(screen, 1);
        waitFor("the status", () -> text(area1, STATUS).equals("Away Armed"));
        // The alarm text joins alarmKind with "Alarm", so "Panic" becomes "Panic Alarm".
        assertEquals("Panic Alarm", text(area1, R.id.partition_status_alarmed_text));

        // The panel's own status is read 2 s after the area's and shows with the next read.
        waitLong("the AC failure", () -> {
            // Refreshing on every poll keeps reads coming until one carries the panel-level
            // status.
            refresh(area1);
            return shown(area1, R.id.partition_status_acFail_text);
        });
        // Only AC failure was raised, so the battery warning must stay hidden.
        assertFalse(shown(area1, R.id.partition_status_battery_text));

        // The time of the last panel status read is kept to show that later refreshes within the
        // minute leave it untouched.
        long read = ControlsSectionFragment.panelStatusLastUpdated.getTime();
        panelEvent(panel, "batteryLow=true");
        refresh(area1);
        // Idling 3 s passes the 2 s delay after the area read. Any panel status read due would
        // have run by the second refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        refresh(area1);
        // The unchanged timestamp and the still hidden battery warning show that the read was
        // skipped, because less than a minute had passed.
        assertEquals(read, ControlsSectionFragment.panelStatusLastUpdated.getTime());
        assertFalse(shown(area1, R.id.partition_status_battery_text));

        // A minute on, the panel's status is read again.
        ControlsSectionFragment.panelStatusLastUpdated = new Date(read - 60_000);
        waitLong("the low battery", () -> {
            refresh(area1);
            return shown(area1, R.id.partition_status_battery_text);
        });
        // Texecom's panel status path sits under devices/texecom/PanelStatus. The %d slot is left
        // for the helper to fill.
        nextPanelReadsItsOwnStatus(Global.DeviceTypeId_Texecom, TexecomPanelActivity.class, "devices/texecom/PanelStatus/%d/1234");
    }

    @Test
    public void armsAwayStayAndDisarms() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_Texecom);
        TexecomPanelActivity screen = connect(panel, TexecomPanelActivity.class);
        View area1 = page(screen, 1);
        waitFor("the status", () -> text(area1, STATUS).equals("Disarmed"));

        // Buttons and states are paired by index, and each tap waits for its own state before the
        // next.
        int[] buttons = {R.id.button_awayArm, R.id.button_stayArm1, R.id.button_disArm};
        String[] states = {"Away Armed", "Stay Armed", "Disarmed"};
        for (int i = 0; i < buttons.length; i++) {
            // A local copy is needed because the lambda can only capture an effectively final
            // variable.
            String state = states[i];
            tap(area1, buttons[i]);
            waitLong(state, () -> text(area1, STATUS).equals(state));
        }
        assertEquals(Panel.DISARMED, panel.partition(1).mode);
    }

    @Test
    public void resetsTheAreaWhenThePanelAsksBeforeArming() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_Texecom);
        panelEvent(panel, "partition=1&resetRequired=true");
        TexecomPanelActivity screen = connect(panel, TexecomPanelActivity.class);
        View area1 = page(screen, 1);
        waitFor("the status", () -> text(area1, STATUS).equals("Disarmed"));

        // Here away arming meets the reset prompt and stay arming is used for the cancel, the
        // reverse of the Risco test.
        tap(area1, R.id.button_awayArm);
        press(dialog("Reset Area"), DialogInterface.BUTTON_POSITIVE);
        // The positive button resets the area and then arms it, so the status ends at Away Armed.
        waitLong("the arm after the reset", () -> text(area1, STATUS).equals("Away Armed"));
        assertFalse(panel.partition(1).resetRequired);

        // Cancel arms without the reset, which the panel refuses.
        tap(area1, R.id.button_disArm);
        waitLong("the disarm", () -> text(area1, STATUS).equals("Disarmed"));
        // The flag is raised again and the area refreshed, so the screen knows about it before the
        // next arm.
        panelEvent(panel, "partition=1&resetRequired=true");
        refresh(area1);
        tap(area1, R.id.button_stayArm1);
        press(dialog("Reset Area"), DialogInterface.BUTTON_NEGATIVE);
        // dialog is called only to require that the error prompt appears.
        dialog("Unknown Error Received");
        assertEquals(Panel.DISARMED, panel.partition(1).mode);
        assertTrue(panel.partition(1).resetRequired);
    }

    @Test
    public void listsZonesAndBypassesThem() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_Texecom);
        panelEvent(panel, "zone=2&active=true&alarmed=true");
        // Zone 4 gets a supervision fault, and zone 2 gets an active alarm above.
        panelEvent(panel, "zone=4&supervisionFault=true");
        TexecomPanelActivity screen = connect(panel, TexecomPanelActivity.class);
        RecyclerView list = page(screen, 0).findViewById(R.id.rhino68_fragment_zones_recyclerView_zones);
        // The list gets a new adapter when the device list is updated, so it is read each time.
        Supplier<TexecomPanelZoneAdapter> zones = () -> (TexecomPanelZoneAdapter) list.getAdapter();
        // Zone 4 is item 3 because the adapter is zero-based. Its fault flag being set shows that
        // both events have been read.
        waitFor("the zones", () -> zones.get().getItem(3).ZoneSupervisionFault);
        // The list holds 32 zones here, where the ProSYS test expects 16.
        assertEquals(32, zones.get().getItemCount());
        assertTrue(zones.get().getItem(1).IsActive && zones.get().getItem(1).ZoneAlarmed);

        // bypassAndBack takes the 1-based zone 4, while its check reads item 3.
        bypassAndBack(list, panel, 4, () -> zones.get().getItem(3).Bypassed);
    }

    @Test
    public void showsRefusedCommandsAndFailedReads() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_Texecom);
        TexecomPanelActivity screen = connect(panel, TexecomPanelActivity.class);
        View area1 = codeChanged(screen, panel);
        // Runs between codeChanged and readsFail, so a refused arm is shown on the same area
        // before failed reads are tested.
        armIsRefused(area1, panel);
        readsFail(screen, area1);
    }
}
