// Stand-in for Google Analytics' Tracker (play-services-analytics), which can't run here: the
// Analytics service is shut down, so hits are dropped.
package com.google.android.gms.analytics;

import java.util.Map;

/** Takes the settings the app gives it and drops its hits. */
public class Tracker {

    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void enableExceptionReporting(boolean enable) {
    }

    /** Drops the hit: there is no Analytics service to send it to. */
    public void send(Map<String, String> params) {
    }
}
