package com.syvolin.mobileapp.activities.deviceactivities.base;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syvolin.mobileapp.utils.Utils;

import org.greenrobot.eventbus.EventBus;

/**
 * Shared base for the zone list fragments. Subclasses set util and mSwipeRefreshLayout in their
 * onCreateView. The fragment is registered on EventBus between onStart and onStop, so a subclass's
 * DevicesUpdated handler rebuilds its zone list when the device list is updated.
 */
public class BaseZoneFragment extends Fragment {
    public Utils util; //provided in onCreateView
    //Loading Indicator
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
