// Stand-in for Google Analytics' Tracker (library not served by the registries): sends nothing; only the members AnalyticsTracker calls.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    public void setScreenName(String screenName) {
    }

    /**
     * This stub drops the hit, whereas the library queues it for dispatch.
     */
    public void send(Map<String, String> hit) {
    }
}
