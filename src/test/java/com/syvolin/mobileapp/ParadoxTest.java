/*
 * Drives the Paradox panel screen through Robolectric as a user would. Every test adds a panel of
 * this type to the shared server and connects to it as a new user. Some tests first set partition
 * modes or send panel events, so the screen's first reads already see them. Page 0 is the zone
 * list, page 1 is area 1 and page 2 is area 2, all found through PanelPages. Results are checked
 * on the screen's text and in the server's panel model, so a test fails if either side disagrees.
 */
package com.syvolin.mobileapp;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.activities.deviceactivities.paradox.ParadoxPanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.paradox.ParadoxPanelZoneAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Supplier;

import standin.Panel;

import static com.syvolin.mobileapp.PanelPages.STATUS;
import static com.syvolin.mobileapp.PanelPages.armIsRefused;
import static com.syvolin.mobileapp.PanelPages.bypassAndBack;
import static com.syvolin.mobileapp.PanelPages.codeChanged;
import static com.syvolin.mobileapp.PanelPages.page;
import static com.syvolin.mobileapp.PanelPages.readsFail;
import static com.syvolin.mobileapp.PanelPages.shown;
import static com.syvolin.mobileapp.PanelPages.tap;
import static com.syvolin.mobileapp.PanelPages.text;
import static com.syvolin.mobileapp.PanelPages.waitLong;
import static com.syvolin.mobileapp.Phone.connect;
import static com.syvolin.mobileapp.Phone.panelEvent;
import static com.syvolin.mobileapp.Phone.server;
import static com.syvolin.mobileapp.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Paradox MG5050 panel screen (D6), from the device list as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class ParadoxTest {

    @Test
    public void showsBothAreasFromOneStatusCall() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_ParadoxMG50505);
        panel.partition(1).mode = Panel.SLEEP;
        panel.partition(2).mode = Panel.STAY;
        // Only partition 1 gets the alarm and the entry delay, so area 2 can be checked to stay
        // free of them.
        panelEvent(panel, "partition=1&alarm=true&entryDelay=true");
        // This event names no partition, so the AC and battery faults belong to the whole panel
        // and show on both area pages.
        panelEvent(panel, "acFail=true&batteryLow=true");
        ParadoxPanelActivity screen = connect(panel, ParadoxPanelActivity.class);

        View area1 = page(screen, 1);
        // Once "Sleep Armed" shows, the read has arrived, and the alarm, entry-delay and fault
        // lines below are checked with no further wait.
        waitFor("area 1's status", () -> text(area1, STATUS).equals("Sleep Armed"));
        assertEquals("Alarmed", text(area1, R.id.partition_status_alarmed_text));
        assertEquals("Entry Delay Active", text(area1, R.id.partition_status_error));
        assertTrue(shown(area1, R.id.partition_status_acFail_text) && shown(area1, R.id.partition_status_battery_text));

        View area2 = page(screen, 2);
        waitFor("area 2's status", () -> text(area2, STATUS).equals("Stay Armed"));
        // Area 2 was only set to STAY, so the alarm and error lines stay hidden there, while the
        // panel-wide AC failure shows.
        assertFalse(shown(area2, R.id.partition_status_alarmed_text) || shown(area2, R.id.partition_status_error));
        assertTrue(shown(area2, R.id.partition_status_acFail_text));
    }

    @Test
    public void armsAwayStaySleepAndDisarms() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_ParadoxMG50505);
        ParadoxPanelActivity screen = connect(panel, ParadoxPanelActivity.class);
        View area1 = page(screen, 1);
        waitFor("the status", () -> text(area1, STATUS).equals("Disarmed"));

        tap(area1, R.id.button_awayArm);
        // waitLong runs the phone's clock on, because the exit delay only shows on the read that
        // follows the arm.
        waitLong("the exit delay", () -> text(area1, R.id.partition_status_error).equals("Exit Delay Active"));
        assertEquals("Full Armed", text(area1, STATUS));
        // The next taps start only after the exit delay has gone, so each one starts from a plain
        // armed state.
        waitLong("the end of the exit delay", () -> !shown(area1, R.id.partition_status_error));

        // buttons and states pair by index; for example, i = 1 taps button_sleepArm and waits for
        // "Sleep Armed". The state is copied to a local so the lambda can capture it.
        int[] buttons = {R.id.button_stayArm1, R.id.button_sleepArm, R.id.button_disArm};
        String[] states = {"Stay Armed", "Sleep Armed", "Disarmed"};
        for (int i = 0; i < buttons.length; i++) {
            String state = states[i];
            tap(area1, buttons[i]);
            waitLong(state, () -> text(area1, STATUS).equals(state));
        }
        // Partition 2 is never tapped, so it must still be DISARMED after every step on area 1.
        assertEquals(Panel.DISARMED, panel.partition(1).mode);
        assertEquals(Panel.DISARMED, panel.partition(2).mode);
    }

    @Test
    public void listsZonesAndBypassesThem() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_ParadoxMG50505);
        panelEvent(panel, "zone=3&active=true");
        panelEvent(panel, "zone=5&alarmed=true&lowBattery=true");
        ParadoxPanelActivity screen = connect(panel, ParadoxPanelActivity.class);
        RecyclerView list = page(screen, 0).findViewById(R.id.rhino68_fragment_zones_recyclerView_zones);
        // The list gets a new adapter when the device list is updated, so it is read each time.
        Supplier<ParadoxPanelZoneAdapter> zones = () -> (ParadoxPanelZoneAdapter) list.getAdapter();
        // Zone 5 is row 4 because rows start at 0. Its alarm flag coming true shows that the
        // events sent before connecting have reached the list.
        waitFor("the zones", () -> zones.get().getItem(4).ZoneAlarmed);
        assertEquals(32, zones.get().getItemCount());
        assertTrue(zones.get().getItem(2).IsActive && zones.get().getItem(4).ZoneBatteryLow);

        // The supplier reads row 4 afresh on each call, because the adapter can be replaced.
        bypassAndBack(list, panel, 5, () -> zones.get().getItem(4).Bypassed);
    }

    @Test
    public void showsRefusedCommandsAndFailedReads() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_ParadoxMG50505);
        ParadoxPanelActivity screen = connect(panel, ParadoxPanelActivity.class);
        // codeChanged waits for "Disarmed" before changing the code, so connecting used the old
        // code and only later commands meet the new one.
        View area1 = codeChanged(screen, panel);
        armIsRefused(area1, panel);
        readsFail(screen, area1);
    }
}
