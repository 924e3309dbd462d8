/*
 * Bridges a message dispatcher to the Audience Network rewarded video SDK, keeping a single
 * rewarded ad for one placement. onCreate stores this object in a static field and registers it
 * under PROTOCOL, and onActivityCreated stores the activity that later ads are built with. An
 * SDKInit message sets the debug flag, then InitPlacements initializes the SDK if it is not yet
 * initialized, builds the ad and starts loading it. Listener callbacks report load, show and
 * finish events back through the dispatcher. m_videoOnLoading and m_isRewardedVideoCompleted are
 * shared between the command methods and those callbacks.
 */
package com.gallaria.facebookad;

import android.app.Activity;
import android.app.Application;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.ICIScustomSDK;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import java.util.HashMap;

public class CISFacebookAd extends CISFacebookAdProtocol implements ICIScustomSDK {

	private RewardedVideoAd rewardedVideoAd;
	/**
	 * Tells the close callback whether a completion was already reported; it is reset on creation,
	 * load, error and impression so one ad view yields one finish event.
	 */
	private Boolean m_isRewardedVideoCompleted = false;
	private Boolean m_videoOnLoading = false;
	private Activity m_mainActivity = null;
	private String m_placementId = null;

	private Boolean m_debugBuild = false;

	/**
	 * A missing "DebugBuild" key keeps the previous flag; a non-Boolean value throws
	 * ClassCastException, which processMessage logs. The flag only takes effect in
	 * Receive_InitPlacements, so SDKInit must come first.
	 */
	void Receive_SDKInit(HashMap data) {
		if (data == null)
			return;

		Boolean dbg = (Boolean) data.get("DebugBuild");
		if (dbg != null)
			m_debugBuild = dbg;
	}

	void Receive_InitPlacements(String[] placements) {
		// Only the first placement is used; a null or empty array gives a null id, which is still
		// passed to the RewardedVideoAd constructor.
		String placementId = (placements != null && placements.length > 0) ? placements[0] : null;

		Log(" placementId " + placementId);
		mInstance.m_placementId = placementId;

		Log("debug build: " + m_debugBuild);
		AdSettings.setDebugBuild(m_debugBuild);

		// The init listener only logs, and the ad is created right below without waiting for
		// onInitialized.
		if (! AudienceNetworkAds.isInitialized(mInstance.m_mainActivity)) {

			AudienceNetworkAds.InitListener listener = new AudienceNetworkAds.InitListener() {
				@Override
				public void onInitialized(AudienceNetworkAds.InitResult initResult) {
					Log("AudienceNetworkAds -> onInitialized(): " + initResult.getMessage());
				}
			};

			AudienceNetworkAds
					.buildInitSettings(mInstance.m_mainActivity)
					.withInitListener(listener)
					.initialize();

			Log("AudienceNetworkAds.initialize");
		}

		// Each InitPlacements call destroys any current ad and builds a new one for the new id.
		mInstance.CreateRewardVideoAd();

	}

	/**
	 * The placement argument is ignored because there is only one ad.
	 */
	void Receive_LoadVideoAd(String placement) {
		this.loadVideoAd();
	}

	private void loadVideoAd() {
		if (rewardedVideoAd == null)
			return;

		// Stops a second loadAd while a request is pending. The flag is cleared in onError and
		// onAdLoaded, and when the ad is destroyed.
		if (m_videoOnLoading) return;

		// A loaded, still valid ad is left as is; a loaded but invalidated one is rebuilt, and
		// CreateRewardVideoAd calls back into this method to load it.
		if (! rewardedVideoAd.isAdLoaded()) {
			m_videoOnLoading = true;

			Log("rewardedVideoAd.loadAd()");
			rewardedVideoAd.loadAd();
		}
		else if (rewardedVideoAd.isAdInvalidated()) {
			// If loaded ad was expired, reload it.
			CreateRewardVideoAd();
		}
	}

