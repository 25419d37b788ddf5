/*
 * Drives the Rhino 68, 816, 232 and 832 panel screens from connecting as a new user. From there
 * each test arms, bypasses zones, switches and renames outputs, sends a panic and checks refusals,
 * comparing the screen with the server's panel model. The private helpers arm, bypass, outputs and
 * switchOutput each end by waiting for the screen to show a fresh read, so the next step starts
 * from a settled page. The Rhino 68 has its zones on page 0 and its area on page 1. The other
 * types put outputs on page 0, zones on page 1 and area 1 on page 2.
 */
package com.syvolin.mobileapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.syvolin.mobileapp.activities.deviceactivities.rhino.Rhino68PanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.rhino.RhinoPanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.rhino.RhinoPanelZoneAdapter;
import com.syvolin.mobileapp.activities.deviceactivities.rhino.RhinoRemoteOutputAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ng.max.slideview.SlideView;
import standin.Panel;

import static com.syvolin.mobileapp.PanelPages.page;
import static com.syvolin.mobileapp.PanelPages.text;
import static com.syvolin.mobileapp.PanelPages.waitLong;
import static com.syvolin.mobileapp.Phone.dialog;
import static com.syvolin.mobileapp.Phone.longPress;
import static com.syvolin.mobileapp.Phone.message;
import static com.syvolin.mobileapp.Phone.next;
import static com.syvolin.mobileapp.Phone.panelEvent;
import static com.syvolin.mobileapp.Phone.press;
import static com.syvolin.mobileapp.Phone.server;
import static com.syvolin.mobileapp.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Rhino panel screens (D4: Rhino 68; D5: Rhino 816, 232 and 832), from connecting as a user does. */
@RunWith(RobolectricTestRunner.class)
public class RhinoTest {

