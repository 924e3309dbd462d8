/*
 * Tests the Mob bridge on two protocols: SMS verification (init, getCountryCode, getCode, uninit)
 * through SMSSDK, and sharing through OnekeyShare. Each SMS reply carries the request's message id
 * in "@MID", so an answer can be matched to its request. SMS requests are answered only between
 * init and uninit. A repeated init adds no second answer, and an init after the activity is
 * rebuilt answers again. SMSSDK's static handlers list is reset after each test so one test's
 * handlers cannot answer another's requests.
 */
package com.gallaria.mob;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.gallaria.cisframework.AppTestBase;
import com.gallaria.cisframework.CISActivity;
import com.google.gson.JsonObject;

import cn.smssdk.SMSSDK;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CISMobSDKTest extends AppTestBase {
    private static final String SMS = CISMobSDK.PROTOCOL_SMS;
    private static final String SHARE = CISMobSDK.PROTOCOL_SHARE;

    /** The stand-in SMSSDK keeps its registered handlers in a static list. */
    @After
    public void dropSmsHandlers() throws Exception {
        resetStatic(SMSSDK.class, "handlers");
    }

    @Test
    public void smsCountriesAndCodeAnswerTheirRequests() {
        ActivityController<CISActivity> main = start();
        send(msg(SMS, "init", 1, "id", "key", "token", "secret"));
        send(msg(SMS, "getCountryCode", 2));
        // The first zone in the country list is 86.
        assertEquals("86", lastUnity("countryCode").getAsJsonArray("zones").get(0)
                .getAsJsonObject().get("zone").getAsString());
        send(msg(SMS, "getCode", 3, "zone", "86", "phone", "13800138000"));
        JsonObject result = lastUnity("getCodeResult");
        // The reply's @MID is the request's id 3.
        assertEquals(3, result.get("@MID").getAsLong());
        assertTrue(result.get("success").getAsBoolean());
        // The activity is destroyed and created again: the next init registers again.
        main.pause().stop().destroy();
        start();
        send(msg(SMS, "init", 4, "id", "key", "token", "secret"));
        send(msg(SMS, "getCode", 5, "zone", "86", "phone", "13800138000"));
        // The new registration answers, with the request's id 5.
        assertEquals(5, lastUnity("getCodeResult").get("@MID").getAsLong());
        send(msg(SMS, "uninit", 6));
        send(msg(SMS, "getCode", 7, "zone", "86", "phone", "13800138000"));
        // Only ids 3 and 5 were answered; after uninit the request with id 7 gets no
        // getCodeResult.
        assertEquals(2, unity("getCodeResult").size());
    }

    @Test
    public void smsBranches() {
        start();
        send(msg(SMS, "init", 1, "id", "key", "token", "secret"));
        // A second init registers no second handler: one answer per request.
        send(msg(SMS, "init", 2, "id", "other", "token", "other"));
        send(msg(SMS, "getCountryCode", 3));
        // Two inits, one countryCode reply.
        assertEquals(1, unity("countryCode").size());
        // Without a zone or a phone no request is made and nothing is answered.
        send(msg(SMS, "getCode", 4, "phone", "13800138000"));
        // lastUnity gives null when no reply of that method was sent.
        assertNull(lastUnity("getCodeResult"));
        // A number that breaks its zone's rule answers the error's status.
        send(msg(SMS, "getCode", 6, "zone", "86", "phone", "12345"));
        JsonObject bad = lastUnity("getCodeResult");
        // Even the failure's reply carries its request's id, 6.
        assertEquals(6, bad.get("@MID").getAsLong());
        assertFalse(bad.get("success").getAsBoolean());
        assertEquals(400, bad.get("code").getAsInt());
    }

    @Test
    public void shareOpensThePlatformAndReportsItsResult() {
        CISActivity activity = start().get();
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        send(msg(SHARE, "shareToQQ", 1, "title", "T", "text", "Play", "imagePath", "/sdcard/a.png",
                "site", "S", "titleUrl", "https://example.com/t", "siteUrl", "https://example.com"));
        // QQ's package is installed, so OnekeyShare starts its share screen and reports completion
        // with the platform name "QQ".
        assertEquals("QQ", lastUnity("OnShareComplete").get("platformName").getAsString());
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", shared.getPackage());
        // The titleUrl is appended to the text after a newline; the site URL is not in the text.
        assertEquals("Play\nhttps://example.com/t", shared.getStringExtra(Intent.EXTRA_TEXT));
        // Without Twitter's app the share fails, naming the platform.
        send(msg(SHARE, "shareToTwitter", 2, "title", "T", "text", "Play", "site", "S"));
        assertEquals("Twitter", lastUnity("OnShareError").get("platformName").getAsString());
        // The failed share starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
