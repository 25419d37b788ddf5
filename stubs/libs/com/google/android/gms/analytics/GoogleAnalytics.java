// Stand-in for Google Analytics' GoogleAnalytics (play-services-analytics), which can't run here:
// the only served version fails on the Play services in use, and the Analytics service is shut down.
package com.google.android.gms.analytics;

import android.content.Context;

/** Hands out trackers; the trackers send nothing. */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** configResId names the tracker's XML configuration, which is not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
