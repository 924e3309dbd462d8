// Stand-in for the Facebook SDK's Profile: the signed-in user's profile. The name comes with the
// sign-in (no server is asked), and a change of the current profile is told to the trackers.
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

    public String getName() {
        return name;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        for (ProfileTracker tracker : new ArrayList<>(trackers)) {
            tracker.onCurrentProfileChanged(old, profile);
        }
    }

    /** The profile given with the sign-in stays; without a current token there is none. */
    public static void fetchProfileForCurrentAccessToken() {
        if (AccessToken.getCurrentAccessToken() == null) {
            setCurrentProfile(null);
        }
    }

    @Override
    public String toString() {
        return "Profile{" + id + ", " + name + "}";
    }
}