    @Test
    public void rhino68ShowsItsAreaArmsAndTogglesZoneBypass() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_Rhino68);
        // These events go to the server before connecting, so the first status read already
        // carries the tamper, the failed arm, the panel-wide AC and battery faults, and zone 3 as
        // active.
        panelEvent(panel, "partition=1&tamper=true&failedToArm=true");
        panelEvent(panel, "acFail=true&batteryLow=true");
        panelEvent(panel, "zone=3&active=true");
        Rhino68PanelActivity screen = open(panel, Rhino68PanelActivity.class, 1);
        View area = page(screen, 1);
        // The alarm line shows "Tamper Alarm" once the status has been read; the other lines are
        // checked against that same read.
        waitFor("the area's status", () -> text(area, R.id.partition_status_alarmed_text).equals("Tamper Alarm"));
        assertEquals("Disarmed", text(area, R.id.partition_status_areaStatus_text));
        assertEquals("Failed To Arm", text(area, R.id.partition_status_error));
        assertEquals(View.VISIBLE, area.findViewById(R.id.partition_status_acFail_text).getVisibility());
        assertEquals(View.VISIBLE, area.findViewById(R.id.partition_status_battery_text).getVisibility());

        // Each arm waits with the phone's clock running, so the three modes follow one another
        // only after each status re-read.
        arm(area, R.id.rhino68_fragment_zones_button_stayArm, "Stay Armed");
        arm(area, R.id.rhino68_fragment_zones_button_awayArm, "Fully Armed");
        arm(area, R.id.rhino68_fragment_zones_button_disArm, "Disarmed");
        assertFalse(panel.partition(1).armed());

        RecyclerView zones = bypass(screen, 0, 3, 8);
        // Row 2 is zone 3, whose active event was sent before connecting; its Status is compared
        // as the string "1".
        assertEquals("1", ((RhinoPanelZoneAdapter) zones.getAdapter()).getItem(2).Status);
        // The bypassed zone now offers "Un-bypass Zone" on a long press instead of "Bypass Zone".
        longPress(zones, 2);
        press(dialog("Un-bypass Zone"), DialogInterface.BUTTON_POSITIVE);
        waitFor("zone 3 back in", () -> !((RhinoPanelZoneAdapter) zones.getAdapter()).getItem(2).Bypassed);
        assertFalse(panel.zone(3).bypassed);
    }

    @Test
    public void rhino68RenamesItsAreaFromTheMenu() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_Rhino68);
        Rhino68PanelActivity screen = open(panel, Rhino68PanelActivity.class, 1);
        Toolbar toolbar = screen.findViewById(R.id.app_bar);
        MenuItem[] rename = new MenuItem[1];
        // The loop keeps only a visible item with this exact title and is run again on each turn
        // until one appears in the toolbar menu.
        waitFor("the Rename Area 1 item", () -> {
            for (int i = 0; i < toolbar.getMenu().size(); i++) {
                MenuItem item = toolbar.getMenu().getItem(i);
                if (item.isVisible() && item.getTitle().toString().equals("Rename Area 1")) {
                    rename[0] = item;
                }
            }
            return rename[0] != null;
        });
        // The shadow clicks the item by its id, as a tap on the menu entry would.
        shadowOf(screen).clickMenuItem(rename[0].getItemId());
        Dialog dialog = dialog("Rename Area");
        ((EditText) dialog.findViewById(R.id.textView_renameItem)).setText("Garage");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // After the rename the screen opens a new Rhino68PanelActivity, so the page title is read
        // from that new screen.
        Rhino68PanelActivity renamed = next(screen, Rhino68PanelActivity.class);
        // PartitionNames is keyed by partition number, so area 1's new name is stored at key 1.
        assertEquals("Garage", panel.names.PartitionNames.get(1));
        assertEquals("Garage", ((ViewPager) renamed.findViewById(R.id.pager)).getAdapter().getPageTitle(1));
    }

    @Test
    public void rhino816ArmsEachModeBypassesAndSwitchesAndRenamesItsFiveOutputs() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_Rhino816);
        RhinoPanelActivity screen = open(panel, RhinoPanelActivity.class, 2);
        View area = page(screen, 2);
        // This alarm event is sent after the screen has opened, so it only shows on the status
        // read that follows the first arm.
        panelEvent(panel, "partition=1&alarm=true");
        arm(area, R.id.rhino_panel_button_stayArm1, "Stay Armed 1");
        assertEquals("Intruder Alarm", text(area, R.id.partition_status_alarmed_text));
        arm(area, R.id.rhino_panel_button_stayArm2, "Stay Armed 2");
        arm(area, R.id.rhino_panel_button_stayArm3, "Stay Armed 3");
        arm(area, R.id.rhino816_button_awayArm, "Full Armed");
        arm(area, R.id.rhino816_button_disArm, "Disarmed");
        // After the disarm read, the alarm line is GONE rather than blank.
        assertEquals(View.GONE, area.findViewById(R.id.partition_status_alarmed_text).getVisibility());
        // Part armed at the keypad in none of the three stay modes.
        panel.partition(1).mode = Panel.SLEEP;
        // The mode is set straight on the model and a refresh reads it. SLEEP matches none of the
        // three stay buttons and shows as "Part Armed"; the mode is then set back so later steps
        // start disarmed.
        Phone.swipeRefresh(area.findViewById(R.id.swipe_refresh_layout));
        waitFor("part armed", () -> text(area, R.id.partition_status_areaStatus_text).equals("Part Armed"));
        panel.partition(1).mode = Panel.DISARMED;

        // Zones are on page 1 here, and the Rhino 816 lists 16 of them.
        bypass(screen, 1, 5, 16);
        assertTrue(panel.zone(5).bypassed);

        // outputs waits for 5 rows and for output 1's switch to be enabled.
        RecyclerView outputs = outputs(screen, 5);
        // Outputs are counted from 1 on screen but from 0 in panel.outputs, so output 2 is
        // panel.outputs[1].
        switchOutput(outputs, 2, true);
        assertTrue(panel.outputs[1]);
        switchOutput(outputs, 2, false);
        assertFalse(panel.outputs[1]);
        // Row 1 is output 2, so the new name is stored under key 2 of OutputNames.
        longPress(outputs, 1);
        Dialog dialog = dialog("Rename Output");
        ((EditText) dialog.findViewById(R.id.textView_renameItem)).setText("Gate");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The view holder is fetched again on each check because the row can be rebound after the
        // rename.
        waitFor("the new name", () -> outputs.findViewHolderForAdapterPosition(1) != null
                && text(outputs.findViewHolderForAdapterPosition(1).itemView, R.id.rhinoRemoteOutputDisplayItem_textView_outputName).equals("Gate"));
        assertEquals("Gate", panel.names.OutputNames.get(2));
    }

    @Test
    public void rhino232SendsAPanicArmsBypassesAndSwitchesItsEnabledOutputs() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_Rhino232);
        // Index 1 is output 2, whose switch is checked to be disabled further on.
        panel.outputEnabled[1] = false;
        RhinoPanelActivity screen = open(panel, RhinoPanelActivity.class, 2);
        View area = page(screen, 2);
        arm(area, R.id.rhino_panel_button_stayArm2, "Stay Armed 2");
        arm(area, R.id.rhino232_button_disArm, "Disarmed");

        SlideView panic = area.findViewById(R.id.slideView_panic);
        assertEquals(View.VISIBLE, area.findViewById(R.id.layout_panic).getVisibility());
        // Sliding the handle the full width of the track sends the panic.
        slide(panic);
        waitFor("the panic alarm", () -> text(area, R.id.partition_status_areaStatus_text).equals("Panic Alarm"));
        assertTrue(panel.panicActive);
        assertEquals("Panic alarm active", sliderText(panic));
        // The slider stays disabled while the panic is active and is enabled again once the disarm
        // read arrives.
        assertFalse(panic.isEnabled());
        arm(area, R.id.rhino232_button_disArm, "Disarmed");
        assertTrue(panic.isEnabled());

        bypass(screen, 1, 2, 32);
        assertTrue(panel.zone(2).bypassed);

        RecyclerView outputs = outputs(screen, 32);
        assertFalse(outputSwitch(outputs, 2).isEnabled());
        switchOutput(outputs, 1, true);
        assertTrue(panel.outputs[0]);
    }

    @Test
    public void rhino832ArmsThroughAlarmSystemAndSwitchesItsOutputs() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_Rhino832);
        // Index 2 is output 3, whose switch must be disabled once the outputs are read.
        panel.outputEnabled[2] = false;
        panelEvent(panel, "zone=4&active=true");
        RhinoPanelActivity screen = open(panel, RhinoPanelActivity.class, 2);
        // Five pages: outputs, zones and three areas.
        assertEquals(5, ((ViewPager) screen.findViewById(R.id.pager)).getAdapter().getCount());
        View area = page(screen, 2);
        // The active zone 4 makes area 1 "Not Ready to Arm", yet the stay arm that follows still
        // goes through.
        waitFor("not ready", () -> text(area, R.id.partition_status_error).equals("Not Ready to Arm"));
        arm(area, R.id.rhino_panel_button_stayArm2, "Stay Armed 2");
        assertEquals(Panel.STAY2, panel.partition(1).mode);
        arm(area, R.id.rhino_panel_button_stayArm3, "Stay Armed 3");
        arm(area, R.id.rhino816_button_awayArm, "Full Armed");
        arm(area, R.id.rhino816_button_disArm, "Disarmed");

        bypass(screen, 1, 4, 32);
        assertTrue(panel.zone(4).bypassed);

        RecyclerView outputs = outputs(screen, 32);
        assertFalse(outputSwitch(outputs, 3).isEnabled());
        switchOutput(outputs, 1, true);
        assertTrue(panel.outputs[0]);
        switchOutput(outputs, 1, false);
        assertFalse(panel.outputs[0]);
    }

    @Test
    public void aRefusedCommandAndAFailedStatusReadAreShown() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_Rhino232);
        panel.hasPanic = false;
        // While the returned Runnable has not been run, the output config request gets an error
        // page. It is run in finally, so it also runs if open fails.
        Runnable config = server().failWithErrorPage("GET api/rhino232/remoteoutputconfig/{}/{}");
        RhinoPanelActivity screen;
        try {
            screen = open(panel, RhinoPanelActivity.class, 2);
            SwipeRefreshLayout outputsRefresh = page(screen, 0).findViewById(R.id.swipe_refresh_layout);
            // settle comes first, so the wait below sees the refresh of the failing read rather
            // than one that has not yet started.
            Phone.settle();
            waitFor("the failed output read to end", () -> !outputsRefresh.isRefreshing());
        } finally {
            config.run();
        }
        // This second refresh comes after the error page has ended, so the outputs page can now
        // show all 32 outputs.
        Phone.swipeRefresh(page(screen, 0).findViewById(R.id.swipe_refresh_layout));
        outputs(screen, 32);
        View area = page(screen, 2);
        waitFor("the area's status", () -> text(area, R.id.partition_status_areaStatus_text).equals("Disarmed"));
        // With hasPanic false, the panic layout is GONE.
        assertEquals(View.GONE, area.findViewById(R.id.layout_panic).getVisibility());

        // The code is changed after connecting, so the away arm is sent with the old code and
        // refused with Error Code 41, and the partition stays unarmed.
        panel.panelCode = "4321";
        Phone.click(area.findViewById(R.id.rhino232_button_awayArm));
        assertEquals("The panel code is not correct.", message(dialog("Error Code 41")));
        assertFalse(panel.partition(1).armed());

        // The refresh sends the old code too, so the read fails, shows "Please try again" and
        // raises the toast.
        Phone.swipeRefresh(area.findViewById(R.id.swipe_refresh_layout));
        waitFor("the failed read", () -> text(area, R.id.partition_status_areaStatus_text).equals("Please try again"));
        assertEquals("Status Update Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterThreeFailedPanicsTheSliderStaysOffWithTheWarning() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_Rhino232);
        RhinoPanelActivity screen = open(panel, RhinoPanelActivity.class, 2);
        View area = page(screen, 2);
        waitFor("the area's status", () -> text(area, R.id.partition_status_areaStatus_text).equals("Disarmed"));
        SlideView panic = area.findViewById(R.id.slideView_panic);
        // With the code changed, every panic attempt fails.
        panel.panelCode = "4321";
        // After each of the first two failures, the slider is enabled again with the retry text.
        for (int attempt = 1; attempt <= 2; attempt++) {
            slide(panic);
            waitFor("failed panic " + attempt, () -> panic.isEnabled()
                    && sliderText(panic).equals("Panic failed, slide to try again"));
        }
        // The third failure shows the Panic Warning dialog and leaves the slider disabled, and no
        // panic reaches the panel.
        slide(panic);
        assertTrue(message(dialog("Panic Warning")).startsWith("The panic could not be sent to the panel three times."));
        assertFalse(panic.isEnabled());
        assertFalse(panel.panicActive);
    }

    /** Connects as a new user and waits for the screen to settle on its first area page. */
    private <T extends FragmentActivity> T open(Panel panel, Class<T> type, int areaPage) {
        T screen = Phone.connect(panel, type);
        ViewPager pager = screen.findViewById(R.id.pager);
        // The screen turns the pager to the first area page itself; the test waits for that turn
        // before going on.
        waitFor("the first area", () -> pager.getCurrentItem() == areaPage);
        return screen;
    }

    /** Taps an arm button and waits, while the phone's clock runs on, for the status read after it. */
    private static void arm(View area, int button, String status) {
        Phone.click(area.findViewById(button));
        // waitLong lets the phone's clock run, so the delayed re-read after the arm arrives within
        // the wait.
        waitLong(status, () -> text(area, R.id.partition_status_areaStatus_text).equals(status));
    }

    /** Long-presses a zone, answers Yes and waits for the list to show it bypassed. */
    private static RecyclerView bypass(FragmentActivity screen, int zonesPage, int zone, int zoneCount) {
        RecyclerView zones = page(screen, zonesPage).findViewById(R.id.rhino68_fragment_zones_recyclerView_zones);
        // Waiting for the full count before the long press makes sure the row exists. The zone
        // number minus one is its row, so zone 3 is row 2.
        waitFor(zoneCount + " zones", () -> zones.getAdapter().getItemCount() == zoneCount);
        longPress(zones, zone - 1);
        press(dialog("Bypass Zone"), DialogInterface.BUTTON_POSITIVE);
        // The adapter is read on each check, because the list can get a new one.
        waitFor("zone " + zone + " bypassed", () -> ((RhinoPanelZoneAdapter) zones.getAdapter()).getItem(zone - 1).Bypassed);
        return zones;
    }

    /** Swipes to the remote outputs page and waits for its first output to be read. */
    private static RecyclerView outputs(FragmentActivity screen, int count) {
        RecyclerView outputs = page(screen, 0).findViewById(R.id.rhino_fragment_remote_recyclerView);
        // An enabled switch on output 1 marks the end of the read, not just the row count.
        waitFor("the outputs", () -> outputs.getAdapter().getItemCount() == count && outputSwitch(outputs, 1).isEnabled());
        return outputs;
    }

    private static View outputSwitch(RecyclerView outputs, int output) {
        RecyclerView.ViewHolder row = outputs.findViewHolderForAdapterPosition(output - 1);
        // When the row is not bound, a new detached view is returned, so callers never get null.
        return row == null ? new View(outputs.getContext()) : row.itemView.findViewById(R.id.rhinoRemoteOutputDisplayItem_switch_toggle);
    }

    /** Flips an output's switch and waits for the re-read state to show it. */
    private static void switchOutput(RecyclerView outputs, int output, boolean on) {
        // The switch is clicked only while it is enabled. The second wait needs it enabled again
        // and the re-read On state to match, which marks the end of the command and its read.
        waitFor("output " + output + " ready", () -> outputSwitch(outputs, output).isEnabled());
        Phone.click(outputSwitch(outputs, output));
        waitFor("output " + output + (on ? " on" : " off"), () -> outputSwitch(outputs, output).isEnabled()
                && ((RhinoRemoteOutputAdapter) outputs.getAdapter()).getItem(output - 1).On == on);
    }

    /** Drags the slider's handle from its start to the end of the track, as a finger does. */
    private static void slide(SlideView slider) {
        long now = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        // Down at x = 10, then a move and the lift at the full width, 100 ms apart, drag the
        // handle across the whole track.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
        // Idling runs the looper, so the slider's callback and its request start before the caller
        // waits.
        Phone.idle();
    }

    /** The text the slider shows (its first child). */
    private static String sliderText(SlideView slider) {
        // The text view is the slider's first child.
        return ((TextView) slider.getChildAt(0)).getText().toString();
    }
}
