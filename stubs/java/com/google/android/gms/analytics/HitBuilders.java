// Stand-in for Google Analytics' HitBuilders (library not served by the registries): builds plain maps that the stand-in Tracker ignores; only the members AnalyticsTracker calls.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            // This stub returns an empty map, whereas the library's builder sets the screenview
            // hit type.
            return new HashMap<>();
        }
    }

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder setCategory(String category) {
            this.hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            this.hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            this.hit.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return this.hit;
        }
    }
}
