/*
 * Tests the Instagram share bridge on CISInstagramSocialSDK.PROTOCOL. IsInstalled is answered
 * synchronously through call(). sharePhoto goes through send(). When com.instagram.android is
 * installed, it starts a chooser for a result, and the activity's result comes back to Unity as
 * OnShareSuccess or OnShareFail. Without that package no activity starts and the failure is
 * reported at once.
 */
package com.gallaria.instagram;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.gallaria.cisframework.AppTestBase;
import com.gallaria.cisframework.CISActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InstagramTest extends AppTestBase {

    private static boolean isInstalled() {
        return call(msg(CISInstagramSocialSDK.PROTOCOL, "IsInstalled", 1)).get("isInstalled").getAsBoolean();
    }

    private static void share() {
        // A fixed absolute path, which the share intent is expected to carry as a file: URI.
        send(msg(CISInstagramSocialSDK.PROTOCOL, "sharePhoto", 2, "imagePath", "/sdcard/shot.png"));
    }

    @Test
    public void sharePhotoOpensTheChooserForInstagramAndReportsItsResult() {
        CISActivity activity = start().get();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.instagram.android";
        // Registering the package with the shadow package manager is what turns IsInstalled true.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        assertTrue(isInstalled());

        share();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser wraps the actual share intent, which is aimed at Instagram's package only.
        Intent target = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.instagram.android", target.getPackage());
        assertEquals(Uri.parse("file:///sdcard/shot.png"), target.getParcelableExtra(Intent.EXTRA_STREAM));

        // Passing RESULT_OK back through the activity yields OnShareSuccess; RESULT_CANCELED below
        // yields "Share cancelled".
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        assertEquals("Instagram", lastUnity("OnShareSuccess").get("platformName").getAsString());

        share();
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("Share cancelled", lastUnity("OnShareFail").get("errorMessage").getAsString());
    }

    @Test
    public void withoutInstagramSharingFails() {
        CISActivity activity = start().get();
        assertFalse(isInstalled());
        share();
        // No chooser or other activity is started when the app is missing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Not installed", lastUnity("OnShareFail").get("errorMessage").getAsString());
    }
}
