/*
 * Tests the behaviour shared by panel screens on a DscPanelActivity connected to a Panel added to
 * the server, reading results from the screen's views and from the Panel's own state. The pager
 * holds the zones page at 0 and one page per area after it, and opens on the first area. Where a
 * passing state such as a progress dialog or a hidden refresh item must be seen, the test acts and
 * checks while holding the Panel's monitor, so that the panel's answer cannot arrive first. The
 * helpers at the end turn views into values a test can compare: drawable resource ids, a picture's
 * pixel colour and arrow visibility.
 */
package com.syvolin.mobileapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.syvolin.mobileapp.activities.NotificationActivity;
import com.syvolin.mobileapp.activities.deviceactivities.dsc.DscPanelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.FakeMediaProvider;

import standin.Panel;

import static com.syvolin.mobileapp.PanelPages.page;
import static com.syvolin.mobileapp.PanelPages.text;
import static com.syvolin.mobileapp.PanelPages.waitLong;
import static com.syvolin.mobileapp.Phone.alarm;
import static com.syvolin.mobileapp.Phone.connect;
import static com.syvolin.mobileapp.Phone.dialog;
import static com.syvolin.mobileapp.Phone.longPress;
import static com.syvolin.mobileapp.Phone.message;
import static com.syvolin.mobileapp.Phone.opened;
import static com.syvolin.mobileapp.Phone.panelEvent;
import static com.syvolin.mobileapp.Phone.press;
import static com.syvolin.mobileapp.Phone.push;
import static com.syvolin.mobileapp.Phone.server;
import static com.syvolin.mobileapp.Phone.tap;
import static com.syvolin.mobileapp.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every panel screen does (ABasePanelActivity, BaseControlFragment, BaseZoneFragment,
 * BasePartitionStatusAdapter), shown on DSC Neo from the device list on.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelCommonTest {

    @Test
    public void pagesTabsArrowsNotificationsAndTheRememberedPageAfterDisconnect() {
        // A phone used with a finger is in touch mode, where the arrows turn the page.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Naming partition 2 shows that area titles come from the panel's names, while area 1
        // keeps its default title.
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_DSC_NEO);
        panel.names.PartitionNames.put(2, "Garage");
        DscPanelActivity screen = connect(panel, DscPanelActivity.class);
        ViewPager pager = screen.findViewById(R.id.pager);
        // Three pages, zones and then two areas, and the screen starts on the first area rather
        // than on zones.
        waitFor("the first area", () -> pager.getCurrentItem() == 1);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Zones", pager.getAdapter().getPageTitle(0));
        assertEquals("Area 1", pager.getAdapter().getPageTitle(1));
        assertEquals("Garage", pager.getAdapter().getPageTitle(2));
        // On the first area the left arrow is hidden and the right shown; on the last page it is
        // the reverse, and on the zones page both are hidden.
        assertArrows(screen, View.GONE, View.VISIBLE);

        Phone.click(screen, R.id.right_nav);
        waitFor("the second area", () -> pager.getCurrentItem() == 2);
        assertArrows(screen, View.VISIBLE, View.GONE);
        Phone.click(screen, R.id.left_nav);
        waitFor("the first area", () -> pager.getCurrentItem() == 1);
        // Tab i is child i of the strip's first child, the container that holds the tabs.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.tap_strip)).getChildAt(0);
        tabs.getChildAt(0).performClick();
        waitFor("the zones page", () -> pager.getCurrentItem() == 0);
        assertArrows(screen, View.GONE, View.GONE);
        tabs.getChildAt(2).performClick();
        waitFor("the second area", () -> pager.getCurrentItem() == 2);

        shadowOf(screen).clickMenuItem(R.id.menu_notification);
        Intent history = opened(screen, NotificationActivity.class);
        assertEquals(panel.id, history.getLongExtra("CONNECTING_ACTIVITY_DEVICE_ID", 0));

        shadowOf(screen).clickMenuItem(R.id.menu_disconnect);
        assertTrue(screen.isFinishing());
        // The close request is checked only after pending work settles, since finishing alone does
        // not show it reached the server.
        Phone.settle();
        assertTrue(server().received("GET /api/deviceconnection/close/" + panel.id));

        // Restarting with the same intent must return to page 2, the page last shown, not the
        // default first area.
        DscPanelActivity again = Phone.start(screen.getIntent());
        ViewPager pagerAgain = again.findViewById(R.id.pager);
        waitFor("the remembered page", () -> pagerAgain.getCurrentItem() == 2);
    }

    @Test
    public void armAwayShowsTheExitDelayUntilItEndsThenStayAndDisarm() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_DSC_NEO);
        DscPanelActivity screen = connect(panel, DscPanelActivity.class);
        View area = page(screen, 1);
        waitFor("the status", () -> "Disarmed".equals(text(area, R.id.partition_status_areaStatus_text)));

        synchronized (panel) {
            // The panel answers only after this block.
            area.findViewById(R.id.button_awayArm).performClick();
            // The progress dialog must be found while the panel is still held, before its answer
            // can dismiss it.
            dialog("Arming Area 1");
        }
        waitFor("the command", () -> panel.partition(1).mode.equals(Panel.AWAY));
        waitLong("the status after arming", () -> "Fully Armed".equals(text(area, R.id.partition_status_areaStatus_text)));
        // The exit-delay note shows beside Fully Armed and is hidden once the delay ends.
        assertEquals("Exit Delay Active", text(area, R.id.partition_status_error));
        waitLong("the end of the exit delay", () -> area.findViewById(R.id.partition_status_error).getVisibility() == View.GONE);

        area.findViewById(R.id.button_stayArm1).performClick();
        waitLong("stay armed", () -> "Stay Armed".equals(text(area, R.id.partition_status_areaStatus_text)));
        synchronized (panel) {
            area.findViewById(R.id.button_disArm).performClick();
            dialog("Disarming Area 1");
        }
        waitFor("disarmed", () -> "Disarmed".equals(text(area, R.id.partition_status_areaStatus_text)));
        // The panel itself ends disarmed, not just the status text.
        assertEquals(Panel.DISARMED, panel.partition(1).mode);
    }

    /**
     * Panel events change only the panel; the screen shows them after a refresh, first from the
     * menu and then by swipe.
     */
    @Test
    public void marksRefreshFromTheMenuAndBySwipe() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_DSC_NEO);
        DscPanelActivity screen = connect(panel, DscPanelActivity.class);
        View area = page(screen, 1);
        waitFor("the status", () -> "Disarmed".equals(text(area, R.id.partition_status_areaStatus_text)));
        assertEquals(View.GONE, area.findViewById(R.id.partition_status_acFail_text).getVisibility());

        panelEvent(panel, "acFail=true");
        panelEvent(panel, "partition=1&alarm=true");
        // This menu refresh must bring in both events: the AC failure note and the Alarmed text.
        refreshHidesItsMenuItemUntilAnswered(screen, panel);
        assertEquals(View.VISIBLE, area.findViewById(R.id.partition_status_acFail_text).getVisibility());
        assertEquals("Alarmed", text(area, R.id.partition_status_alarmed_text));

        panelEvent(panel, "partition=1&alarm=false&entryDelay=true");
        Phone.swipeRefresh(area.findViewById(R.id.swipe_refresh_layout));
        waitFor("the entry delay", () -> "Entry Delay Active".equals(text(area, R.id.partition_status_error)));
        // Clearing the alarm hides the Alarmed text again after the swipe refresh.
        assertEquals(View.GONE, area.findViewById(R.id.partition_status_alarmed_text).getVisibility());
    }

    /**
     * Zone states set before connecting must show on first load; rows are zero-based, so zone n is
     * row n - 1.
     */
    @Test
    public void zoneListBypassAndItsDialogs() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_DSC_NEO);
        panelEvent(panel, "zone=2&alarmed=true");
        panelEvent(panel, "zone=3&active=true");
        panelEvent(panel, "zone=4&lowBattery=true");
        panelEvent(panel, "zone=5&supervisionFault=true");
        DscPanelActivity screen = connect(panel, DscPanelActivity.class);
        View zonesPage = page(screen, 0);
        RecyclerView zones = zonesPage.findViewById(R.id.rhino68_fragment_zones_recyclerView_zones);
        // Row 2 is zone 3, the active one, shown with the red ready icon; row 1 is zone 2 with the
        // red alarmed icon; zone 1 has no event and stays green.
        waitFor("the zone status", () -> icon(zones, 2, R.id.rhinoZoneDisplayItem_button_active) == R.drawable.zone_ready_red);
        assertEquals(R.drawable.zone_alarmed_red, icon(zones, 1, R.id.rhinoZoneDisplayItem_radioButton_zoneAlarmed));
        assertEquals(R.drawable.zone_ready_green, icon(zones, 0, R.id.rhinoZoneDisplayItem_button_active));

        // A long press offers bypass for that zone; once it is bypassed, the same press offers
        // un-bypass.
        longPress(zones, 0);
        Dialog confirm = dialog("Bypass Zone");
        assertEquals("Are you sure you want to Bypass Zone 1?", message(confirm));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        // Bypassing turns the icon blue and sets the panel's zone 1 flag; un-bypassing turns it
        // grey and clears the flag.
        waitFor("the bypass", () -> icon(zones, 0, R.id.rhinoZoneDisplayItem_radioButton_bypassed) == R.drawable.zone_bypassed_blue);
        assertTrue(panel.zone(1).bypassed);
        longPress(zones, 0);
        press(dialog("Un-bypass Zone"), DialogInterface.BUTTON_POSITIVE);
        waitFor("the un-bypass", () -> icon(zones, 0, R.id.rhinoZoneDisplayItem_radioButton_bypassed) == R.drawable.zone_bypassed_grey);
        assertFalse(panel.zone(1).bypassed);

        zonesPage.findViewById(R.id.textView_bypass).performClick();
        assertEquals(screen.getString(R.string.rhino_zone_label_bypass), message(dialog("Bypass")));
        // Tapping a faulted zone explains its fault: row 3 is zone 4 with a low battery, row 4 is
        // zone 5 with a supervision fault.
        tap(zones, 3);
        assertEquals("Zone 4 has reported a low battery. Please replace the detector's battery.", message(dialog("Low Battery Fault")));
        tap(zones, 4);
        assertEquals("Zone 5 has lost communication with the alarm system.", message(dialog("Supervision Fault")));
    }

    /**
     * The zone is renamed through the bypass dialog's neutral button and the arm button by a long
     * click on its label; the area rename comes back through a new DscPanelActivity, and the zone
     * name ends up in the panel's ZoneNames.
     */
    @Test
    public void renamesOfZoneButtonAndAreaComeBackThroughTheDeviceList() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_DSC_NEO);
        DscPanelActivity screen = connect(panel, DscPanelActivity.class);
        RecyclerView zones = page(screen, 0).findViewById(R.id.rhino68_fragment_zones_recyclerView_zones);
        longPress(zones, 0);
        press(dialog("Bypass Zone"), DialogInterface.BUTTON_NEUTRAL);
        rename("Rename Zone", "Front door");
        waitFor("the zone's new name", () -> "Front door".equals(text(zones.findViewHolderForAdapterPosition(0).itemView, R.id.rhinoZoneDisplayItem_textView_zoneName)));

        View area = page(screen, 1);
        area.findViewById(R.id.dsc_textView_awayArm).performLongClick();
        rename("Rename Arm", "Leave");
        waitFor("the button's new name", () -> "Leave".equals(text(area, R.id.dsc_textView_awayArm)));

        shadowOf(screen).clickMenuItem(R.id.menu_rename);
        rename("Rename Area", "Ground floor");
        // The area rename starts a new DscPanelActivity, whose pager shows the new title on page
        // 1.
        DscPanelActivity renamed = Phone.next(screen, DscPanelActivity.class);
        assertEquals("Ground floor", ((ViewPager) renamed.findViewById(R.id.pager)).getAdapter().getPageTitle(1));
        assertEquals("Front door", panel.names.ZoneNames.get(1));
    }

    /**
     * A relay button shows the new state at once, sends the command and then shows the state read
     * back from the panel, which may differ.
     */
    @Test
    public void txcRelayCardsSwitchReadTheirStateBackAndRename() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_DSC_NEO);
        DscPanelActivity screen = connect(panel, DscPanelActivity.class);
        View area = page(screen, 1);
        View relayOne = area.findViewById(R.id.button_relay_one);
        assertEquals(R.drawable.falcon_button_off, background(relayOne));

        relayOne.performClick();
        // The background turns on immediately, before the panel has answered.
        assertEquals(R.drawable.falcon_button_on, background(relayOne));
        waitFor("relay 1 on", () -> panel.relays[0]);
        // Meanwhile someone else turns it off again; the state read after the command shows that.
        panel.relays[0] = false;
        // The read-back restores the off background, so the screen follows the panel rather than
        // the last click.
        waitLong("the state read back", () -> background(relayOne) == R.drawable.falcon_button_off);

        // Holding the button opens its rename dialog; output names are keyed from 1, so relay
        // index 0 is OutputNames key 1.
        Phone.hold(relayOne);
        rename("Rename Output 1", "Gate");
        waitFor("the relay's new name", () -> "Gate".equals(text(area, R.id.textView_relay_one_name)));
        assertEquals("Gate", panel.names.OutputNames.get(1));
        Phone.settle();
        // Renaming sends no switch command: once pending work settles, the relay is still off.
        assertFalse(panel.relays[0]);
    }

    @Test
    public void anAlarmPushForTheDeviceReadsTheStatusAgain() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_DSC_NEO);
        DscPanelActivity screen = connect(panel, DscPanelActivity.class);
        View area = page(screen, 1);
        waitFor("the status", () -> "Disarmed".equals(text(area, R.id.partition_status_areaStatus_text)));

        // Armed at the keypad: the panel tells the service, which pushes it to the phone.
        panel.partition(1).arm(Panel.AWAY);
        // Device id panel.id + 1000 is another device, so this push must leave the shown status as
        // it is.
        push("p1", "1", alarm(panel.id + 1000, "3401"));
        long moment = System.currentTimeMillis() + 300;
        // Waits about 300 ms so that a wrong refresh would have had time to show.
        waitFor("a moment", () -> System.currentTimeMillis() > moment);
        assertEquals("Disarmed", text(area, R.id.partition_status_areaStatus_text));
        // A push for this panel's own id reads the status again and shows the arming made at the
        // keypad.
        push("p2", "1", alarm(panel.id, "3401"));
        waitFor("the status read again", () -> "Fully Armed".equals(text(area, R.id.partition_status_areaStatus_text)));
    }

    /**
     * The picture chosen for an area is kept per device and area across a reconnect, and the other
     * area keeps a picture of its own.
     */
    @Test
    public void theAreaBackgroundIsKeptPerDeviceAndArea() {
        // What a phone has and Robolectric leaves out: a media store that keeps pictures.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_DSC_NEO);
        DscPanelActivity screen = connect(panel, DscPanelActivity.class);
        page(screen, 1).findViewById(R.id.partition_changeImage).performClick();
        // 0x3F, 0x51, 0xB5 are red 63, green 81 and blue 181, compared with pixel (1, 1) of the
        // loaded picture.
        int picked = Color.rgb(0x3F, 0x51, 0xB5);
        waitFor("the picked picture", () -> colour(page(screen, 1)) == picked);

        shadowOf(screen).clickMenuItem(R.id.menu_disconnect);
        Phone.settle();
        DscPanelActivity again = Phone.start(screen.getIntent());
        waitFor("the kept picture", () -> colour(page(again, 1)) == picked);
        // Area 2 must have loaded a picture, a non-zero colour, that differs from the picked one.
        waitFor("the other area's picture", () -> colour(page(again, 2)) != 0);
        assertNotEquals(picked, colour(page(again, 2)));
    }

    /** Refreshes from the menu; until the panel answers, the refresh item is hidden. */
    static void refreshHidesItsMenuItemUntilAnswered(Activity screen, Panel panel) {
        // Looked up on the toolbar's menu, so its visibility is the one the screen shows.
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.app_bar)).getMenu().findItem(R.id.menu_refresh);
        synchronized (panel) {
            // The panel answers only after this block.
            shadowOf(screen).clickMenuItem(R.id.menu_refresh);
            // Runs the click's queued work while the panel is held, so the hidden state is checked
            // before the answer can arrive.
            Phone.idle();
            assertFalse(refresh.isVisible());
        }
        waitFor("the answer", refresh::isVisible);
    }

    /** The drawable resource an icon of a list row shows. */
    static int icon(RecyclerView list, int row, int id) {
        // Returns 0 while the row is not laid out, so wait conditions read false instead of
        // failing on null.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
        return holder == null ? 0 : shadowOf(((ImageView) holder.itemView.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The colour of the area's background picture, once it has loaded. */
    private static int colour(View area) {
        Drawable picture = ((ImageView) area.findViewById(R.id.partition_background_image)).getDrawable();
        // Gives 0 until the view holds a BitmapDrawable, so waits keep going while the picture
        // loads; any other drawable also gives 0.
        return picture instanceof BitmapDrawable ? ((BitmapDrawable) picture).getBitmap().getPixel(1, 1) : 0;
    }

    /**
     * The drawable resource id the view's background was created from, as Robolectric's shadow
     * records it.
     */
    static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** Types a new name into the rename dialog with this title and saves it. */
    static void rename(String title, String name) {
        Dialog rename = dialog(title);
        ((EditText) rename.findViewById(R.id.textView_renameItem)).setText(name);
        press(rename, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Checks the left and right page arrows against the given visibilities, View.VISIBLE or
     * View.GONE.
     */
    private static void assertArrows(Activity screen, int left, int right) {
        assertEquals(left, screen.findViewById(R.id.left_nav).getVisibility());
        assertEquals(right, screen.findViewById(R.id.right_nav).getVisibility());
    }
}
