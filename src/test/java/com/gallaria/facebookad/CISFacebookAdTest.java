/*
 * Drives the video ad protocol through load, readiness, show, finish and close, advancing the main
 * looper's clock to make timed events fire. Each test starts the app, names placements with
 * InitPlacements, then reads the OnVideoAdLoad, OnVideoAdShow and OnVideoAdFinish messages sent to
 * Unity. The @After step clears the SDK's static flags and the CISFacebookAd singleton, so no
 * loaded ad or init state carries into the next test.
 */
package com.gallaria.facebookad;

import android.app.AlertDialog;

import com.gallaria.cisframework.AppTestBase;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.gallaria.facebookad.CISFacebookAdProtocol.PROTOCOL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CISFacebookAdTest extends AppTestBase {

    @After
    public void resetAdStatics() throws Exception {
        resetStatic(com.facebook.ads.AudienceNetworkAds.class, "initialized");
        resetStatic(com.facebook.ads.AdSettings.class, "debugBuild");
        resetStatic(CISFacebookAd.class, "mInstance");
    }

    /** Time passes: a load takes the stand-in a second, its video 30 seconds, and an ad is valid an hour. */
    private static void pass(int seconds) {
        // Runs every main-looper task that falls due within the given seconds, so delayed
        // callbacks such as a finished load fire in order.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** The user taps the ad's Close button. */
    private static void closeAd() {
        // Only the most recent dialog is read, so this assumes the ad's dialog was the last one
        // shown.
        AlertDialog ad = (AlertDialog) ShadowDialog.getLatestDialog();
        ad.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling after the click lets the close callback posted to the main looper run before the
        // test checks the results.
        ShadowLooper.idleMainLooper();
    }

    private static boolean ready() {
        return call(msg(PROTOCOL, "IsVideoAdReady", 90)).get("ready").getAsBoolean();
    }

    private static void placements(String... ids) {
        send(msg(PROTOCOL, "InitPlacements", 80, "videoPlacements", ids));
    }

    @Test
    public void firstPlacementLoadsShowsAndFinishesWhenTheVideoCompletes() {
        start();
        send(msg(PROTOCOL, "SDKInit", 1, "data", map("DebugBuild", true)));
        placements("p1", "p2");
        assertFalse(ready());
        // Set again while the first load is pending: the new ad still loads.
        placements("p1", "p2");
        // One second is enough for a single load; the check below sees p1, the first placement
        // listed.
        pass(1);
        JsonObject load = lastUnity("OnVideoAdLoad");
        assertTrue(load.get("success").getAsBoolean());
        assertEquals("p1", load.get("placement").getAsString());
        assertTrue(ready());

        send(msg(PROTOCOL, "ShowVideoAd", 2, "placement", "p1"));
        assertEquals("p1", lastUnity("OnVideoAdShow").get("placement").getAsString());
        // After 30 seconds the video completes, so finish reports success before the user has
        // closed the ad.
        pass(30);
        assertTrue(lastUnity("OnVideoAdFinish").get("success").getAsBoolean());
        closeAd();
        // Closing after completion sends no second finish, and the ad that was shown is no longer
        // ready.
        assertEquals(1, unity("OnVideoAdFinish").size());
        assertFalse(ready());
    }

    @Test
    public void secondLoadWhilePendingIsDroppedAndInvalidatedAdIsReplaced() {
        start();
        placements("p1");
        // InitPlacements has already started a load, so this request arrives while that load is
        // pending and is dropped; after one second there is just one load message.
        send(msg(PROTOCOL, "LoadVideoAd", 1));
        pass(1);
        assertEquals(1, unity("OnVideoAdLoad").size());

        // An hour later the loaded ad has expired, so ready is false, and a fresh LoadVideoAd
        // yields a second load message.
        pass(3600);
        assertFalse(ready());
        send(msg(PROTOCOL, "LoadVideoAd", 2));
        pass(1);
        assertEquals(2, unity("OnVideoAdLoad").size());
        assertTrue(ready());

        // An empty placement list leaves nothing to load, so the next load reports failure and
        // nothing is ready.
        placements();
        pass(1);
        assertFalse(lastUnity("OnVideoAdLoad").get("success").getAsBoolean());
        assertFalse(ready());
    }

    @Test
    public void showWithNothingLoadedOrClosedBeforeCompletionFinishesWithoutSuccess() {
        start();
        // With nothing loaded, show answers at once with a failed finish that still names the
        // requested placement.
        send(msg(PROTOCOL, "ShowVideoAd", 1, "placement", "p1"));
        JsonObject none = lastUnity("OnVideoAdFinish");
        assertFalse(none.get("success").getAsBoolean());
        assertEquals("p1", none.get("placement").getAsString());

        placements("p1");
        pass(1);
        send(msg(PROTOCOL, "ShowVideoAd", 2, "placement", "p1"));
        // 29 seconds is one short of the video's length, so closing now ends the ad before
        // completion and the second finish reports failure; the extra second shows no late success
        // follows.
        pass(29);
        closeAd();
        pass(1);
        List<JsonObject> finishes = unity("OnVideoAdFinish");
        assertEquals(2, finishes.size());
        assertFalse(finishes.get(1).get("success").getAsBoolean());
    }
}
