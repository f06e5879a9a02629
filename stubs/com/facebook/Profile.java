/*
 * Stand-in for the Facebook SDK's Profile (the signed-in user's id and name). Nobody is signed in:
 * getCurrentProfile() gives null until a test's own call to setCurrentProfile sets one, which is
 * then reported to every ProfileTracker still tracking.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class Profile {

    private static Profile current;
    static final List<ProfileTracker> trackers = new ArrayList<>();

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The current profile, or null. */
    public static Profile getCurrentProfile() {
        return current;
    }

    /** For tests: signs a profile in, or out with null. */
    public static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        for (ProfileTracker tracker : new ArrayList<>(trackers)) {
            tracker.onCurrentProfileChanged(old, profile);
        }
    }

    /** The user id. */
    public String getId() {
        return id;
    }

    /** The user's name. */
    public String getName() {
        return name;
    }
}
