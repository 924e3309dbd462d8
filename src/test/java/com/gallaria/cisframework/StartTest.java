/*
 * Starts the app through the shared test base and checks three things: the application object
 * holds every configured SDK plus the native bridge, each exactly once; the main activity class is
 * recorded; and native and verification protocol calls answer through the dispatcher.
 */
package com.gallaria.cisframework;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void startInstancesConfiguredSdksAndRegistersNativeAndVerify() {
        // start() launches the app and its main activity; the checks below read the static
        // application fields that this fills.
        start();
        assertSame(RuntimeEnvironment.getApplication(), CISApplication.mApplication);
        // Every SDK class the settings file lists, and CISNative, each once.
        List<String> classes = new ArrayList<>();
        for (ICIScustomSDK sdk : CISApplication.mApplication.mSDKs) {
            classes.add(sdk.getClass().getSimpleName());
        }
        // Sorting makes the check independent of the order in which the SDKs were created, so only
        // the set of names and one entry for each are compared.
        java.util.Collections.sort(classes);
        assertEquals(List.of("CISAdMob", "CISFacebookAd", "CISFacebookSDK", "CISFirebase", "CISGoogleIAB",
                "CISGoogleSignIn", "CISInstagramSocialSDK", "CISLocalNotification", "CISLocation", "CISMobSDK",
                "CISNative", "CISRating", "CISUMengPush", "CISUmeng"), classes);
        assertSame(CISActivity.class, CISApplication.mainActivityClass);

        assertTrue(call(msg(CISNative.PROTOCOL, "NativeIsSupport", 1)).get("supported").getAsBoolean());
        // The activity's creation reached CISNative: it answers from the main activity.
        assertTrue(call(msg(CISNative.PROTOCOL, "GetIsPackageInstalled", 2, "bundleId", "com.gallaria.jiangnan"))
                .get("isInstalled").getAsBoolean());
        // VerifyPrimitive takes one argument of each primitive type; the string coming back as x
        // shows the typed message was parsed and answered.
        assertEquals("x", call(msg(CISProtocolVerify.PROTOCOL, "VerifyPrimitive", 3, "intval", 1, "boolval", true,
                "floatval", 1, "doubleval", 1, "longval", 1, "strval", "x")).get("strval").getAsString());
    }
}
