/*
 * Covers the IDS panel screens: 805, 805 with FKB, and the X-series with and without FKB at 16 and
 * 64 zones. Each test adds a Panel, pushes events, connects, then taps arm buttons on an area
 * page. It waits first for the Panel's partition mode, then for the screen's status and error
 * lines to follow. Zone checks use 1-based zone numbers through the local icon and bypass helpers,
 * which turn them into adapter positions. The refused tests share one helper that changes the code
 * at the panel, then expects a refused arm, failed reads and a failed bypass that leaves zone 1
 * untouched.
 */
package com.syvolin.mobileapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syvolin.mobileapp.activities.deviceactivities.ids.Ids805.IdsPanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.ids.Ids805fkb.IdsFkbPanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.ids.xseries.IdsXseriesPanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.ids.xseriesfkb.IdsXFkbPanelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Panel;

import static com.syvolin.mobileapp.PanelPages.armIsRefused;
import static com.syvolin.mobileapp.PanelPages.codeChanged;
import static com.syvolin.mobileapp.PanelPages.page;
import static com.syvolin.mobileapp.PanelPages.readsFail;
import static com.syvolin.mobileapp.PanelPages.refresh;
import static com.syvolin.mobileapp.PanelPages.shown;
import static com.syvolin.mobileapp.PanelPages.tap;
import static com.syvolin.mobileapp.PanelPages.waitLong;
import static com.syvolin.mobileapp.Phone.connect;
import static com.syvolin.mobileapp.Phone.dialog;
import static com.syvolin.mobileapp.Phone.longPress;
import static com.syvolin.mobileapp.Phone.message;
import static com.syvolin.mobileapp.Phone.panelEvent;
import static com.syvolin.mobileapp.Phone.press;
import static com.syvolin.mobileapp.Phone.server;
import static com.syvolin.mobileapp.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The IDS panel jobs (D9-D12), each from the launcher as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class IdsTest {

    /**
     * These column view ids are passed to icon to pick which image of a zone row is read.
     */
    private static final int ACTIVE = R.id.rhinoZoneDisplayItem_button_active;
    private static final int BYPASSED = R.id.rhinoZoneDisplayItem_radioButton_bypassed;
    private static final int ALARMED = R.id.rhinoZoneDisplayItem_radioButton_zoneAlarmed;

    @Test
    public void ids805ShowsItsAreaArmsAwayDisarmsAndBypassesItsEightZones() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_IDS);
        panelEvent(panel, "zone=3&active=true");
        IdsPanelActivity screen = connect(panel, IdsPanelActivity.class);
        View area = page(screen, 1);
        // error returns "" whenever the error line is hidden, so this waits for a hidden error
        // view.
        waitFor("the area's status", () -> status(area).equals("Disarmed") && error(area).isEmpty());

        tap(area, R.id.button_awayArm);
        // The Panel's mode is checked before the screen, so a failure here separates a command
        // that never reached the panel from a screen that did not redraw.
        waitFor("away at the panel", () -> panel.partition(1).mode.equals(Panel.AWAY));
        waitLong("away shown", () -> status(area).equals("Away Armed"));

        // The panel tells of an alarm and its tamper, then of a keypad fault; someone arms Stay at
        // the keypad.
        panelEvent(panel, "partition=1&alarm=true&tamper=true");
        // The refresh makes the screen read the new alarm and tamper state from the panel.
        refresh(area);
        // On the 805 screen the tamper shows as "Panel Tamper", while the FKB screen below shows
        // "Tamper".
        waitFor("the alarm and tamper", () -> shown(area, R.id.partition_status_alarmed_text) && error(area).equals("Panel Tamper"));
        panelEvent(panel, "keypadFail=true");
        // Set directly on the Panel with no command from the app, so the screen learns of it from
        // the refresh that follows.
        panel.partition(1).mode = Panel.STAY;
        refresh(area);
        waitFor("stay and the keypad fault", () -> status(area).equals("Stay Armed") && error(area).equals("Keypad Fail"));

        // Tamper and keypad fault are cleared first, so the final check can expect no error at all
        // after disarming.
        panelEvent(panel, "partition=1&tamper=false");
        panelEvent(panel, "keypadFail=false");
        tap(area, R.id.button_disArm);
        waitFor("disarmed at the panel", () -> panel.partition(1).mode.equals(Panel.DISARMED));
        waitFor("disarmed, no alarm, no error", () -> status(area).equals("Disarmed")
                && !shown(area, R.id.partition_status_alarmed_text) && error(area).isEmpty());

        RecyclerView zones = zones(screen);
        // The 805 lists eight zones. Zone 3 sits at position 2 and shows red because it was made
        // active.
        waitFor("eight zones, zone 3 not ready", () -> zones.getAdapter().getItemCount() == 8
                && icon(zones, 3, ACTIVE) == R.drawable.zone_ready_red);
        // bypass takes the zone number, not the row.
        bypass(zones, 3);
        waitFor("zone 3 bypassed at the panel", () -> panel.zone(3).bypassed);
        waitFor("zone 3 bypassed", () -> icon(zones, 3, BYPASSED) == R.drawable.zone_bypassed_blue);
    }

    @Test
    public void ids805FkbArmsStayThroughTheExitDelayThenAwayAndBypasses() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_IDS_FKB);
        panelEvent(panel, "zone=2&alarmed=true");
        panelEvent(panel, "zone=5&active=true");
        IdsFkbPanelActivity screen = connect(panel, IdsFkbPanelActivity.class);
        View area = page(screen, 1);
        waitFor("the area's status", () -> status(area).equals("Disarmed"));

        tap(area, R.id.button_stayArm1);
        waitFor("stay at the panel", () -> panel.partition(1).mode.equals(Panel.STAY));
        // The FKB screen shows "Exit Delay" after arming stay, and the error line is expected to
        // clear once the delay ends, with no refresh.
        waitLong("stay in its exit delay", () -> status(area).equals("Stay Armed") && error(area).equals("Exit Delay"));
        waitLong("the exit delay's end", () -> error(area).isEmpty());

        tap(area, R.id.button_awayArm);
        waitFor("away at the panel", () -> panel.partition(1).mode.equals(Panel.AWAY));
        panelEvent(panel, "partition=1&alarm=true&tamper=true");
        // With no refresh here, the alarm and tamper events must reach the screen through its own
        // status reads, hence the long wait.
        waitLong("away, alarmed, tampered", () -> status(area).equals("Away Armed")
                && shown(area, R.id.partition_status_alarmed_text) && error(area).equals("Tamper"));

        panelEvent(panel, "partition=1&tamper=false");
        tap(area, R.id.button_disArm);
        waitFor("disarmed at the panel", () -> panel.partition(1).mode.equals(Panel.DISARMED));
        waitFor("disarmed", () -> status(area).equals("Disarmed")
                && !shown(area, R.id.partition_status_alarmed_text) && error(area).isEmpty());

        RecyclerView zones = zones(screen);
        waitFor("eight zones, 2 alarmed, 5 not ready", () -> zones.getAdapter().getItemCount() == 8
                && icon(zones, 2, ALARMED) == R.drawable.zone_alarmed_red && icon(zones, 5, ACTIVE) == R.drawable.zone_ready_red);
        bypass(zones, 5);
        waitFor("zone 5 bypassed at the panel", () -> panel.zone(5).bypassed);
        waitFor("zone 5 bypassed", () -> icon(zones, 5, BYPASSED) == R.drawable.zone_bypassed_blue);
    }

    @Test
    public void idsX64ShowsAcAndBatteryArmsEachAreaAndBypassesZone64() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_IDS_X64);
        panelEvent(panel, "acFail=true&batteryLow=true");
        panelEvent(panel, "zone=64&active=true");
        IdsXseriesPanelActivity screen = connect(panel, IdsXseriesPanelActivity.class);
        View area1 = page(screen, 1);
        waitFor("AC off and battery low", () -> status(area1).equals("Disarmed")
                && shown(area1, R.id.partition_status_acFail_text) && shown(area1, R.id.partition_status_battery_text));

        tap(area1, R.id.button_stayArm1);
        waitFor("stay at the panel", () -> panel.partition(1).mode.equals(Panel.STAY));
        waitLong("area 1 stay", () -> status(area1).equals("Stay Armed"));

        View area2 = page(screen, 2);
        // Each area has its own page, and page 2 is area 2.
        waitFor("area 2's status", () -> status(area2).equals("Disarmed"));
        tap(area2, R.id.button_awayArm);
        waitFor("area 2 away at the panel", () -> panel.partition(2).mode.equals(Panel.AWAY));
        // Arming area 2 must leave area 1 in Stay.
        assertEquals(Panel.STAY, panel.partition(1).mode);
        waitLong("area 2 away", () -> status(area2).equals("Away Armed"));

        tap(area2, R.id.button_disArm);
        waitFor("area 2 disarmed at the panel", () -> panel.partition(2).mode.equals(Panel.DISARMED));
        waitFor("area 2 disarmed", () -> status(area2).equals("Disarmed"));

        RecyclerView zones = zones(screen);
        waitFor("64 zones, zone 64 not ready", () -> zones.getAdapter().getItemCount() == 64
                && icon(zones, 64, ACTIVE) == R.drawable.zone_ready_red);
        bypass(zones, 64);
        waitFor("zone 64 bypassed at the panel", () -> panel.zone(64).bypassed);
        waitFor("zone 64 bypassed", () -> icon(zones, 64, BYPASSED) == R.drawable.zone_bypassed_blue);
    }

    @Test
    public void idsX16FkbShowsAcArmsAwayThroughTheExitDelayAndBypassesZone16() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_IDS_FKB_X16);
        panelEvent(panel, "acFail=true");
        // One event sets both flags on zone 16, so its row shows alarmed and not ready at the same
        // time.
        panelEvent(panel, "zone=16&active=true&alarmed=true");
        IdsXFkbPanelActivity screen = connect(panel, IdsXFkbPanelActivity.class);
        View area = page(screen, 1);
        waitFor("AC off", () -> status(area).equals("Disarmed") && shown(area, R.id.partition_status_acFail_text));

        tap(area, R.id.button_awayArm);
        waitFor("away at the panel", () -> panel.partition(1).mode.equals(Panel.AWAY));
        // The X16 FKB screen also shows "Exit Delay", here after arming away.
        waitLong("away in its exit delay", () -> status(area).equals("Away Armed") && error(area).equals("Exit Delay"));
        waitLong("the exit delay's end", () -> error(area).isEmpty());

        tap(area, R.id.button_stayArm1);
        waitFor("stay at the panel", () -> panel.partition(1).mode.equals(Panel.STAY));
        waitLong("stay", () -> status(area).equals("Stay Armed"));
        tap(area, R.id.button_disArm);
        waitFor("disarmed at the panel", () -> panel.partition(1).mode.equals(Panel.DISARMED));
        waitFor("disarmed", () -> status(area).equals("Disarmed"));

        RecyclerView zones = zones(screen);
        waitFor("16 zones, zone 16 alarmed", () -> zones.getAdapter().getItemCount() == 16
                && icon(zones, 16, ALARMED) == R.drawable.zone_alarmed_red && icon(zones, 16, ACTIVE) == R.drawable.zone_ready_red);
        bypass(zones, 16);
        waitFor("zone 16 bypassed at the panel", () -> panel.zone(16).bypassed);
        waitFor("zone 16 bypassed", () -> icon(zones, 16, BYPASSED) == R.drawable.zone_bypassed_blue);
    }

    /**
     * Each screen's own handling of a code changed at the panel after connecting: a command
     * refused (41), a status read, a zone read and a bypass failing.
     */
    @Test
    public void ids805ShowsARefusedCommandAndFailedReads() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_IDS);
        refused(panel, connect(panel, IdsPanelActivity.class));
    }

    @Test
    public void ids805FkbShowsARefusedCommandAndFailedReads() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_IDS_FKB);
        refused(panel, connect(panel, IdsFkbPanelActivity.class));
    }

    @Test
    public void idsX16ListsSixteenZonesAndShowsARefusedCommandAndFailedReads() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_IDS_X16);
        // Area 2 starts in Stay, so page 2 shows a state other than Disarmed before the code
        // change.
        panel.partition(2).mode = Panel.STAY;
        panelEvent(panel, "zone=16&active=true");
        IdsXseriesPanelActivity screen = connect(panel, IdsXseriesPanelActivity.class);
        // The same list the zones helper returns, checked once before the refused sequence runs.
        RecyclerView zones = page(screen, 0).findViewById(R.id.rhino68_fragment_zones_recyclerView_zones);
        waitFor("16 zones, zone 16 not ready", () -> zones.getAdapter().getItemCount() == 16
                && icon(zones, 16, ACTIVE) == R.drawable.zone_ready_red);
        View area2 = page(screen, 2);
        waitFor("area 2 stay", () -> status(area2).equals("Stay Armed"));
        refused(panel, screen);
    }

    @Test
    public void idsX64FkbListsSixtyFourZonesAndShowsARefusedCommandAndFailedReads() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_IDS_FKB_X64);
        panelEvent(panel, "zone=64&active=true");
        IdsXFkbPanelActivity screen = connect(panel, IdsXFkbPanelActivity.class);
        RecyclerView zones = page(screen, 0).findViewById(R.id.rhino68_fragment_zones_recyclerView_zones);
        waitFor("64 zones, zone 64 not ready", () -> zones.getAdapter().getItemCount() == 64
                && icon(zones, 64, ACTIVE) == R.drawable.zone_ready_red);
        refused(panel, screen);
    }

    private static void refused(Panel panel, FragmentActivity screen) {
        // codeChanged returns the area view that the following PanelPages checks use.
        View area = codeChanged(screen, panel);
        armIsRefused(area, panel);
        readsFail(screen, area);

        bypass(zones(screen), 1);
        // showedToast matches any toast shown so far, not only the latest, so a later toast cannot
        // hide the failure.
        waitFor("the failed bypass", () -> ShadowToast.showedToast("Zone Bypass Failed"));
        // The failed bypass must leave zone 1 unbypassed at the panel.
        assertFalse(panel.zone(1).bypassed);
    }

    /** Swipes to the zones page and returns its list. */
    private static RecyclerView zones(FragmentActivity screen) {
        return page(screen, 0).findViewById(R.id.rhino68_fragment_zones_recyclerView_zones);
    }

    /** Long-presses a zone's row and answers Yes to bypass it, once the zone read before has finished (it drops a bypass). */
    private static void bypass(RecyclerView zones, int zone) {
        // Casts the list's parent to SwipeRefreshLayout, so a parent of any other type makes this
        // throw.
        waitFor("the zone read before", () -> !((SwipeRefreshLayout) zones.getParent()).isRefreshing());
        // Scrolling first gives the row at position zone - 1 a view holder for the long press. For
        // example, zone 16 becomes position 15.
        zones.scrollToPosition(zone - 1);
        longPress(zones, zone - 1);
        Dialog ask = dialog("Bypass Zone");
        // The prompt names the 1-based zone. For example, zone 5 gives "Are you sure you want to
        // Bypass zone 5?".
        assertEquals("Are you sure you want to Bypass zone " + zone + "?", message(ask));
        press(ask, DialogInterface.BUTTON_POSITIVE);
    }

    /** The drawable a zone's row shows in one of its columns, or 0 while the row is not laid out. */
    private static int icon(RecyclerView zones, int zone, int column) {
        // Zone numbers are 1-based, so zone 64 maps to position 63.
        RecyclerView.ViewHolder row = zones.findViewHolderForAdapterPosition(zone - 1);
        if (row == null) {
            // Returning 0 matches no drawable resource, so a polling caller tries again after this
            // scroll has laid out the row.
            zones.scrollToPosition(zone - 1);
            return 0;
        }
        // Compares drawables by the resource id they were created from, read through Robolectric's
        // shadow.
        return shadowOf(((ImageView) row.itemView.findViewById(column)).getDrawable()).getCreatedFromResId();
    }

    private static String status(View area) {
        // Reads the text whether or not the view is visible, unlike error.
        return ((TextView) area.findViewById(R.id.partition_status_areaStatus_text)).getText().toString();
    }

    private static String error(View area) {
        // A hidden error line reads as "", so callers test isEmpty to mean no error.
        return shown(area, R.id.partition_status_error)
                ? ((TextView) area.findViewById(R.id.partition_status_error)).getText().toString() : "";
    }
}
