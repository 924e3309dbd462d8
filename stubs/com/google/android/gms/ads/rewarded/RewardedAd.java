// Stand-in for Google Mobile Ads' rewarded ad (com.google.android.gms.ads.rewarded.RewardedAd): no ad is fetched.
// A load takes a second; the ad shows as a dialog whose video earns the reward after 30 seconds and
// which the user leaves with its Close button. Callbacks come back on the main looper.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    static final long LOAD_MS = 1000, VIDEO_MS = 30000;
    static final int ERROR_INVALID_REQUEST = 1, ERROR_NOT_LOADED = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        handler.postDelayed(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                callback.onRewardedAdFailedToLoad(ERROR_INVALID_REQUEST);
            } else {
                loaded = true;
                callback.onRewardedAdLoaded();
            }
        }, LOAD_MS);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** An ad is shown once: afterwards it is no longer loaded. */
    public void show(Activity activity, RewardedAdCallback callback) {
        if (!loaded) {
            handler.post(() -> callback.onRewardedAdFailedToShow(ERROR_NOT_LOADED));
            return;
        }
        loaded = false;
        Runnable reward = () -> callback.onUserEarnedReward(new RewardItem());
        new AlertDialog.Builder(activity).setTitle("Rewarded ad").setMessage(adUnitId).setCancelable(false)
                .setNegativeButton("Close", (dialog, which) -> {
                    handler.removeCallbacks(reward);
                    callback.onRewardedAdClosed();
                }).show();
        handler.post(callback::onRewardedAdOpened);
        handler.postDelayed(reward, VIDEO_MS);
    }
}
