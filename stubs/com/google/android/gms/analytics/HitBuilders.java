/*
 * Stand-in for Google Analytics' hit builders: a_2 builds a screen-view hit, b_2 an event hit
 * (a category, b action, c label); build() gives the hit's fields for Tracker.send.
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
    public static class a_2 extends Hit<a_2> {
        public a_2() {
            super("screenview");
        }
    }

    /** Event hit. */
    public static class b_2 extends Hit<b_2> {
        public b_2() {
            super("event");
        }

        /** Sets the category. */
        public b_2 a(String category) {
            return put("category", category);
        }

        /** Sets the action. */
        public b_2 b(String action) {
            return put("action", action);
        }

        /** Sets the label. */
        public b_2 c(String label) {
            return put("label", label);
        }
    }
}
