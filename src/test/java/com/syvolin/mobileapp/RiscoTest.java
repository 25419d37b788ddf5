/*
 * Each test drives the Risco panel screen the way a user reaches it. It adds a panel to the server
 * with server().devices and seeds its state, either directly on a partition or through panelEvent.
 * It then opens RiscoLightPanelActivity with connect and polls the views of one page with waitFor
 * or waitLong until the screen matches. Page 0 holds the zone list and pages 1 and 2 hold areas.
 * Most tests check the screen and then the panel's own partition fields, so an action is shown to
 * have reached both sides.
 */
package com.syvolin.mobileapp;

import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.activities.deviceactivities.risco.RiscoLightPanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.risco.RiscoLightPanelZoneAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Supplier;

import standin.Panel;

import static com.syvolin.mobileapp.PanelPages.STATUS;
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

/** The Risco LightSYS and ProSYS panel screen (D8), from the device list as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class RiscoTest {

    @Test
    public void connectsWithoutACodeAndShowsTheAreaAndThePanelsAcAndBattery() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_RISCO_LIGHT_SYS);
        // Mode and alarm kind are written straight onto the partition before connect, so the
        // screen's first read should already report them.
        panel.partition(1).mode = Panel.STAY;
        panel.partition(1).alarmKind = "Fire";
        // The alarm flag arrives as an event. The screen joins alarmKind with "Alarm", so "Fire"
        // gives the "Fire Alarm" asserted below.
        panelEvent(panel, "partition=1&alarm=true");
        panelEvent(panel, "acFail=true&batteryLow=true");
        RiscoLightPanelActivity screen = connect(panel, RiscoLightPanelActivity.class);
        View area1 = page(screen, 1);
        waitFor("the status", () -> text(area1, STATUS).equals("Stay Armed"));
        assertEquals("Fire Alarm", text(area1, R.id.partition_status_alarmed_text));

        // The panel's own status is read 2 s after the area's and shows with the next read.
        waitLong("the AC failure", () -> {
            // Refreshing inside each poll forces fresh reads until one of them carries the
            // panel-level status.
            refresh(area1);
            return shown(area1, R.id.partition_status_acFail_text);
        });
        // Battery is checked once, without waiting, because it came in the same event as the AC
        // failure and so shows with the same read.
        assertTrue(shown(area1, R.id.partition_status_battery_text));
        // Risco's panel status path is built from its device type id under
        // AlarmSystem/PanelStatus. The %d slot is left for the helper to fill.
        nextPanelReadsItsOwnStatus(Global.DeviceTypeId_RISCO_LIGHT_SYS, RiscoLightPanelActivity.class,
                "AlarmSystem/PanelStatus/" + Global.DeviceTypeId_RISCO_LIGHT_SYS + "/%d/1234");
    }

    @Test
    public void armsAwayStayAndDisarms() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_RISCO_LIGHT_SYS);
        RiscoLightPanelActivity screen = connect(panel, RiscoLightPanelActivity.class);
        // Page 2 is used so that commands are checked on a second area, not only on area 1.
        View area2 = page(screen, 2);
        waitFor("the status", () -> text(area2, STATUS).equals("Disarmed"));

        // Buttons and states are paired by index, and each tap waits for its own state before the
        // next tap. The order is therefore away, then stay, then disarm.
        int[] buttons = {R.id.button_awayArm, R.id.button_stayArm1, R.id.button_disArm};
        String[] states = {"Away Armed", "Stay Armed", "Disarmed"};
        for (int i = 0; i < buttons.length; i++) {
            // The state is copied into a local because the lambda can only capture an effectively
            // final variable, and i changes each turn.
            String state = states[i];
            tap(area2, buttons[i]);
            waitLong(state, () -> text(area2, STATUS).equals(state));
        }
        // The model's mode confirms that the last command reached the panel, not just the screen.
        assertEquals(Panel.DISARMED, panel.partition(2).mode);
    }

    @Test
    public void resetsTheAreaWhenThePanelAsksBeforeArming() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_RISCO_LIGHT_SYS);
        // The reset flag is raised before connect, so the first arm attempt meets it.
        panelEvent(panel, "partition=1&resetRequired=true");
        RiscoLightPanelActivity screen = connect(panel, RiscoLightPanelActivity.class);
        View area1 = page(screen, 1);
        waitFor("the status", () -> text(area1, STATUS).equals("Disarmed"));

        tap(area1, R.id.button_stayArm1);
        // The positive button resets the area and then arms it.
        press(dialog("Reset Area"), DialogInterface.BUTTON_POSITIVE);
        waitLong("the arm after the reset", () -> text(area1, STATUS).equals("Stay Armed"));
        // The flag cleared on the model shows that the reset itself was sent.
        assertFalse(panel.partition(1).resetRequired);

        // Cancel arms without the reset, which the panel refuses.
        tap(area1, R.id.button_disArm);
        waitLong("the disarm", () -> text(area1, STATUS).equals("Disarmed"));
        // The flag is raised again and the area refreshed, so the screen knows about it before the
        // next arm.
        panelEvent(panel, "partition=1&resetRequired=true");
        refresh(area1);
        tap(area1, R.id.button_awayArm);
        press(dialog("Reset Area"), DialogInterface.BUTTON_NEGATIVE);
        // dialog is called only to require that the error prompt appears; its result is unused.
        dialog("Unknown Error Received");
        assertEquals(Panel.DISARMED, panel.partition(1).mode);
        assertTrue(panel.partition(1).resetRequired);
    }

    @Test
    public void listsTheProSysSixteenZonesAndBypassesThem() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_RISCO_LIGHT_PRO);
        // Zone 16 is the highest zone on this model, so the event marks the last row.
        panelEvent(panel, "zone=16&active=true&alarmed=true");
        RiscoLightPanelActivity screen = connect(panel, RiscoLightPanelActivity.class);
        RecyclerView list = page(screen, 0).findViewById(R.id.rhino68_fragment_zones_recyclerView_zones);
        // The list gets a new adapter when the device list is updated, so it is read each time.
        Supplier<RiscoLightPanelZoneAdapter> zones = () -> (RiscoLightPanelZoneAdapter) list.getAdapter();
        // Zone 16 sits at index 15 because the adapter is zero-based.
        waitFor("the zones", () -> zones.get().getItem(15).ZoneAlarmed);
        assertEquals(16, zones.get().getItemCount());
        assertTrue(zones.get().getItem(15).IsActive);

        // Scrolling brings the last row into view before bypassAndBack works on it.
        list.scrollToPosition(15);
        // bypassAndBack takes the 1-based zone number 16, while its check reads the zero-based
        // item 15.
        bypassAndBack(list, panel, 16, () -> zones.get().getItem(15).Bypassed);
    }

    @Test
    public void showsFailedReads() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_RISCO_LIGHT_SYS);
        RiscoLightPanelActivity screen = connect(panel, RiscoLightPanelActivity.class);
        // codeChanged returns the area view that readsFail then uses. Unlike the Texecom test, no
        // refused-arm step follows.
        View area1 = codeChanged(screen, panel);
        readsFail(screen, area1);
    }
}
