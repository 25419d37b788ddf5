// Stand-in for Google Analytics' HitBuilders (play-services-analytics), which can't run here: each
// builder makes a map of the fields the app set, for a Tracker that sends nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Builders for the hits the app sends; build() gives a map of the fields set, with "hitType". */
public class HitBuilders {

    private HitBuilders() {
    }

    /** A screen view; the screen is the one last given to Tracker.setScreenName. */
    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            return hit("screenview");
        }
    }

    public static class EventBuilder {

        private final Map<String, String> fields = hit("event");

        public EventBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public EventBuilder setValue(long value) {
            fields.put("value", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }

    public static class ExceptionBuilder {

        private final Map<String, String> fields = hit("exception");

        public ExceptionBuilder setDescription(String description) {
            fields.put("description", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            fields.put("fatal", Boolean.toString(fatal));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }

    private static Map<String, String> hit(String hitType) {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("hitType", hitType);
        return fields;
    }
}
