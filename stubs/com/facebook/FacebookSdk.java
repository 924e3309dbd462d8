// Stand-in for the Facebook SDK's FacebookSdk: it keeps whether it has been initialized; the
// settings the app makes change nothing here, and nothing is sent anywhere.
package com.facebook;

public final class FacebookSdk {
    private static boolean initialized;

    public static void setIsDebugEnabled(boolean enabled) {
    }

    public static void setAutoInitEnabled(boolean enabled) {
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
    }

    public static void fullyInitialize() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
