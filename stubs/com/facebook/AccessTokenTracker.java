/*
 * Stand-in for the Facebook SDK's AccessTokenTracker: from creation until stopTracking it is told
 * of every change of the current token (only a test's call to AccessToken.setCurrentAccessToken
 * makes one).
 */
package com.facebook;

public abstract class AccessTokenTracker {

    public AccessTokenTracker() {
        AccessToken.trackers.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
        AccessToken.trackers.remove(this);
    }
}
