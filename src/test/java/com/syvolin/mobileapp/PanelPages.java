package com.syvolin.mobileapp;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static com.syvolin.mobileapp.Phone.waitFor;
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
}
