/*
 * Wraps one Google Analytics Tracker shared by the whole app, so screens and events can be
 * reported from anywhere. The first getInstance call that passes an Activity builds and configures
 * the tracker. Until that happens, the instance exists but its tracker is null, and trackScreen
 * and trackEvent quietly do nothing. Send errors are swallowed, so reporting never interrupts the
 * caller.
 */
package com.fendavel.common;

import android.app.Activity;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {

    private static AnalyticsTracker instance = null;
    /**
     * Set only once the tracker is built, so later getInstance calls never create a second
     * tracker.
     */
    boolean initialized = false;
    Tracker tracker;

    /**
     * This form never configures the tracker: if no earlier call passed an Activity, the returned
     * instance only drops hits.
     */
    public static AnalyticsTracker getInstance() {
        return AnalyticsTracker.getInstance(null);
    }

    public static AnalyticsTracker getInstance(Activity activity) {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }

        // Setup is retried on every call until a non-null Activity arrives.
        if (!instance.initialized) {
            if (activity != null && !TextUtils.isEmpty("UA-XXXXXXX-X")) {
                com.google.android.gms.analytics.GoogleAnalytics ga = com.google.android.gms.analytics.GoogleAnalytics.getInstance(activity);
                // Hits are queued on the device and sent in batches every 1800 seconds.
                ga.setLocalDispatchPeriod(1800);

                instance.tracker = ga.newTracker("UA-XXXXXXX-X");
                instance.tracker.enableExceptionReporting(true);
                instance.tracker.enableAdvertisingIdCollection(true);
                instance.tracker.enableAutoActivityTracking(true);
                instance.initialized = true;
            }
        }
        return instance;
    }

    public void trackScreen(String screen) {
        if (this.tracker != null) {
            try {
                // The screen name stays set on the tracker, so later hits also carry it until the
                // next trackScreen.
                this.tracker.setScreenName(screen);
                this.tracker.send(new HitBuilders.ScreenViewBuilder().build());
            } catch (Exception e) {}
        }
    }

    public void trackEvent(String category, String action) {
        trackEvent(category,action,null);
    }

    public void trackEvent(String category, String action, String label) {
        if (this.tracker != null) {
            try {
                this.tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
            } catch (Exception e) {}
        }
    }

}
