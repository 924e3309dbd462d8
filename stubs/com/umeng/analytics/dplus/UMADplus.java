// Stand-in for Umeng Dplus: keeps the super properties and each tracked event with the super
// properties under its own, and logs what it keeps.
package com.umeng.analytics.dplus;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UMADplus {
    private static final String TAG = "UMADplus";
    private static final Map<String, Object> superProperties = new TreeMap<>();
    private static final List<String> tracked = new ArrayList<>();

    public static void track(Context context, String event, Map<String, Object> properties) {
        Map<String, Object> all = new TreeMap<>(superProperties);
        if (properties != null) {
            all.putAll(properties);
        }
        tracked.add(event + " " + all);
        Log.i(TAG, "track " + event + " " + all);
    }

    public static void registerSuperProperty(Context context, String name, Object value) {
        superProperties.put(name, value);
        Log.i(TAG, "super properties " + superProperties);
    }

    public static void unregisterSuperProperty(Context context, String name) {
        superProperties.remove(name);
        Log.i(TAG, "super properties " + superProperties);
    }
}
