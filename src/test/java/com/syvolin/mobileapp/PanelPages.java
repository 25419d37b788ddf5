package com.syvolin.mobileapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.syvolin.mobileapp.network.Network;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Panel;

import static com.syvolin.mobileapp.Phone.connect;
import static com.syvolin.mobileapp.Phone.dialog;
import static com.syvolin.mobileapp.Phone.longPress;
import static com.syvolin.mobileapp.Phone.message;
import static com.syvolin.mobileapp.Phone.press;
import static com.syvolin.mobileapp.Phone.server;
import static com.syvolin.mobileapp.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the panel family tests look at on a panel screen's pages (0: zones, 1 and on: the areas). */
final class PanelPages {

    /** The status line of an area page ("Away Armed", "Disarmed"...). */
    static final int STATUS = R.id.partition_status_areaStatus_text;

    private PanelPages() {
    }

    /** Turns the pager to a page, after the screen's own turn to area 1, and returns the page's view once it is made. */
    static View page(FragmentActivity screen, int page) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(page);
        Fragment[] found = new Fragment[1];
        waitFor("page " + page, () -> (found[0] = screen.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page)) != null && found[0].getView() != null);
        return found[0].getView();
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static boolean shown(View page, int id) {
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void tap(View page, int id) {
        Phone.click(page.findViewById(id));
    }

    /** Pulls the page down and waits for its refresh to end. */
    static void refresh(View page) {
        SwipeRefreshLayout layout = page.findViewById(R.id.swipe_refresh_layout);
        Phone.swipeRefresh(layout);
        waitFor("the refresh", () -> !layout.isRefreshing());
    }

    /**
     * Waits as Phone.waitFor does while the phone's clock runs half a second a turn: the screens
     * read the status again 5 s after an arm, and the panel's own status 2 s after the area's.
     */
    static void waitLong(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }

    /**
     * Signs out and opens a panel of this type with no fault right after one whose AC failed: its
     * screen reads its own panel's status (the call, with %d for the panel's id) and shows no AC
     * failure.
     */
    static void nextPanelReadsItsOwnStatus(int typeId, Class<? extends FragmentActivity> screenType, String statusCall) {
        Network.logout(RuntimeEnvironment.getApplication());
        Panel next = server().devices.addPanel(typeId);
        View area1 = page(connect(next, screenType), 1);
        waitLong("the panel's own status", () -> {
            refresh(area1);
            return server().received("GET /api/" + String.format(statusCall, next.id));
        });
        refresh(area1);
        assertFalse(shown(area1, R.id.partition_status_acFail_text));
    }

    /**
     * Bypasses a zone from the list after the confirm dialog, then un-bypasses it; the list and
     * the panel show each.
     */
    static void bypassAndBack(RecyclerView list, Panel panel, int zone, BooleanSupplier shownBypassed) {
        longPress(list, zone - 1);
        press(dialog("Bypass Zone"), DialogInterface.BUTTON_POSITIVE);
        waitFor("zone " + zone + " bypassed", shownBypassed);
        assertTrue(panel.zone(zone).bypassed);

        longPress(list, zone - 1);
        press(dialog("Un-bypass Zone"), DialogInterface.BUTTON_POSITIVE);
        waitFor("zone " + zone + " back", () -> !shownBypassed.getAsBoolean());
        assertFalse(panel.zone(zone).bypassed);
    }

    /** Area 1 once it shows Disarmed, after which the installer changes the panel code. */
    static View codeChanged(FragmentActivity screen, Panel panel) {
        View area1 = page(screen, 1);
        waitFor("the status", () -> text(area1, STATUS).equals("Disarmed"));
        panel.panelCode = "4321";
        return area1;
    }

    /** Away arm with a panel code the panel no longer takes: refused, and the area stays disarmed. */
    static void armIsRefused(View area1, Panel panel) {
        tap(area1, R.id.button_awayArm);
        Dialog refused = dialog("Error Code 41");
        assertEquals("The panel code is not correct.", message(refused));
        press(refused, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Panel.DISARMED, panel.partition(1).mode);
    }

    /** With a panel code the panel no longer takes, the area's and the zones' reads fail and say so. */
    static void readsFail(FragmentActivity screen, View area1) {
        refresh(area1);
        assertEquals("Please try again", text(area1, STATUS));
        assertEquals("Failed to refresh", text(area1, R.id.text_areaStatus));
        assertEquals("Status Update Failed", ShadowToast.getTextOfLatestToast());

        refresh(page(screen, 0));
        assertEquals("Zone Refresh Failed", ShadowToast.getTextOfLatestToast());
    }
}
