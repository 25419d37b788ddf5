/*
 * Callback a pager page can receive when its fragment is shown.
 */
package com.syvolin.mobileapp.activities.deviceactivities.rhino;

public interface ViewPagerListener {
    void onFragmentDisplayed();
}
