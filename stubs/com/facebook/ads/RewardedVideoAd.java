// Stand-in for Audience Network's rewarded video ad (com.facebook.ads.RewardedVideoAd): no ad is fetched.
// A load takes a second and a loaded ad is invalidated an hour later; the ad shows as a dialog whose
// video completes after 30 seconds and which the user leaves with its Close button. Callbacks come back
// on the main looper.
package com.facebook.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class RewardedVideoAd implements Ad {
    static final long LOAD_MS = 1000, VIDEO_MS = 30000, VALID_MS = 3600000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String placementId;
    private RewardedVideoAdListener listener;
    private long loadedAt = -1;
    private AlertDialog dialog;

    public RewardedVideoAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.postDelayed(() -> {
            if (placementId == null || placementId.isEmpty()) {
                listener.onError(this, new AdError("no placement id"));
            } else {
                loadedAt = SystemClock.uptimeMillis();
                listener.onAdLoaded(this);
            }
        }, LOAD_MS);
    }

    public boolean isAdLoaded() {
        return loadedAt >= 0;
    }

    public boolean isAdInvalidated() {
        return isAdLoaded() && SystemClock.uptimeMillis() - loadedAt >= VALID_MS;
    }

    /** An ad is shown once: afterwards it is no longer loaded. */
    public void show() {
        if (!isAdLoaded()) {
            handler.post(() -> listener.onError(this, new AdError("no ad loaded")));
            return;
        }
        loadedAt = -1;
        Runnable complete = () -> listener.onRewardedVideoCompleted();
        dialog = new AlertDialog.Builder(context).setTitle(AdSettings.debugBuild ? "Rewarded video (test ad)" : "Rewarded video")
                .setMessage(placementId).setCancelable(false)
                .setNegativeButton("Close", (d, which) -> {
                    handler.removeCallbacks(complete);
                    listener.onRewardedVideoClosed();
                }).show();
        handler.post(() -> listener.onLoggingImpression(this));
        handler.postDelayed(complete, VIDEO_MS);
    }

    /** No callback comes after this. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        loadedAt = -1;
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
