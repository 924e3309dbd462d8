// Stand-in for Firebase Analytics: one instance per app keeps each logged event with its
// parameters and the user id, and logs what it keeps.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final Map<Context, FirebaseAnalytics> instances = new WeakHashMap<>();

    private final List<Map.Entry<String, Map<String, Object>>> events = new ArrayList<>();
    private String userId;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        return instances.computeIfAbsent(context.getApplicationContext(), app -> new FirebaseAnalytics());
    }

    public void logEvent(String name, Bundle params) {
        Map<String, Object> kept = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                kept.put(key, params.get(key));
            }
        }
        // Events stay only in this list and the log, and every name is accepted; the real SDK
        // sends events on and rejects names that break its naming rules.
        events.add(Map.entry(name, kept));
        Log.i(TAG, "logEvent " + name + " " + kept);
    }

    public void setUserId(String id) {
        userId = id;
        Log.i(TAG, "setUserId " + userId);
    }
}
