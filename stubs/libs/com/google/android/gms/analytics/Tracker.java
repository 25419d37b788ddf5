// Stand-in for Google Analytics' Tracker (play-services-analytics), which can't run here: the
// Analytics service is shut down, so hits are dropped.
package com.google.android.gms.analytics;

import java.util.Map;

/** Keeps the settings the app gives it; {@link #send} does nothing. */
public class Tracker {

    private String screenName;
    private boolean exceptionReporting;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    /** Drops the hit: there is no Analytics service to send it to. */
    public void send(Map<String, String> params) {
    }
}
