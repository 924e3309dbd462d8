// Stand-in for Mob's MobSDK, the common start of the Mob SDKs (SMSSDK, ShareSDK): it keeps the
// application context they run in.
package com.mob;

import android.content.Context;

public class MobSDK {
    public static void init(Context context) {
    }
}
