/*
 * Drives the DSC Neo and PowerSeries panel screens against the test server's Panel. Each test adds
 * a panel, may push panel events, connects a screen, then acts on its zone list or area page and
 * waits until the Panel and the screen agree. Request checks go through server().received with the
 * exact path the app sent. Both refused-code tests share one helper, so both screen types go
 * through the same sequence: refused arm, failed reads, then a failed bypass.
 */
package com.syvolin.mobileapp;

import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.activities.deviceactivities.dsc.DscPanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.dscPower.DscPowerPanelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Panel;

import static com.syvolin.mobileapp.PanelCommonTest.icon;
import static com.syvolin.mobileapp.PanelCommonTest.refreshHidesItsMenuItemUntilAnswered;
import static com.syvolin.mobileapp.PanelCommonTest.rename;
import static com.syvolin.mobileapp.PanelPages.armIsRefused;
import static com.syvolin.mobileapp.PanelPages.codeChanged;
import static com.syvolin.mobileapp.PanelPages.page;
import static com.syvolin.mobileapp.PanelPages.readsFail;
import static com.syvolin.mobileapp.PanelPages.text;
import static com.syvolin.mobileapp.PanelPages.waitLong;
import static com.syvolin.mobileapp.Phone.connect;
import static com.syvolin.mobileapp.Phone.dialog;
import static com.syvolin.mobileapp.Phone.longPress;
import static com.syvolin.mobileapp.Phone.panelEvent;
import static com.syvolin.mobileapp.Phone.press;
import static com.syvolin.mobileapp.Phone.server;
import static com.syvolin.mobileapp.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** DSC Neo (D2) and DSC PowerSeries (D3): their zones, bypass, arming and status calls. */
@RunWith(RobolectricTestRunner.class)
public class DscTest {

