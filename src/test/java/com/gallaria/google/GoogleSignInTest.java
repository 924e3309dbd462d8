/*
 * Tests Google sign-in: a StartGoogleSingin message makes the app start a sign-in screen for a
 * result, and the result delivered back to the activity becomes an OnSigninResult message for
 * Unity. Sign-out is confirmed by a log line under the tag CISGoogle. The singleton and client id
 * statics are cleared after each test.
 */
package com.gallaria.google;

import android.app.Activity;
import android.content.Intent;

import com.gallaria.cisframework.AppTestBase;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GoogleSignInTest extends AppTestBase {

    @After
    public void resetSignInStatics() throws Exception {
        resetStatic(CISGoogleSignIn.class, "s_instance", "clientID");
    }

    /** Unity asks to sign in; returns the screen the app started for a result. */
    private static ShadowActivity.IntentForResult startSignIn(Activity activity) {
        send(msg(CISGoogleSignIn.PROTOCOL, "StartGoogleSingin", 1));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static Intent account() {
        return new Intent().putExtra("id", "42").putExtra("email", "p@example.com").putExtra("idToken", "tok");
    }

    @Test
    public void signInScreenResultReachesUnityAndSignOutCompletes() {
        Activity activity = start().get();
        ShadowActivity.IntentForResult screen = startSignIn(activity);
        // Only results carrying this request code are handled, as the second test shows.
        assertEquals(9001, screen.requestCode);
        // The id token is asked for the client id of the config.
        assertEquals("sample-client-id.apps.example", screen.intent.getStringExtra("idTokenClientId"));

        // An OK result with id, email and token extras gives a successful result; in the message
        // the email field is named mail.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, account());
        JsonObject result = lastUnity("OnSigninResult");
        assertTrue(result.get("success").getAsBoolean());
        assertEquals("42", result.get("id").getAsString());
        assertEquals("tok", result.get("token").getAsString());
        assertEquals("p@example.com", result.get("mail").getAsString());

        send(msg(CISGoogleSignIn.PROTOCOL, "GoogleSignOut", 2));
        assertTrue(ShadowLog.getLogsForTag("CISGoogle").stream().anyMatch(l -> l.msg.equals("signout complete")));
    }

    @Test
    public void otherRequestCodesAreIgnoredAndAResultWithoutAccountFails() {
        Activity activity = start().get();
        Intent other = new Intent("other.screen");
        // A screen started with request code 1 gets an OK result with an account, yet no sign-in
        // result is sent.
        activity.startActivityForResult(other, 1);
        shadowOf(activity).receiveResult(other, Activity.RESULT_OK, account());
        assertTrue(unity("OnSigninResult").isEmpty());

        ShadowActivity.IntentForResult screen = startSignIn(activity);
        // A cancelled result with no extras fails and carries no id.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, new Intent());
        JsonObject result = lastUnity("OnSigninResult");
        assertFalse(result.get("success").getAsBoolean());
        assertFalse(result.has("id"));
    }
}
