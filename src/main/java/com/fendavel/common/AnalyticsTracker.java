package com.fendavel.common;

import android.app.Activity;
import android.text.TextUtils;

import com.google.android.gms.b.f;
import com.google.android.gms.b.i;

public class AnalyticsTracker {

    private static AnalyticsTracker instance = null;
    boolean initialized = false;
    i tracker;

    public static AnalyticsTracker getInstance() {
        return AnalyticsTracker.getInstance(null);
    }

    public static AnalyticsTracker getInstance(Activity activity) {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }

        if (!instance.initialized) {
            if (activity != null && !TextUtils.isEmpty("UA-XXXXXXX-X")) {
                com.google.android.gms.b.e ga = com.google.android.gms.b.e.a(activity);
                ga.a(1800);

                instance.tracker = ga.a("UA-XXXXXXX-X");
                instance.tracker.a(true);
                instance.tracker.c(true);
                instance.tracker.b(true);
            }
        }
        instance.initialized = true;
        return instance;
    }

    public void trackScreen(String screen) {
        if (this.tracker != null) {
            try {
                this.tracker.a(screen);
                this.tracker.a(new f.d().a());
            } catch (Exception e) {}
        }
    }

    public void trackEvent(String category, String action) {
        trackEvent(category,action,null);
    }

    public void trackEvent(String category, String action, String label) {
        if (this.tracker != null) {
            try {
                this.tracker.a(new f.a().a(category).b(action).c(label).a());
            } catch (Exception e) {}
        }
    }

}
