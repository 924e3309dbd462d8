package com.gallaria.rating;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;

/**
 * Handles rating requests that arrive on PROTOCOL. Each platform request gets exactly one status
 * reply; one whose launch throws is answered Failed by the protocol's catch.
 */
public class CISRating extends CISRatingProtocol implements ICIScustomSDK
{
	private Application m_app;
	/**
	 * Set whenever an activity is created or started, and cleared when it is destroyed. The store
	 * launchers dereference it, so an activity must have passed one of those callbacks before a
	 * platform rating request arrives.
	 */
	private Activity currentActivity;

	@Override
	void Receive_LaunchPlatformRating(String appId, Defines.RatingPlatform platform)
	{
		switch (platform) {
			case GooglePlay:
				// Both store launchers receive this app's own package name, not the appId from the
				// message.
				LaunchGooglePlayRating(m_app.getPackageName());
				break;
			case Taptap:
				LaunchTaptapRating(m_app.getPackageName());
				break;
			case AppStore:
				// App Store has no Android path, so it is reported as unavailable rather than
				// failed.
				Send_LaunchPlatformRatingRet(Defines.RatingQueryStatus.SystemUnavailable);
				break;
			default:
				Send_LaunchPlatformRatingRet(Defines.RatingQueryStatus.Failed);
				break;
		}
	}

	private void LaunchGooglePlayRating(String appId)
	{
		Intent intent = new Intent (Intent.ACTION_VIEW);
		intent.setData (Uri.parse ("market://details?id=" + appId));
		// Success means only that the store page was opened, not that the user rated.
		if (intent.resolveActivity (currentActivity.getPackageManager()) != null) {
			currentActivity.startActivity (intent);
			Send_LaunchPlatformRatingRet(Defines.RatingQueryStatus.Success);
		}
		else {
			// With no market handler, the web page is tried with the same intent. The result is
			// AppRequired because the store app is missing.
			intent.setData (Uri.parse ("https://play.google.com/store/apps/details?id=" + appId));
			// 尝试打开gp页呢
			if (intent.resolveActivity (currentActivity.getPackageManager()) != null) {
				currentActivity.startActivity(intent);
				Send_LaunchPlatformRatingRet(Defines.RatingQueryStatus.AppRequired);
			}
			else {
				Send_LaunchPlatformRatingRet(Defines.RatingQueryStatus.Failed);
			}
		}
	}

	private void LaunchTaptapRating(String appId) {
		Intent uriIntent = new Intent(Intent.ACTION_VIEW);
		uriIntent.setData(Uri.parse(
				"taptap://taptap.com/app?identifier=" + appId + "&tab_name=review&source=outer"));

		PackageInfo packageInfo = null;
		try {
			packageInfo = currentActivity.getPackageManager()
					.getPackageInfo("com.taptap", 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Whether the "com.taptap" package is installed decides between the review deep link and
		// the download page. The deep link is started without a resolve check.
		if (packageInfo == null) {
			// TapTap is not installed: open the download page instead
			Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
			downloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			downloadIntent
					.setData(Uri.parse("http://d.taptap.com/latest?identifier=" + appId));
			// This is not resolved first. If nothing handles it, the exception reaches
			// processMessage, which sends Failed.
			currentActivity.startActivity(downloadIntent);

			Send_LaunchPlatformRatingRet(Defines.RatingQueryStatus.AppRequired);
		} else {
			currentActivity.startActivity(uriIntent);
			Send_LaunchPlatformRatingRet(Defines.RatingQueryStatus.Success);
		}
	}

	@Override
	void Receive_LaunchInGameRating()
	{
		// In-game rating and review always answer SystemUnavailable here, and the support query
		// always returns false.
		Send_LaunchInGameRatingRet(Defines.RatingQueryStatus.SystemUnavailable);
	}

    @Override
	CISApiDispatcher.CISApiMessage Receive_IsSupportInGameRating()
	{
		return Ret_IsSupportInGameRatingRet(false);
	}

    @Override
	void Receive_LaunchInGameReview(String appId)
	{
		Send_LaunchInGameReviewRet(Defines.RatingQueryStatus.SystemUnavailable);
	}


	@Override
	public void onCreate(Application app)
	{
        m_app = app;

        // Registered last, so no message is dispatched before m_app is set.
        CISApiDispatcher.RegistReceiver(PROTOCOL, this);
	}

    @Override
    public void onActivityCreated(Activity activity) {
		currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
		currentActivity = activity;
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
		if (currentActivity == activity)
			currentActivity = null;
    }
}
