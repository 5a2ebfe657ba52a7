// Stand-in for Google Analytics' GoogleAnalytics (library not served by the registries): sends nothing; only the members AnalyticsTracker calls.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    /**
     * This stub ignores the value, whereas the library uses it to set how often hits are
     * dispatched.
     */
    public void setLocalDispatchPeriod(int seconds) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
