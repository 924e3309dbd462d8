// Stand-in for the Facebook SDK's ProfileTracker: once tracking, it is told each change of the
// current profile.
package com.facebook;

public abstract class ProfileTracker {
    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        if (!Profile.trackers.contains(this)) {
            Profile.trackers.add(this);
        }
    }
}
