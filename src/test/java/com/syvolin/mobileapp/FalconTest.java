/*
 * Exercises the screen for the Falcon and TXC communicators. Tests add a panel of one of these
 * types, push status events, connect FalconActivity and read back two lists: device status (row 0
 * is AC power, row 1 is voltage) and seven input cards. Relay presses and renames are checked
 * against the Panel's relays array and names map. Refresh, offline failures, notification history
 * and disconnect are driven through the options menu and the swipe-to-refresh layout.
 */
package com.syvolin.mobileapp;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.activities.NotificationActivity;
import com.syvolin.mobileapp.activities.deviceactivities.fsk.FalconActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Panel;

import static com.syvolin.mobileapp.PanelCommonTest.icon;
import static com.syvolin.mobileapp.PanelCommonTest.rename;
import static com.syvolin.mobileapp.PanelPages.text;
import static com.syvolin.mobileapp.PanelPages.waitLong;
import static com.syvolin.mobileapp.Phone.connect;
import static com.syvolin.mobileapp.Phone.longPress;
import static com.syvolin.mobileapp.Phone.opened;
import static com.syvolin.mobileapp.Phone.panelEvent;
import static com.syvolin.mobileapp.Phone.server;
import static com.syvolin.mobileapp.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Falcon and TXC communicators (D1: types 8, 21, 22, 25) on FalconActivity. */
@RunWith(RobolectricTestRunner.class)
public class FalconTest {

    @Test
    public void statusShowsAcVoltageAndTheSevenInputs() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_Txc);
        panelEvent(panel, "acFail=true&voltage=10.5");
        panelEvent(panel, "input=2&high=true");
        FalconActivity screen = connect(panel, FalconActivity.class);
        RecyclerView status = screen.findViewById(R.id.recyclerView_device_status);
        RecyclerView inputs = screen.findViewById(R.id.recyclerView_input_status);
        // Comparing from the literal keeps the poll valid while name returns null for a row not
        // yet laid out.
        waitFor("the status", () -> "10.5v".equals(name(status, 1)));
        assertEquals("AC Power OFF", name(status, 0));
        assertEquals(7, inputs.getAdapter().getItemCount());
        // Row 1 is input 2, which was set high and shows green. Row 0 is input 1, which was left
        // low and shows red.
        assertEquals("Input 2", name(inputs, 1));
        assertEquals(R.drawable.zone_ready_green, icon(inputs, 1, R.id.imageView_panelStatus));
        assertEquals(R.drawable.zone_ready_red, icon(inputs, 0, R.id.imageView_panelStatus));
    }

    @Test
    public void relaysSwitchFromTheStateReadBack() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_FalconGlobal);
        panel.relays[0] = true;
        FalconActivity screen = connect(panel, FalconActivity.class);
        RecyclerView status = screen.findViewById(R.id.recyclerView_device_status);
        // No voltage event was sent, so 13.6v is the panel's default reading and marks the end of
        // the first status read.
        waitFor("the status", () -> "13.6v".equals(name(status, 1)));

        screen.findViewById(R.id.button_relay_one).performClick();
        waitFor("relay 1 switched off", () -> !panel.relays[0]);
        // Meanwhile another phone switches relay 2 on: the status read after the command shows it.
        panel.relays[1] = true;
        panelEvent(panel, "voltage=12.0");
        waitLong("the status read again", () -> "12.0v".equals(name(status, 1)));
        // Relay 2 was switched on outside the screen, so this press must turn it off. That holds
        // only if the button acts on the state read back, not the state the screen last set.
        screen.findViewById(R.id.button_relay_two).performClick();
        waitFor("relay 2 switched off", () -> !panel.relays[1]);
    }

    @Test
    public void renameRelaysAndInputs() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_FalconHybrid);
        connect(panel, FalconActivity.class);
        FalconActivity screen = (FalconActivity) Phone.rotate();
        // After the rotation exactly one FalconFragment must exist, so re-creating the activity
        // must not add a second copy.
        assertEquals(1, screen.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FalconActivity.FalconFragment).count());
        // Holding relay two's button opens its rename prompt instead of toggling it.
        Phone.hold(screen.findViewById(R.id.button_relay_two));
        rename("Rename Output 2", "Gate");
        waitFor("the relay's new name", () -> "Gate".equals(text(screen.findViewById(android.R.id.content), R.id.textView_relay_two_name)));

        RecyclerView inputs = screen.findViewById(R.id.recyclerView_input_status);
        longPress(inputs, 0);
        rename("Rename Input 1", "Front door");
        waitFor("the input's new name", () -> "Front door".equals(name(inputs, 0)));
        // The names map is keyed by relay number, so relay two is stored under 2.
        assertEquals("Gate", panel.names.OutputNames.get(2));
        // Lets queued work finish, so a toggle wrongly sent by the hold would show up in
        // relays[1].
        Phone.settle();
        assertFalse(panel.relays[1]);
    }

    @Test
    public void refreshFromTheMenuAndBySwipeFailsOfflineNotificationsAndDisconnect() {
        Panel panel = server().devices.addPanel(Global.DeviceTypeId_FalconFusion);
        FalconActivity screen = connect(panel, FalconActivity.class);
        RecyclerView status = screen.findViewById(R.id.recyclerView_device_status);
        waitFor("the status", () -> "AC Power ON".equals(name(status, 0)));
        panelEvent(panel, "acFail=true");
        shadowOf(screen).clickMenuItem(R.id.menu_refresh);
        waitFor("the menu's refresh", () -> "AC Power OFF".equals(name(status, 0)));
        panelEvent(panel, "voltage=12.25");
        Phone.swipeRefresh(screen.findViewById(R.id.swipe_refresh_layout));
        // The 12.25 reading is shown with one decimal as 12.3v.
        waitFor("the swipe's refresh", () -> "12.3v".equals(name(status, 1)));

        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the refresh fails at once: a toast appears and the power icon on
        // row 0 turns grey.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Phone.swipeRefresh(screen.findViewById(R.id.swipe_refresh_layout));
        assertEquals("Device Refresh Failed", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.panel_status_power_grey, icon(status, 0, R.id.imageView_panelStatus));
        screen.findViewById(R.id.button_relay_one).performClick();
        assertEquals("Relay Toggle Failed", ShadowToast.getTextOfLatestToast());
        // Restoring the saved network info lets the menu steps below run online.
        shadowOf(connectivity).setActiveNetworkInfo(online);

        shadowOf(screen).clickMenuItem(R.id.menu_notification);
        Intent history = opened(screen, NotificationActivity.class);
        // The default of 0 makes a missing extra fail the comparison with the panel id.
        assertEquals(panel.id, history.getLongExtra("CONNECTING_ACTIVITY_DEVICE_ID", 0));
        shadowOf(screen).clickMenuItem(R.id.menu_disconnect);
        // Disconnect finishes the screen and asks the server to close the device connection.
        waitFor("the screen to close", screen::isFinishing);
        assertTrue(server().received("GET /api/deviceconnection/close/" + panel.id));
    }

    /** The text of a status or input card. */
    private static String name(RecyclerView list, int row) {
        // The holder is null while the row has no view, for instance when it is off-screen or not
        // yet bound.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
        return holder == null ? null : text(holder.itemView, R.id.textView_name);
    }
}
