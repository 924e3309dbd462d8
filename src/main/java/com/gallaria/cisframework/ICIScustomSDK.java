package com.gallaria.cisframework;

import android.app.Activity;
import android.app.Application;

/**
 * An SDK class that CISApplication instances from the config: it gets the application's onCreate
 * and the main activity's lifecycle.
 */
public interface ICIScustomSDK {
    void onCreate(Application app);
    void onActivityCreated(Activity activity);
    void onActivityStarted(Activity activity);
    void onActivityResumed(Activity activity);
    void onActivityPaused(Activity activity);
    void onActivityStopped(Activity activity);
    void onActivityDestroyed(Activity activity);
}
