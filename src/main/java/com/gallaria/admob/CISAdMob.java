/*
 * Receives lifecycle calls and dispatcher messages for a rewarded video ad, and answers through
 * the base class's send and return helpers. onCreate registers the object with the dispatcher, and
 * onActivityCreated stores the activity that init, load, show and readiness all use, so both must
 * run first. SDKInit picks the ad unit id. LoadVideoAd builds a fresh ad on the UI thread and
 * reports the load result, and ShowVideoAd presents it and reports the finish. The isLoading,
 * isLoaded and isFinished flags are shared between these calls and their UI-thread callbacks.
 */
package com.gallaria.admob;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.ICIScustomSDK;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.HashMap;

/**
 * Bridges the dispatcher's "com.gallaria.admob" messages to a single rewarded ad. Every placement
 * argument resolves to the one ad held in rewardedAd.
 */
public class CISAdMob extends CISAdMobProtocol implements ICIScustomSDK {

    /**
     * Hides the base class's field of the same value; within this class, registration, the SDKInit
     * sdkId and the GetSDKId reply all use it.
     */
    public static final String PROTOCOL = "com.gallaria.admob";
    public static final String TAG = "com.gallaria.admob.CISAdMob";
    /**
     * Ad unit id set by SDKInit and used for every load and every outgoing placement, whatever
     * placement a caller passed; it stays null until SDKInit runs.
     */
    private String tempPlacement;
    /**
     * Set by onActivityCreated; a load, show or readiness request before then throws
     * NullPointerException, which the base class catches and logs.
     */
    private Activity m_activity;
    private Application application;
    private RewardedAd rewardedAd;
    /**
     * Set when the user earns the reward, then read and cleared when the ad closes, so a close
     * without a reward reports failure.
     */
    private boolean isFinished;
    /**
     * Set by the load callback, recomputed by IsVideoAdReady and cleared on close; IsVideoAdReady
     * returns it.
     */
    private boolean isLoaded;
    /**
     * True from an accepted load request until either load callback runs.
     */
    private boolean isLoading;
    private boolean alreadySentFailMessage;

    @Override
    public void onCreate(Application appObject) {
        // Registration must come before any message for PROTOCOL can reach processMessage.
        CISApiDispatcher.RegistReceiver(PROTOCOL,this);
        application = appObject;
    }

    @Override
    public void onActivityCreated(Activity main) {
        m_activity = main;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
    @Override
    public void onActivityPaused(Activity main) {

    }
    @Override
    public void onActivityResumed(Activity main) {

    }
    @Override
    public void onActivityStarted(Activity main) {

    }
    @Override
    public void onActivityStopped(Activity main) {

    }

    @Override
    void Receive_SDKInit(HashMap data) {
        //---Check is test Ad or not---
        boolean isTestAd = data.get("isTestAd") != null ? (boolean) data.get("isTestAd") : false;
        if (isTestAd) {
            Log.d("[CISAdMobJava]", "Using Test Ad");
            tempPlacement = "ca-app-pub-3940256099942544/5224354917"; //test ad unit id.
        } else {
            // A missing AdUnitIdVideo leaves tempPlacement null, and the send helpers then leave
            // the placement key out of their messages.
            tempPlacement = (String) data.get("AdUnitIdVideo");
        }
        //---

        MobileAds.initialize(m_activity);

        // Success is reported as soon as initialize is called, with no completion listener; the
        // sdkId passed is this class's PROTOCOL.
        Send_SDKInitResult(PROTOCOL, true, null);
        Log.d("[CISAdMobJava]", String.format("SDKInit with placement: %s", tempPlacement));
    }

    @Override
    void Receive_InitPlacements(String[] videoPlacements) {

    }

    @Override
    void Receive_LoadVideoAd(String placement) {

        // A second request while one is in flight is dropped without any OnVideoAdLoad message.
        if (isLoading) {
            Log.d("[CISAdMobJava]", String.format("a video with placement %s is loading. Load Request is rejected.", tempPlacement));
            return;
        }
        Log.d("[CISAdMobJava]", String.format("Load VideoAd with placement %s .", tempPlacement));
        // The flag is set before the load is posted, so a request that arrives before it runs is
        // dropped; a load callback clears it.
        isLoading = true;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each load replaces rewardedAd with a new object, so an earlier ad is no longer
                // reachable through GetRewardedAdByPlacement.
                rewardedAd = new RewardedAd(m_activity,
                        tempPlacement);
                RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {

                    @Override
                    public void onRewardedAdLoaded() {
                        isLoaded = true;
                        Send_OnVideoAdLoad(true, tempPlacement);
                        Log.d("[CISAdMobJava]", String.format("LoadVideoResult result: [success] with placement: %s", tempPlacement));
                        isLoading = false;
                    }

                    @Override
                    public void onRewardedAdFailedToLoad(int errorCode) {
                        // On failure isLoaded keeps its earlier value; the error code is only
                        // logged.
                        Send_OnVideoAdLoad(false, tempPlacement);
                        Log.d("[CISAdMobJava]", String.format("LoadVideoResult result: [fail] with placement: %s", tempPlacement));
                        Log.d("[CISAdMobJava]", "ErrStr: " + errorCode);
                        isLoading = false;
                    }
                };
                rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
            }
        });
    }

    @Override
    void Receive_ShowVideoAd(String placement) {
        // The lookup ignores the placement, because only one ad is held.
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RewardedAd ad = GetRewardedAdByPlacement(placement);
                // Both no ad yet and an ad whose isLoaded is false fall to the else branch, which
                // reports a failed finish with no show message.
                if (ad != null && ad.isLoaded()) {
                    RewardedAdCallback adCallback = new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {
                            Send_OnVideoAdShow(tempPlacement);
                        }

                        @Override
                        public void onRewardedAdClosed() {
                            // The result is true only if onUserEarnedReward ran before the close;
                            // a video closed before the reward reports false.
                            if (isFinished) {
                                Send_OnVideoAdFinish(true, tempPlacement);
                            } else {
                                Send_OnVideoAdFinish(false, tempPlacement);
                            }
                            // Clearing isFinished keeps one show's reward from counting for the
                            // next ad.
                            isLoaded = false;
                            isFinished = false;
                        }

                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            isFinished = true;
                        }

                        @Override
                        public void onRewardedAdFailedToShow(int errorCode) {
                            // A failed show reports a failed finish and leaves isLoaded and
                            // isFinished as they are.
                            Send_OnVideoAdFinish(false, tempPlacement);
                        }
                    };
                    rewardedAd.show(m_activity, adCallback);
                } else {
                    Log.d("TAG", "The rewarded ad wasn't loaded yet.");
                    Send_OnVideoAdFinish(false, tempPlacement);
                }
            }
        });
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_IsVideoAdReady(String placement) {
        // Off the UI thread the refresh is only posted, so the returned value can be the one left
        // by the previous load, close or query; on the UI thread it runs before the return.
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RewardedAd ad = GetRewardedAdByPlacement(tempPlacement);
                isLoaded = ad != null && ad.isLoaded();
            }
        });
        return Ret_IsVideoAdReadyRet(isLoaded);
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetSDKId() {
        return Ret_GetSDKIdRet(PROTOCOL);
    }

    /**
     * Returns the single held ad, or null before the first load, for any placement including null.
     */
    private RewardedAd GetRewardedAdByPlacement(String placement) {
        return rewardedAd;
    }
}
