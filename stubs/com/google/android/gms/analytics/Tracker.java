/*
 * Stand-in for a Google Analytics Tracker. send() records the hit, with the screen name set by
 * setScreenName(), in a list a test can read (sentHits); nothing leaves the machine.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final List<Map<String, String>> SENT = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private String screenName;
    private boolean c;

    /** Every hit sent by any tracker, oldest first. */
    public static List<Map<String, String>> sentHits() {
        return SENT;
    }

    /** Sets the screen name sent with later hits. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Turns the tracker's automatic option on or off (kept, has no effect here). */
    public void c(boolean enabled) {
        c = enabled;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> recorded = new HashMap<>(hit);
        if (screenName != null) {
            recorded.put("screen", screenName);
        }
        SENT.add(recorded);
    }
}