	/**
	 * When no ad is ready, a failed finish is sent at once, carrying the caller's placement.
	 */
	void Receive_ShowVideoAd(String placement) {
		if (this.isVideoAdReady())
			rewardedVideoAd.show();
		else
			Send_OnVideoAdFinish(PROTOCOL, false, placement);
	}

	/**
	 * Returning null makes processMessageCall answer GetSDKId with null.
	 */
	CISApiDispatcher.CISApiMessage Receive_GetSDKId() {
		return null;
	}

	CISApiDispatcher.CISApiMessage Receive_IsVideoAdReady(String placement) {
		return Ret_IsVideoAdReadyRet(PROTOCOL, this.isVideoAdReady());
	}

	boolean isVideoAdReady() {
		// Ready means the ad exists, has loaded, and has not been invalidated since.
		return (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded() && ! rewardedVideoAd.isAdInvalidated());
	}

	private void CreateRewardVideoAd() {

		// The old ad is destroyed first so its listener stops sending events for a replaced ad. A
		// load it had pending never answers, so the flag is cleared with it.
		if (rewardedVideoAd != null) {
			rewardedVideoAd.destroy();
			rewardedVideoAd = null;
			m_videoOnLoading = false;
		}

		m_isRewardedVideoCompleted = false;

		// Needs m_mainActivity from onActivityCreated and m_placementId from
		// Receive_InitPlacements.
		rewardedVideoAd = new RewardedVideoAd(m_mainActivity, m_placementId);
		rewardedVideoAd.setAdListener(new RewardedVideoAdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {
				Log("Rewarded video ad failed to load: " + adError.getErrorMessage());

				// The placement comes from the ad itself, not from the request.
				Send_OnVideoAdLoad(PROTOCOL, false, ad.getPlacementId());

				m_videoOnLoading = false;
				m_isRewardedVideoCompleted = false;

			}

			@Override
			public void onAdLoaded(Ad ad) {
				m_videoOnLoading = false;
				m_isRewardedVideoCompleted = false;
				Send_OnVideoAdLoad(PROTOCOL, true, ad.getPlacementId());

				Log("Rewarded video ad is loaded and ready to be displayed!");
			}

			@Override
			public void onAdClicked(Ad ad) {
				Log(" Rewarded video ad clicked!");
			}

			@Override
			public void onLoggingImpression(Ad ad) {
				Log("Rewarded video ad impression logged! (start playing)");

				Send_OnVideoAdShow(PROTOCOL, ad.getPlacementId());

				m_isRewardedVideoCompleted = false;
			}

			@Override
			public void onRewardedVideoCompleted() {
				Log("Rewarded video completed!");

				m_isRewardedVideoCompleted = true;
				// The finish event has a null placement, so the message carries no placement
				// property.
				Send_OnVideoAdFinish(PROTOCOL, true, null);
			}

			@Override
			public void onRewardedVideoClosed() {
				Log("Rewarded video ad closed! m_isRewardedVideoCompleted = " + m_isRewardedVideoCompleted.toString());

				// After completion the close sends nothing more, so a full view gives one success
				// finish; closing early gives one failure finish.
				if(!m_isRewardedVideoCompleted) {
					Send_OnVideoAdFinish(PROTOCOL, false, null);
				}
			}
		});
		this.loadVideoAd();
	}

	private static CISFacebookAd mInstance = null;

	@Override
	public void onCreate(Application app) {

		mInstance = this;
		CISApiDispatcher.RegistReceiver(PROTOCOL, mInstance);

		if (AudienceNetworkAds.isInAdsProcess(app)) {
			return;
		}

	}

	@Override
	public void onActivityCreated(Activity activity) {
		m_mainActivity = activity;
	}

	@Override
	public void onActivityStarted(Activity activity) {

	}

	@Override
	public void onActivityResumed(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Runs for any destroyed activity. With the ad gone, loadVideoAd returns early until a new
		// InitPlacements builds another one.
		if (rewardedVideoAd != null) {
			rewardedVideoAd.destroy();
			rewardedVideoAd = null;
			m_videoOnLoading = false;
		}
	}
}
