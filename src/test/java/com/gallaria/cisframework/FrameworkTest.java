/*
 * Tests the framework's native and verify protocols through the dispatcher, in an app Robolectric
 * starts from the manifest. The tests cover config reads, echoing of values, links through the
 * entry activity, device and package queries, shared values, opening URLs, permission requests
 * with their rationale and settings paths, dialogs, and forwarding of activity callbacks to SDKs.
 * Device state is set through Robolectric shadows before each call, and system screens are
 * answered by hand with receiveResult. The base class resets static state after each test, so no
 * test depends on another.
 */
package com.gallaria.cisframework;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The framework's own calls, one test each, then the rules they rest on. */
public class FrameworkTest extends AppTestBase {
    /**
     * Short names for the native and verify protocols used by every message below.
     */
    private static final String N = CISNative.PROTOCOL, V = CISProtocolVerify.PROTOCOL;
    private static final String CAMERA = Manifest.permission.CAMERA, MIC = Manifest.permission.RECORD_AUDIO;
    private final Application app = RuntimeEnvironment.getApplication();

    private static String rational(long id, String permission, int code) {
        // message1 is the text shown when a rationale applies and message2 when the dialog leads
        // to settings, as the asserts below check; code comes back in the answer.
        return msg(N, "RequestPermissionRational", id, "permission", permission, "title", "T", "message1", "why",
                "message2", "settings", "confirmBtnTxt1", "OK", "confirmBtnTxt2", "Go", "cancelBtnTxt", "No", "code", code);
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs what the click posted before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    /** The user grants the permission on the system's screen, which returns its answer. */
    private void answer(Activity activity, String permission) {
        shadowOf(app).grantPermissions(permission);
        // The next started activity is the system's permission screen, answered with the extras
        // the system puts in its result.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
    }

    /** Sends the call and checks that each payload key comes back exactly as sent. */
    private static void assertEchoed(String request) {
        JsonObject sent = JsonParser.parseString(request).getAsJsonObject(), reply = call(request);
        for (String key : sent.keySet()) {
            // Header keys start with "@" and are skipped. Values are compared as JSON text, so 1.5
            // and "1.5" differ and a missing key compares as "null".
            if (!key.startsWith("@")) {
                assertEquals(key, sent.get(key).toString(), String.valueOf(reply.get(key)));
            }
        }
    }

    @Test
    public void configSdkDataAndGlobalData() throws Exception {
        // The values come from the app's config, read at startup.
        assertEquals("true", CISApplication.GetConfigData("autobuild-nativelog"));
        assertEquals("sample", CISApplication.GetConfigData("com.gallaria.umeng.CISUmeng", "channelid"));
        assertNull(CISApplication.GetConfigData("com.gallaria.umeng.CISUmeng", "missing"));
        assertTrue(((JSONObject) CISApplication.getSDKObject("com.gallaria.rating.CISRating")).getBoolean("instancing"));
        CISApplication.setGlobalData("level", "3");
        assertEquals("3", CISApplication.getGlobalData("level"));
    }

    @Test
    public void verifyCallsReturnWhatWasSent() {
        assertEchoed(msg(V, "VerifyPrimitive", 1, "intval", 7, "boolval", true, "floatval", 1.5,
                "doubleval", 2.25, "longval", 1L << 40, "strval", "hi"));
        assertEchoed(msg(V, "VerifyComplex", 2, "intary", new int[]{1, 2}, "strary", new String[]{"a"},
                "intlist", List.of(3, 4), "strlist", List.of("b"), "hashtbl", map("k", "v")));
        assertEchoed(msg(V, "VerifyDataModel", 3, "enumval", -1,
                "structval", map("fieldInt", 1, "vecary", new float[]{1.5f}, "fieldStr", "s", "tbl", map("a", "b")),
                "classval", map("fieldInt", 2, "fieldStr", "c")));
    }

    @Test
    public void linkIsRecordedAppliedAndReported() throws Exception {
        String link = "jiangnan://devtoolui?s_sdkDbg=true&s_logVerb=true";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The manifest's intent filter sends the link to the entry activity.
        assertEquals(CISEntryActivity.class.getName(), view.resolveActivity(app.getPackageManager()).getClassName());
        Activity entry = Robolectric.buildActivity(CISEntryActivity.class, view).setup().get();
        // The query parameters of the link turn these flags on while the entry activity starts.
        assertTrue(CISApplication.getIsDevTool() && CISApplication.getSDKDbg() && CISApplication.getLogVerb());
        // The game activity is started with the intent the entry activity started, and reports the
        // link to Unity.
        ActivityController<CISActivity> game = Robolectric.buildActivity(CISActivity.class, shadowOf(entry).getNextStartedActivity()).setup();
        assertEquals(link, lastUnity("OnURLQuery").get("url").getAsString());

        // A link that comes while the game runs reaches the single-task main activity as a new intent.
        String shop = "jiangnan://shop/item?id=77";
        entry = Robolectric.buildActivity(CISEntryActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(shop))).setup().get();
        Intent main = shadowOf(entry).getNextStartedActivity();
        // The manifest declares the main activity single-task, so the test delivers the intent
        // with newIntent as the system would.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(main.getComponent(), 0).launchMode);
        game.pause().newIntent(main).resume();
        assertEquals(shop, lastUnity("OnURLQuery").get("url").getAsString());
        // Both links are kept, in the order they came.
        assertEquals("[\"" + link + "\",\"" + shop + "\"]", call(msg(N, "GetURLQueryRecords", 1)).get("urls").toString());
    }

