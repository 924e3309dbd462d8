// Stand-in for Crashlytics: keeps the user id that crash reports are filed under, and logs it.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static String userIdentifier;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.i("Crashlytics", "setUserIdentifier " + userIdentifier);
    }
}
