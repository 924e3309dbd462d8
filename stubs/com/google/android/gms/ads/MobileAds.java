// Stand-in for Google Mobile Ads' entry point (com.google.android.gms.ads.MobileAds): there is no ad service to set up here.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context) {
        Log.d("MobileAds", "initialized (stand-in: no ad service)");
    }
}