    @Test
    public void deviceAndAppInfo() {
        start();
        // With auto-rotation set to 1, the rotation status reported below is 1.
        Settings.System.putInt(app.getContentResolver(), "accelerometer_rotation", 1);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume("primary",
                new File("/storage/primary"), new File("/storage/primary"), "", true, false, true, false, false, 0, UserHandle.of(0), null, null, "mounted"));
        assertEquals(29, call(msg(N, "GetAppTargetSDKVersion", 1)).get("version").getAsInt());
        assertEquals(Build.VERSION.RELEASE, call(msg(N, "GetOSVersionRelease", 2)).get("version").getAsString());
        assertEquals(Build.VERSION.SDK_INT, call(msg(N, "GetOSVersionSDK", 3)).get("version").getAsInt());
        assertEquals(Environment.getExternalStorageDirectory().getPath(),
                call(msg(N, "GetExternalStorageDirectory", 4)).get("path").getAsString());
        // The path of the primary volume registered above.
        assertEquals("/storage/primary", call(msg(N, "GetPrimaryStorageVolumePath", 5)).get("path").getAsString());
        assertEquals(1, call(msg(N, "GetRotationLockStatus", 6)).get("code").getAsInt());
        assertTrue(call(msg(N, "GetIsPackageInstalled", 8, "bundleId", "com.other")).get("isInstalled").getAsBoolean());
        assertFalse(call(msg(N, "GetIsPackageInstalled", 9, "bundleId", "com.none")).get("isInstalled").getAsBoolean());
        assertEchoed(msg(N, "TestTransferClass", 10, "info", map("IDFA", "a", "SSAID", "s")));

