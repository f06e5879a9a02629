/*
 * Holds a toast's kind, label and scale with an active flag and index and count values. reset
 * clears active and count but keeps index.
 */
package com.zalverel.tarotcore;

public class ToastState {
    boolean active = false;
    byte kind;
    int index, count;
    String label;
    float scale;
    public ToastState(byte kind, String label, float scale) {
        this.kind = kind;
        this.label = label;
        this.scale = scale;
    }
    void reset() {
        active = false;
        count = 0;
    }
}
