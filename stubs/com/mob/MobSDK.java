// Stand-in for Mob's MobSDK, the common start of the Mob SDKs (SMSSDK, ShareSDK): init has
// nothing to set up here.
package com.mob;

import android.content.Context;

public class MobSDK {
    public static void init(Context context) {
    }
}