        // The signature is set after startup. The call only logs the result under the "CISNative"
        // tag, so the log is what is checked.
        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        own.signingInfo = new SigningInfo();
        shadowOf(own.signingInfo).setSignatures(new Signature[]{new Signature("c0ffee")});
        send(msg(N, "GetPackageSignature", 11));
        assertTrue(ShadowLog.getLogsForTag("CISNative").stream().anyMatch(l -> l.msg.equals("GetAppSignature: c0ffee")));
    }

    @Test
    public void sharedValues() {
        send(msg(N, "SharedPrefSet", 1, "key", "level", "value", "12"));
        assertEquals("12", call(msg(N, "SharedPrefGet", 2, "key", "level")).get("value").getAsString());
        // With no stored value, the reply has no value field at all.
        assertFalse(call(msg(N, "SharedPrefGet", 3, "key", "other")).has("value"));
    }

    @Test
    public void openUrlWithQueryWhenSomeAppHandlesIt() {
        Activity activity = start().get();
        String url = "https://example.org/page";
        // False while no installed activity handles https links.
        assertFalse(call(msg(N, "CanOpenURL", 1, "url", url)).get("result").getAsBoolean());
        ComponentName browser = new ComponentName("org.browser", "org.browser.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Without the DEFAULT category the browser would not match the implicit VIEW intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        assertTrue(call(msg(N, "CanOpenURL", 2, "url", url)).get("result").getAsBoolean());
        send(msg(N, "OpenURL", 3, "url", url, "options", map("a", "1")));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The options map is appended as a query string.
        assertEquals(url + "?a=1", opened.getDataString());
        send(msg(N, "OpenURL", 6, "url", url + "?x=1", "options", map("q", "a b&c")));
        // An existing query is extended with '&', and values are percent-encoded: the space
        // becomes %20 and the '&' becomes %26.
        assertEquals(url + "?x=1&q=a%20b%26c", shadowOf(activity).getNextStartedActivity().getDataString());
        // An empty URL cannot be opened, and OpenURL with one starts nothing.
        assertFalse(call(msg(N, "CanOpenURL", 4, "url", "")).get("result").getAsBoolean());
        send(msg(N, "OpenURL", 5, "url", ""));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void permissionsAndRationaleDialog() {
        ActivityController<CISActivity> main = start();
        CISActivity activity = main.get();
        // -1 is PERMISSION_DENIED and 0 is PERMISSION_GRANTED.
        assertEquals(-1, call(msg(N, "CheckPermission", 1, "permission", CAMERA)).get("status").getAsInt());
        send(msg(N, "RequestPermission", 2, "permissions", new String[]{CAMERA}, "code", 5));
        answer(activity, CAMERA);
        // The result holds one status per requested permission.
        assertEquals("[0]", lastUnity("OnRequestPermission").get("result").toString());
        assertEquals(0, call(msg(N, "CheckPermission", 3, "permission", CAMERA)).get("status").getAsInt());
        // Already granted: no dialog.
        send(rational(4, CAMERA, 4));
        // A granted permission gets no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Rationale case: the dialog leads to the system request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(MIC, true);
        // Cancel answers Cancel and requests nothing: the last request is still the camera's. A null
        // title is no title.
        send(rational(5, MIC, 8).replace("\"title\":\"T\"", "\"title\":null"));
        press(AlertDialog.BUTTON_NEGATIVE);
        // Cancel sends no system request, so the last one recorded is still the camera's.
        assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        JsonObject cancelled = lastUnity("OnRequestPermissionRational");
        assertEquals(8, cancelled.get("code").getAsInt());
        assertEquals(Defines.AndroidPermissionStatus.Cancel.getValue(), cancelled.get("result").getAsInt());
        send(rational(6, MIC, 6));
        // With a rationale due, the dialog shows message1.
        assertEquals("why", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        answer(activity, MIC);
        JsonObject answer = lastUnity("OnRequestPermissionRational");
        assertEquals(6, answer.get("code").getAsInt());
        assertEquals(0, answer.get("result").getAsInt());
        // An interrupted system request returns empty arrays: reported as Cancel.
        String calendar = Manifest.permission.READ_CALENDAR;
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(calendar, true);
        send(rational(9, calendar, 9));
        press(AlertDialog.BUTTON_POSITIVE);
        // A cancelled result with no data reaches the activity as empty arrays, which are reported
        // as Cancel.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        answer = lastUnity("OnRequestPermissionRational");
        assertEquals(9, answer.get("code").getAsInt());
        assertEquals(Defines.AndroidPermissionStatus.Cancel.getValue(), answer.get("result").getAsInt());

        // No rationale: the dialog leads to the settings page, answered on return.
        String contacts = Manifest.permission.READ_CONTACTS;
        // No rationale was set for contacts, so the dialog offers the settings page instead.
        send(rational(7, contacts, 7));
        assertEquals("settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(contacts);
        // The pause and resume stand for the return from settings, where the now-granted
        // permission is reported with status 0.
        main.pause().resume();
        answer = lastUnity("OnRequestPermissionRational");
        assertEquals(7, answer.get("code").getAsInt());
        assertEquals(0, answer.get("result").getAsInt());
    }

    @Test
    public void showToastShowsDialog() {
        start();
        send(msg(N, "ShowToast", 1, "title", "Hello", "message", "From the game"));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Hello", dialog.getTitle().toString());
        assertEquals("From the game", dialog.getMessage().toString());
    }

    @Test
    public void activityForwarding() {
        List<String> got = new ArrayList<>();
        // A proxy implementing both interfaces records each call as its method name and arguments.
        Object extended = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ICIScustomSDK.class, ICISCustomSDKExtend_OnActivityResult.class},
                (proxy, method, args) -> {
                    got.add(method.getName() + Arrays.toString(args));
                    return null;
                });
        // Added before start() so it receives the main activity's callbacks from the beginning.
        CISApplication.mApplication.mSDKs.add((ICIScustomSDK) extended);
        ActivityController<CISActivity> main = start();
        CISActivity activity = main.get();
        Intent screen = new Intent("some.SCREEN");
        activity.startActivityForResult(screen, 9);
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, null);
        // The recorded call is request code 9, RESULT_OK (-1) and null data.
        assertTrue(got.contains("onActivityResult[9, -1, null]"));

        // Only created: the entry activity records the link, and the main activity's next new
        // intent reports it.
        Robolectric.buildActivity(CISEntryActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("jiangnan://x"))).create();
        main.newIntent(new Intent());
        assertEquals("jiangnan://x", lastUnity("OnURLQuery").get("url").getAsString());

        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        main.configurationChange(turned);
        // One rotation gives exactly one configuration message to Unity.
        assertEquals(1, unity("ActivityOnConfigurationChange").size());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", activity.getAndroidID());
    }

    @Test
    public void verifyCallsGiveNullOnMissingPrimitiveUnknownEnumOrMethod() {
        // intval is missing, and a missing primitive makes the call answer null.
        assertNull(call(msg(V, "VerifyPrimitive", 1, "boolval", true, "floatval", 1, "doubleval", 1, "longval", 1)));
        // 2 is not a known enum value, so the call answers null.
        assertNull(call(msg(V, "VerifyDataModel", 2, "enumval", 2)));
        assertNull(call(msg(V, "NoSuchMethod", 3)));
    }
}
