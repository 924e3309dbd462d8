// Stand-in for Audience Network's settings (com.facebook.ads.AdSettings): a debug build gets test ads.
package com.facebook.ads;

public class AdSettings {
    static boolean debugBuild;

    public static void setDebugBuild(boolean debugBuild) {
        AdSettings.debugBuild = debugBuild;
    }
}
