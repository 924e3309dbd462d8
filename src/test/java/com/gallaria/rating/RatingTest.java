/*
 * Tests LaunchPlatformRating on CISRating.PROTOCOL by platform number. Platform 2 opens Google
 * Play's market link when an app handles market VIEW links; otherwise it opens the web page when
 * something handles https, and fails when neither is handled. Platform 3 opens TapTap's review
 * link when com.taptap is installed, and its download page otherwise. Platform 1 and the in-game
 * rating calls are answered as unavailable with status 3. Every link names the app's own package,
 * com.gallaria.jiangnan, and never the appId sent.
 */
package com.gallaria.rating;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.gallaria.cisframework.AppTestBase;
import com.gallaria.cisframework.CISActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class RatingTest extends AppTestBase {
    /**
     * Each test sets this before rate(), which reads the activities it started.
     */
    private CISActivity activity;

    /** An app that is installed and, with a scheme, opens VIEW links of it. */
    private static void install(String pkg, String scheme) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        pm.installPackage(info);
        // With no scheme only the package is installed: enough for an installed check, but no VIEW
        // link resolves to it.
        if (scheme != null) {
            ComponentName viewer = new ComponentName(pkg, pkg + ".Viewer");
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            // The viewer activity is registered, then given the filter that lets VIEW links of the
            // scheme resolve to it.
            pm.addActivityIfNotPresent(viewer);
            pm.addIntentFilterForActivity(viewer, filter);
        }
    }

    /** Asks for a platform's rating; returns the status sent back and the page opened (or null). */
    private String rate(int platform) {
        send(msg(CISRating.PROTOCOL, "LaunchPlatformRating", 1, "appId", "ignored", "platform", platform));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        return lastUnity("LaunchPlatformRatingRet").get("status").getAsInt() + " " + (opened == null ? null : opened.getData());
    }

    @Test
    public void googlePlayOpensTheStoreAppOnThisPackage() {
        activity = start().get();
        install("com.android.vending", "market");
        assertEquals("0 market://details?id=com.gallaria.jiangnan", rate(2));
    }

    @Test
    public void googlePlayFallsBackToTheWebPageThenFails() {
        activity = start().get();
        // Nothing handles market or https links: status 1 and nothing opened.
        assertEquals("1 null", rate(2));
        install("com.android.browser", "https");
        // Once a browser handles https, the web page opens with status 2.
        assertEquals("2 https://play.google.com/store/apps/details?id=com.gallaria.jiangnan", rate(2));
    }

    @Test
    public void taptapReviewsWhenInstalledElseOpensItsDownloadPage() {
        activity = start().get();
        // Without TapTap installed, status 2 and its http download page.
        assertEquals("2 http://d.taptap.com/latest?identifier=com.gallaria.jiangnan", rate(3));
        install("com.taptap", null);
        // The package alone, with no link filter, is enough for status 0 and the taptap review
        // link.
        assertEquals("0 taptap://taptap.com/app?identifier=com.gallaria.jiangnan&tab_name=review&source=outer", rate(3));
    }

    @Test
    public void appStoreAndInGameRatingAreUnavailable() {
        activity = start().get();
        assertEquals("3 null", rate(1));
        send(msg(CISRating.PROTOCOL, "LaunchInGameRating", 2));
        send(msg(CISRating.PROTOCOL, "LaunchInGameReview", 3, "appId", "x"));
        assertEquals(3, lastUnity("LaunchInGameRatingRet").get("status").getAsInt());
        assertEquals(3, lastUnity("LaunchInGameReviewRet").get("status").getAsInt());
        assertFalse(call(msg(CISRating.PROTOCOL, "IsSupportInGameRating", 4)).get("res").getAsBoolean());
    }
}
