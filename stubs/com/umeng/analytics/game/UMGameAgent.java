// Stand-in for the Umeng game analytics agent: keeps events, payments and errors (each under the
// signed-in profile), the profile and the session from resume to pause, and logs what it keeps.
package com.umeng.analytics.game;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UMGameAgent {
    private static final String TAG = "UMGameAgent";
    private static final List<String> kept = new ArrayList<>();
    private static MobclickAgent.EScenarioType scenario;
    private static String profile;
    private static long sessionStart;

    private static void keep(String record) {
        // Records stay only in this list and the log, whereas the Umeng agent sends its data to
        // Umeng's servers.
        kept.add(record);
        Log.i(TAG, record);
    }

    public static void setScenarioType(Context context, MobclickAgent.EScenarioType type) {
        scenario = type;
        keep("scenario " + scenario);
    }

    public static void init(Context context) {
        keep("init " + context.getPackageName());
    }

    public static void onEvent(Context context, String id, Map<String, ?> args) {
        keep("event " + id + " " + (args == null ? "{}" : new TreeMap<>(args)) + " profile " + profile);
    }

    public static void pay(double money, String item, int number, double price, int source) {
        keep("pay " + money + " for " + number + " x " + item + " at " + price + " source " + source + " profile " + profile);
    }

    public static void reportError(Context context, String error) {
        keep("error " + error + " profile " + profile);
    }

    public static void onProfileSignIn(String id) {
        profile = id;
        keep("sign in " + profile);
    }

    public static void onProfileSignOff() {
        keep("sign off " + profile);
        profile = null;
    }

    public static void onResume(Context context) {
        sessionStart = SystemClock.elapsedRealtime();
        keep("session start " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        keep("session end " + context.getClass().getSimpleName() + " after " + (SystemClock.elapsedRealtime() - sessionStart) + " ms");
    }
}
