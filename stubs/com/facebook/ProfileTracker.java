/*
 * Stand-in for the Facebook SDK's ProfileTracker: from creation until stopTracking() it is told
 * of every change of the current profile (only a test's call to Profile.setCurrentProfile
 * makes one).
 */
package com.facebook;

public abstract class ProfileTracker {

    public ProfileTracker() {
        Profile.trackers.add(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    /** Stops tracking. */
    public void stopTracking() {
        Profile.trackers.remove(this);
    }
}
