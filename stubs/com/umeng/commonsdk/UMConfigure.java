// Stand-in for the Umeng common SDK's set-up: init keeps the app key, channel, device type and
// push secret in the app's "umeng_common" preferences, where the push stand-in reads them.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    private static final String TAG = "UMConfigure";
    public static final int DEVICE_TYPE_PHONE = 1;
    private static boolean logEnabled;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        context.getSharedPreferences("umeng_common", Context.MODE_PRIVATE).edit()
                .putString("appkey", appKey).putString("channel", channel)
                .putInt("deviceType", deviceType).putString("pushSecret", pushSecret).apply();
        Log.i(TAG, "init appkey:" + appKey + " channel:" + channel + " deviceType:" + deviceType);
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
        Log.i(TAG, "setLogEnabled " + logEnabled);
    }
}
