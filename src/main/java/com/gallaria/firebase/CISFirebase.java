/*
 * Forwards analytics messages from the CIS dispatcher to Firebase Analytics, and tags Firebase and
 * Crashlytics with the session's user id. onCreate registers this object under PROTOCOL for the
 * analytics category. onActivityCreated then fetches the FirebaseAnalytics instance that the event
 * and session handlers use, so those handlers depend on that callback having run first. Of the
 * analytics calls, only event logging and session start act on Firebase; the other handlers and
 * the lifecycle callbacks have empty bodies.
 */
package com.gallaria.firebase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CISFirebase extends CISFirebaseProtocol implements ICIScustomSDK {
    private static final String TAG = "CISFirebase";
    private static final String CATEGORY_ANALYTICS = "analytics";

    /**
     * Null until onActivityCreated runs; it is shared by the event and session handlers.
     */
    private FirebaseAnalytics m_firebase;
    /**
     * The first SDKInit message sets this, so later ones return at once; nothing else here reads
     * it.
     */
    private boolean m_inited = false;

    @Override
    public void onCreate(Application application) {
        Log.d(TAG, "Firebase register receiver");
        CISApiDispatcher.RegistReceiver(PROTOCOL, this, Arrays.asList(CATEGORY_ANALYTICS));
    }

    @Override
    public void onActivityCreated(Activity activity) {
        Log.d(TAG, "Firebase Init");
        // The activity serves as the context for the Firebase instance; this is the only place
        // m_firebase is assigned.
        m_firebase = FirebaseAnalytics.getInstance(activity);
    }

    @Override
    void Receive_SDKInit(HashMap data) {
        if (m_inited) return;
        m_inited = true;
    }

    @Override
    void Receive_LogEvent(String name, HashMap data) {
        Log.d(TAG, "Firebase logEvent:" + name);
        Bundle bundle = new Bundle();
        // every non-null value is passed to Firebase as a string parameter; without data the event
        // has none
        for (Object entryObj : data == null ? Collections.emptySet() : data.entrySet()) {
            Map.Entry entry = (Map.Entry)entryObj;
            // A key that is not a String throws ClassCastException here. The dispatching
            // processMessage catches and logs it, so the whole event is dropped.
            String key = (String)entry.getKey();
            Object value = entry.getValue();
            if (key != null && value != null) {
                bundle.putString(key, value.toString());
            }
        }
        m_firebase.logEvent(name, bundle);
    }

    @Override
    void Receive_LogTransection(String item, String transId, String sku, double price, String currencyCode, HashMap data) {

    }

    @Override
    void Receive_LogException(String desc, boolean isFatal, String exceptType, String stackTrace, HashMap data) {
    }

    @Override
    void Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent eventType, HashMap data) {
    }

    @Override
    void Receive_LogUserData(String userId, String gender, int age, String version) {

    }

    @Override
    void Receive_StartSession(String userId) {
        // A session that starts before onActivityCreated is ignored rather than failing on the
        // null instance.
        if (m_firebase == null) return;
        Log.d(TAG, "Firebase StartSession:" + userId);

        m_firebase.setUserId(userId);
        // The same id goes to Crashlytics, so crash reports and analytics for this user share one
        // identifier.
        Crashlytics.setUserIdentifier(userId);
    }

    @Override
    void Receive_EndSession(String userId) {

    }

    @Override
    void Receive_RegistSuperProperty(HashMap properties) {

    }

    @Override
    void Receive_UnregisterSuperProperty(String[] properties) {

    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetSDKId() {
        // Returning null makes the GetSDKId call in processMessageCall return null to its caller.
        return null;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
