/*
 * Tests the video ad protocol through the dispatcher as the game uses it. Requests go in with send
 * and call, and results are read from the messages the Unity side received. Load and reward waits
 * are covered by moving the main looper's clock, so no real time passes. The tests cover a full
 * load, show and rewarded close, duplicate and failing loads, and showing with nothing loaded.
 */
package com.gallaria.admob;

import android.app.AlertDialog;

import com.gallaria.cisframework.AppTestBase;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static com.gallaria.admob.CISAdMob.PROTOCOL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CISAdMobTest extends AppTestBase {
    /**
     * The placement reported for a load when SDKInit sets isTestAd.
     */
    private static final String TEST_UNIT = "ca-app-pub-3940256099942544/5224354917";

    /** Time passes: a load takes the stand-in a second, its video 30 seconds. */
    private static void pass(int seconds) {
        // Moves the main looper's clock and runs what falls due.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** The user taps the ad's Close button. */
    private static void closeAd() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted, so the finish message is there before any assert.
        ShadowLooper.idleMainLooper();
    }

    private static boolean ready() {
        // The id 90 is arbitrary; the reply's ready field says whether an ad is loaded.
        return call(msg(PROTOCOL, "IsVideoAdReady", 90)).get("ready").getAsBoolean();
    }

    private static boolean lastFinish() {
        return lastUnity("OnVideoAdFinish").get("success").getAsBoolean();
    }

    private static void loadAndShow() {
        // Loads, lets the one second pass and shows, leaving the reward wait to the caller.
        send(msg(PROTOCOL, "LoadVideoAd", 10));
        pass(1);
        send(msg(PROTOCOL, "ShowVideoAd", 11));
    }

    @Test
    public void testAdLoadsShowsAndFinishesAfterTheReward() throws InterruptedException {
        start();
        send(msg(PROTOCOL, "SDKInit", 1, "data", map("isTestAd", true)));
        assertTrue(lastUnity("SDKInitResult").get("success").getAsBoolean());
        assertEquals(PROTOCOL, call(msg(PROTOCOL, "GetSDKId", 2)).get("id").getAsString());
        assertFalse(ready());

        send(msg(PROTOCOL, "LoadVideoAd", 3));
        pass(1);
        JsonObject load = lastUnity("OnVideoAdLoad");
        assertTrue(load.get("success").getAsBoolean());
        assertEquals(TEST_UNIT, load.get("placement").getAsString());
        // The game asks from its own thread: the answer already knows of the loaded ad.
        JsonObject[] fromGame = new JsonObject[1];
        // join() makes sure the call has finished before its answer is checked. The call runs on a
        // thread other than the main looper's.
        Thread game = new Thread(() -> fromGame[0] = call(msg(PROTOCOL, "IsVideoAdReady", 5)));
        game.start();
        game.join();
        assertTrue(fromGame[0].get("ready").getAsBoolean());
        assertTrue(ready());

        send(msg(PROTOCOL, "ShowVideoAd", 4));
        assertEquals(TEST_UNIT, lastUnity("OnVideoAdShow").get("placement").getAsString());
        // The full 30 seconds pass with the ad still open, and no finish is reported until the
        // user closes it.
        pass(30);
        assertTrue(unity("OnVideoAdFinish").isEmpty());
        closeAd();
        assertTrue(lastFinish());
        assertFalse(ready());

        // The next ad closed before its reward does not inherit this one's.
        loadAndShow();
        // Closed one second short of the reward; the later second then checks that no reward
        // arrives once the ad is closed.
        pass(29);
        closeAd();
        pass(1);
        assertFalse(lastFinish());
    }

    @Test
    public void secondLoadWhilePendingIsDroppedAndNoUnitIdFailsToLoad() {
        start();
        send(msg(PROTOCOL, "SDKInit", 1, "data", map("AdUnitIdVideo", "unit-1")));
        send(msg(PROTOCOL, "LoadVideoAd", 2));
        // The second load comes before the first is answered and gets no answer of its own, so
        // only one load message arrives.
        send(msg(PROTOCOL, "LoadVideoAd", 3));
        pass(1);
        assertEquals(1, unity("OnVideoAdLoad").size());
        // The answer cleared the pending load: the next request is taken.
        send(msg(PROTOCOL, "LoadVideoAd", 4));
        pass(1);
        assertEquals(2, unity("OnVideoAdLoad").size());

        // A new SDKInit with empty data drops the earlier unit id, so the next load fails and has
        // no placement.
        send(msg(PROTOCOL, "SDKInit", 5, "data", map()));
        send(msg(PROTOCOL, "LoadVideoAd", 6));
        pass(1);
        JsonObject failed = lastUnity("OnVideoAdLoad");
        assertFalse(failed.get("success").getAsBoolean());
        assertFalse(failed.has("placement"));
    }

    @Test
    public void showWithNothingLoadedFinishesWithoutSuccess() {
        start();
        send(msg(PROTOCOL, "SDKInit", 1, "data", map("isTestAd", true)));
        send(msg(PROTOCOL, "ShowVideoAd", 2));
        assertFalse(lastFinish());
        assertTrue(unity("OnVideoAdShow").isEmpty());
    }
}