    @Test
    public void neoBypassesAZoneInTheAreaItBelongsToAlsoAfterARename() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_DSC_NEO);
        // Zone 6 is put in area 2, so the bypass request must carry area 2. Rows are zero-based,
        // so row 5 below is zone 6.
        panel.zone(6).partition = 2;
        DscPanelActivity screen = connect(panel, DscPanelActivity.class);
        RecyclerView zones = zones(screen);
        waitFor("the zone status", () -> icon(zones, 5, R.id.rhinoZoneDisplayItem_button_active) == R.drawable.zone_ready_green);
        // The bypass starts only after the app has asked for area 2's zone status, and the same
        // area number must then appear in the bypass path.
        waitFor("the area map", () -> server().received("GET /api/alarmsystem/zonepartitionstatus/201/" + panel.id + "/1234/2"));
        bypass(zones, 5, "Bypass Zone");
        waitFor("the bypass", () -> panel.zone(6).bypassed);
        // The Neo path reads as zone 6, true for bypass, area 2, then the code segment.
        assertTrue(server().received("GET /api/devices/dsc/bypasszone/" + panel.id + "/6/true/2/1234"));

        // Long-pressing row 1 opens the same bypass dialog, and its neutral button leads to the
        // rename prompt instead of a bypass.
        longPress(zones, 1);
        press(dialog("Bypass Zone"), DialogInterface.BUTTON_NEUTRAL);
        rename("Rename Zone", "Kitchen door");
        // Both conditions are polled together, so this passes only once the list shows the new
        // name and zone 6 still shows its blue bypassed icon after the redraw.
        waitFor("the zone states after the rename", () -> "Kitchen door".equals(text(zones.findViewHolderForAdapterPosition(1).itemView, R.id.rhinoZoneDisplayItem_textView_zoneName))
                && icon(zones, 5, R.id.rhinoZoneDisplayItem_radioButton_bypassed) == R.drawable.zone_bypassed_blue);
        // For a zone already bypassed the dialog is titled "Un-bypass Zone", so the title also
        // checks the state the screen holds.
        bypass(zones, 5, "Un-bypass Zone");
        waitFor("the un-bypass", () -> !panel.zone(6).bypassed);
    }

    @Test
    public void neoRefusesCommandsAndStatusOnceThePanelCodeChanged() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_DSC_NEO);
        DscPanelActivity screen = connect(panel, DscPanelActivity.class);
        refusedWithAChangedCode(screen, panel);
    }

    @Test
    public void powerSeriesCardArmsAndRefreshes() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_DSC_POW);
        // Sent before connecting, so the first status read already carries the AC failure and low
        // battery flags.
        panelEvent(panel, "acFail=true&batteryLow=true");
        DscPowerPanelActivity screen = connect(panel, DscPowerPanelActivity.class);
        View area = page(screen, 1);
        waitFor("the status", () -> "Disarmed".equals(text(area, R.id.partition_status_areaStatus_text)));
        assertEquals(View.VISIBLE, area.findViewById(R.id.partition_status_acFail_text).getVisibility());
        assertEquals(View.VISIBLE, area.findViewById(R.id.partition_status_battery_text).getVisibility());

        // While this thread holds the panel's lock, any code synchronized on the same Panel waits,
        // so the "Arming Area 1" dialog is found before such code can run.
        synchronized (panel) {
            area.findViewById(R.id.button_awayArm).performClick();
            dialog("Arming Area 1");
        }
        waitLong("away armed", () -> "Away Armed".equals(text(area, R.id.partition_status_areaStatus_text)));
        // Right after arming away, the error line shows the exit delay. The next wait expects that
        // line to be hidden, not merely emptied.
        assertEquals("Exit Delay Active", text(area, R.id.partition_status_error));
        waitLong("the end of the exit delay", () -> area.findViewById(R.id.partition_status_error).getVisibility() == View.GONE);
        area.findViewById(R.id.button_stayArm1).performClick();
        waitLong("stay armed", () -> "Stay Armed".equals(text(area, R.id.partition_status_areaStatus_text)));
        area.findViewById(R.id.button_disArm).performClick();
        waitFor("disarmed", () -> "Disarmed".equals(text(area, R.id.partition_status_areaStatus_text)));

        // The alarm reaches the screen through the refresh that follows, which also checks that
        // the refresh menu item stays hidden until the answer arrives.
        panelEvent(panel, "partition=1&alarm=true");
        refreshHidesItsMenuItemUntilAnswered(screen, panel);
        assertEquals("Alarmed", text(area, R.id.partition_status_alarmed_text));
    }

    @Test
    public void powerSeriesZonesAndBypass() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_DSC_POW);
        panelEvent(panel, "zone=2&alarmed=true");
        panelEvent(panel, "zone=3&active=true");
        DscPowerPanelActivity screen = connect(panel, DscPowerPanelActivity.class);
        RecyclerView zones = zones(screen);
        waitFor("the zone status", () -> icon(zones, 2, R.id.rhinoZoneDisplayItem_button_active) == R.drawable.zone_ready_red);
        // Row 1 is zone 2, which was set alarmed. Row 2 is zone 3, which was set active and so
        // shows the red ready icon.
        assertEquals(R.drawable.zone_alarmed_red, icon(zones, 1, R.id.rhinoZoneDisplayItem_radioButton_zoneAlarmed));

        bypass(zones, 2, "Bypass Zone");
        waitFor("the bypass", () -> icon(zones, 2, R.id.rhinoZoneDisplayItem_radioButton_bypassed) == R.drawable.zone_bypassed_blue);
        // The PowerSeries path has no area segment: row 2 maps to zone 3, then true, then the code
        // segment.
        assertTrue(server().received("GET /api/devices/dscpow/bypasszone/" + panel.id + "/3/true/1234"));
        bypass(zones, 2, "Un-bypass Zone");
        waitFor("the un-bypass", () -> icon(zones, 2, R.id.rhinoZoneDisplayItem_radioButton_bypassed) == R.drawable.zone_bypassed_grey);
    }

    @Test
    public void powerSeriesRefusesCommandsAndStatusOnceThePanelCodeChanged() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_DSC_POW);
        DscPowerPanelActivity screen = connect(panel, DscPowerPanelActivity.class);
        refusedWithAChangedCode(screen, panel);
    }

    private static RecyclerView zones(FragmentActivity screen) {
        // Page 0 holds the zone list, and the area pages used above start at page 1.
        return page(screen, 0).findViewById(R.id.rhino68_fragment_zones_recyclerView_zones);
    }

    private static void bypass(RecyclerView zones, int row, String title) {
        // Takes a zero-based row. The title must match the dialog actually shown, and it differs
        // between bypass and un-bypass.
        longPress(zones, row);
        press(dialog(title), DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The installer changed the panel code after the user connected: commands show the service's
     * refusal, status and zone reads show they failed, and a bypass says so.
     */
    private static void refusedWithAChangedCode(FragmentActivity screen, Panel panel) {
        View area = codeChanged(screen, panel);
        armIsRefused(area, panel);
        readsFail(screen, area);
        // Row 0 is the first zone. The refused bypass is checked against the text of the latest
        // toast only.
        bypass(zones(screen), 0, "Bypass Zone");
        waitFor("the refused bypass", () -> "Zone Bypass Failed".equals(ShadowToast.getTextOfLatestToast()));
    }
}
