/*
 * Exercises the Facebook SDK protocol: login, share and analytics requests arrive as messages, and
 * their results come from answering the activity that the module started for a result. The back
 * helper plays that screen's answer. Tests then read the onLoginResult or ShareResult messages
 * sent to Unity and query state through IsLogined and GetCurrentAccessToken. Analytics events are
 * read from the static list kept by AppEventsLogger. The @After step clears the token, profile,
 * login manager, SDK and event statics, so no test depends on another's state.
 */
package com.gallaria.facebooksdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;
import com.gallaria.cisframework.AppTestBase;
import com.gallaria.cisframework.CISActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FacebookSDKTest extends AppTestBase {
    private static final String FB = CISFacebookSDK.PROTOCOL;
    private static final String IMAGE = "src/main/res/drawable/app_icon.png";

    /**
     * Controller of the main activity returned by start(); back() reads it, so every test that
     * answers a screen assigns it first.
     */
    private ActivityController<CISActivity> main;

    /** The screen last started for a result returns this code with these string extras. */
    private Intent back(int resultCode, String... extras) {
        // Takes the next pending request, so each call to back() consumes one screen in the order
        // the screens were started.
        ShadowActivity.IntentForResult screen = shadowOf(main.get()).getNextStartedActivityForResult();
        Intent data = new Intent();
        // Extras come as key and value pairs, so the array must hold an even count of strings.
        for (int i = 0; i < extras.length; i += 2) {
            data.putExtra(extras[i], extras[i + 1]);
        }
        // Delivering the result to the activity is what routes it into the SDK's callback; the
        // started intent is returned so tests can check which screen it was.
        shadowOf(main.get()).receiveResult(screen.intent, resultCode, data);
        return screen.intent;
    }

    private static boolean logined() {
        return call(msg(FB, "IsLogined", 90)).get("logined").getAsBoolean();
    }

    private static AppEventsLogger.Event lastEvent() {
        List<AppEventsLogger.Event> events = AppEventsLogger.events;
        // Fails on an empty list, so callers use it only after an event has been logged.
        return events.get(events.size() - 1);
    }

    @Test
    public void loginSignsInWithTheScreensResultAndLogsOut() {
        main = start();
        // IsInitialized already answers true right after start, before any init message is sent.
        assertTrue(call(msg(FB, "IsInitialized", 1)).get("inited").getAsBoolean());
        send(msg(FB, "init", 2));
        send(msg(FB, "InitLogin", 3));
        assertFalse(logined());
        // Before login, the token answer carries no UserId field.
        assertFalse(call(msg(FB, "GetCurrentAccessToken", 8)).has("UserId"));
        send(msg(FB, "LoginRequest", 4, "permission", List.of("public_profile", "email")));
        // The login screen answers OK with the account's id, token and name, which become both the
        // login result and the current token.
        Intent screen = back(Activity.RESULT_OK, "userId", "1001", "token", "tok", "name", "Ann");
        assertEquals(LoginManager.ACTION_LOGIN, screen.getAction());

        JsonObject result = lastUnity("onLoginResult");
        assertTrue(result.get("success").getAsBoolean());
        assertEquals("1001", result.get("userId").getAsString());
        assertEquals("tok", result.get("token").getAsString());
        assertEquals("Ann", result.get("username").getAsString());
        JsonObject token = call(msg(FB, "GetCurrentAccessToken", 5));
        assertEquals("1001", token.get("UserId").getAsString());
        assertEquals("tok", token.get("TokenString").getAsString());
        // Both requested permissions are kept on the token.
        assertEquals(2, token.getAsJsonArray("Permissions").size());
        assertTrue(logined());
        send(msg(FB, "Logout", 7));
        assertFalse(logined());
    }

    @Test
    public void sharePhotoReportsSuccessWithTheRequestsId() {
        main = start();
        send(msg(FB, "init", 1));
        send(msg(FB, "InitShare", 2));
        send(msg(FB, "SharePhone", 21, "image", IMAGE));
        // The screen started is the share dialog's; an OK answer reports state 1 along with the
        // request's message id, 21.
        assertEquals(ShareDialog.ACTION_SHARE, back(Activity.RESULT_OK).getAction());
        JsonObject result = lastUnity("ShareResult");
        assertEquals(1, result.get("state").getAsInt());
        assertEquals(21, result.get("@MID").getAsLong());
    }

    @Test
    public void analyticsLogsEventWithValuesAsStrings() {
        start();
        // A special event before InitAnalytics still reaches the logger.
        send(msg(FB, "AnalyticsLogSpecialEvent", 3, "eventType", 5, "data", map("description", "first win")));
        assertEquals("fb_mobile_achievement_unlocked", lastEvent().name);
        send(msg(FB, "InitAnalytics", 1));
        send(msg(FB, "AnalyticsLogEvent", 2, "event", "buy", "data", map("item", "sword", "count", 2)));
        AppEventsLogger.Event event = lastEvent();
        assertEquals("buy", event.name);
        assertEquals("sword", event.params.getString("item"));
        // Numeric values arrive as doubles, so the count 2 is logged as the string 2.0, while
        // string values pass through unchanged.
        assertEquals("2.0", event.params.getString("count"));
    }

    @Test
    public void loginCancelledOrFailedSignsNobodyIn() {
        main = start();
        send(msg(FB, "init", 1));
        send(msg(FB, "InitLogin", 2));
        send(msg(FB, "LoginRequest", 3, "permission", List.of("public_profile")));
        // A cancel without an error extra is reported as cancelled.
        back(Activity.RESULT_CANCELED);
        JsonObject cancelled = lastUnity("onLoginResult");
        assertFalse(cancelled.get("success").getAsBoolean());
        assertTrue(cancelled.get("isCancelled").getAsBoolean());

        send(msg(FB, "LoginRequest", 4, "permission", List.of("public_profile")));
        // A cancel carrying an error extra reports failure with that error text instead.
        back(Activity.RESULT_CANCELED, "error", "network");
        JsonObject failed = lastUnity("onLoginResult");
        assertFalse(failed.get("success").getAsBoolean());
        assertEquals("network", failed.get("error").getAsString());
        assertFalse(logined());
    }

    @Test
    public void shareCancelledOrFailedCarriesEachRequestsId() {
        main = start();
        send(msg(FB, "init", 1));
        send(msg(FB, "SharePhone", 31, "image", IMAGE));
        back(Activity.RESULT_CANCELED);
        send(msg(FB, "SharePhone", 32, "image", IMAGE));
        back(Activity.RESULT_CANCELED, "error", "denied");

        List<JsonObject> results = unity("ShareResult");
        assertEquals(2, results.size());
        // A plain cancel gives state 3 and a cancel with an error gives state 2, and each result
        // carries its own request's id, 31 and 32.
        assertEquals(3, results.get(0).get("state").getAsInt());
        assertEquals(31, results.get(0).get("@MID").getAsLong());
        assertEquals(2, results.get(1).get("state").getAsInt());
        assertEquals("denied", results.get(1).get("error").getAsString());
        assertEquals(32, results.get(1).get("@MID").getAsLong());
    }

    @Test
    public void resultBeforeInitIsIgnored() {
        main = start();
        // Without init and InitLogin the result goes nowhere: no login message is sent and nobody
        // is signed in.
        send(msg(FB, "LoginRequest", 1, "permission", List.of("public_profile")));
        back(Activity.RESULT_OK, "userId", "1001", "token", "tok", "name", "Ann");
        assertNull(lastUnity("onLoginResult"));
        assertFalse(logined());
    }

    @Test
    public void specialEventsOfEachHandledKind() {
        start();
        send(msg(FB, "InitAnalytics", 1));
        // Each row holds the event type, its data, the expected event name, a parameter key and
        // that parameter's value; the loop checks the name and the one parameter.
        Object[][] cases = {
                {1, map("level", "7"), "fb_mobile_level_achieved", "fb_level", "7"},
                {2, map("adType", "video"), "AdClick", "ad_type", "video"},
                {3, map("adType", "banner"), "AdImpression", "ad_type", "banner"},
                {5, map("description", "first win"), "fb_mobile_achievement_unlocked", "fb_description", "first win"},
        };
        for (Object[] c : cases) {
            send(msg(FB, "AnalyticsLogSpecialEvent", 2, "eventType", c[0], "data", c[1]));
            assertEquals(c[2], lastEvent().name);
            assertEquals(c[4], lastEvent().params.getString((String) c[3]));
        }
        // Type 4 carries three fields, and its success flag true is stored as the int 1.
        send(msg(FB, "AnalyticsLogSpecialEvent", 3, "eventType", 4,
                "data", map("contentData", "intro", "contentId", "t1", "success", true)));
        Bundle tutorial = lastEvent().params;
        assertEquals("fb_mobile_tutorial_completion", lastEvent().name);
        assertEquals("intro", tutorial.getString("fb_content"));
        assertEquals("t1", tutorial.getString("fb_content_id"));
        assertEquals(1, tutorial.getInt("fb_success"));

        // Type 0 maps to no event, so the number of logged events must not change.
        int logged = AppEventsLogger.events.size();
        send(msg(FB, "AnalyticsLogSpecialEvent", 4, "eventType", 0, "data", map()));
        assertEquals(logged, AppEventsLogger.events.size());
    }

    @After
    public void resetFacebookStatics() throws Exception {
        resetStatic(AccessToken.class, "current");
        resetStatic(Profile.class, "current", "trackers");
        resetStatic(LoginManager.class, "instance");
        resetStatic(FacebookSdk.class, "initialized");
        resetStatic(AppEventsLogger.class, "events");
    }
}
