/*
 * Stand-in for Google Analytics' hit builders: ScreenViewBuilder builds a screen-view hit,
 * EventBuilder an event hit (setCategory, setAction, setLabel); build() gives the hit's fields
 * for Tracker.send.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    static class Hit<T extends Hit<T>> {
        final Map<String, String> fields = new HashMap<>();

        Hit(String type) {
            fields.put("type", type);
        }

        @SuppressWarnings("unchecked")
        T put(String key, String value) {
            fields.put(key, value);
            return (T) this;
        }

        public T setCustomDimension(int index, String value) {
            return put("dimension" + index, value);
        }

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }

    /** Screen-view hit. */
    public static class ScreenViewBuilder extends Hit<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    /** Event hit. */
    public static class EventBuilder extends Hit<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        /** Sets the category. */
        public EventBuilder setCategory(String category) {
            return put("category", category);
        }

        /** Sets the action. */
        public EventBuilder setAction(String action) {
            return put("action", action);
        }

        /** Sets the label. */
        public EventBuilder setLabel(String label) {
            return put("label", label);
        }
    }
}
