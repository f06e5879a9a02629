/*
 * Stand-in for the Facebook SDK's AccessToken (the signed-in user's token). Nobody is signed in:
 * the current token is null until a test's own call to setCurrentAccessToken sets one, which is
 * then reported to every AccessTokenTracker still tracking.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class AccessToken {

    private static AccessToken current;
    static final List<AccessTokenTracker> trackers = new ArrayList<>();

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** For tests: signs in (a token) or out (null). */
    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        current = token;
        for (AccessTokenTracker tracker : new ArrayList<>(trackers)) {
            tracker.onCurrentAccessTokenChanged(old, token);
        }
    }

    /** Refreshes the token; with no Facebook service the token stays as it is. */
    public void d() {
    }
}
