/*
 * Tests the Umeng analytics bridge on CISUmeng.PROTOCOL and the push bridge on the PUSH protocol.
 * Analytics calls are checked against records kept in static fields of UMGameAgent and UMADplus,
 * read with kept(). Push calls answer Unity with OnReturnMessage or SDKInitResult, and a delivered
 * UMessage becomes a notification only while push is enabled. The analytics records are cleared
 * before and after each test; PushAgent's agents and UMConfigure's log flag are also static and
 * are cleared after each. LackingConfig edits the SDK settings in onCreate to show that Dplus
 * turned off skips Dplus tracking and that a missing push AppKey makes SDKInit fail.
 */
package com.gallaria.umeng;

import android.app.Notification;
import android.app.NotificationManager;

import com.gallaria.cisframework.AppTestBase;
import com.gallaria.cisframework.CISApplication;
import com.google.gson.JsonObject;
import com.umeng.analytics.dplus.UMADplus;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UmengTest extends AppTestBase {
    private static final String PUSH = "com.gallaria.umeng.push";

    /** The settings asset with Dplus off for analytics and no AppKey for push. */
    public static class LackingConfig extends CISApplication {
        @Override
        public void onCreate() {
            try {
                ((JSONObject) getSDKObject(CISUmeng.class.getName())).getJSONObject("data").put("enableDPlus", "false");
                ((JSONObject) getSDKObject("com.gallaria.umeng.push.CISUMengPush")).getJSONObject("data").remove("AppKey");
            } catch (JSONException e) {
                // JSONException cannot be rethrown from onCreate, so it fails the test instead.
                throw new AssertionError(e);
            }
            super.onCreate();
        }
    }

    /** The push replies Unity received, as "method isSuccess message". */
    private static List<String> pushReplies() {
        List<String> replies = new ArrayList<>();
        for (JsonObject r : unity("OnReturnMessage")) {
            // isSuccess is appended in its JSON form, giving lines such as "AddTags true tags
            // [vip, cn]".
            replies.add(r.get("method").getAsString() + " " + r.get("isSuccess") + " " + r.get("message").getAsString());
        }
        return replies;
    }

    /** The push server sends the device a message. */
    private static void push(String title, String text) {
        UMessage message = new UMessage();
        message.title = title;
        message.text = text;
        // Idling the main looper runs what the delivery posted: the app's handler and any
        // notification it shows.
        PushAgent.getInstance(RuntimeEnvironment.getApplication()).deliver(message);
        ShadowLooper.idleMainLooper();
    }

    private static void resetAnalytics() throws Exception {
        // These are the fields the assertions read; resetting them keeps each test's lists
        // starting empty.
        resetStatic(UMGameAgent.class, "kept", "scenario", "profile", "sessionStart");
        resetStatic(UMADplus.class, "superProperties", "tracked");
    }

    /** A test class that does not reset them (the host) may have run first; the start's records go too. */
    @Before
    public void forgetEarlierAnalytics() throws Exception {
        // Also drops the records made before this test's own calls.
        resetAnalytics();
    }

    @After
    public void resetStandIns() throws Exception {
        resetAnalytics();
        resetStatic(UMConfigure.class, "logEnabled");
        // PushAgent keeps its agents statically, so a test would otherwise reuse the previous
        // test's agent with its tags and aliases.
        resetStatic(PushAgent.class, "agents");
    }

    @Test
    public void analyticsReachGameAgentAndDplus() throws Exception {
        ActivityController<?> main = start();
        send(msg(CISUmeng.PROTOCOL, "StartSession", 1, "userId", "p7"));
        send(msg(CISUmeng.PROTOCOL, "RegistSuperProperty", 2, "data", map("server", "s1")));
        send(msg(CISUmeng.PROTOCOL, "LogEvent", 3, "name", "win", "data", map("level", 3)));
        send(msg(CISUmeng.PROTOCOL, "LogTransection", 4, "item", "gems", "transId", "t1", "sku", "gem_100",
                "price", 0.99, "currencyCode", "USD"));
        send(msg(CISUmeng.PROTOCOL, "LogException", 5, "desc", "boom", "isFatal", false, "exceptType", "E",
                "stackTrace", "at x"));
        send(msg(CISUmeng.PROTOCOL, "UnregisterSuperProperty", 6, "keys", List.of("server")));
        send(msg(CISUmeng.PROTOCOL, "LogEvent", 7, "name", "quit"));
        send(msg(CISUmeng.PROTOCOL, "EndSession", 8, "userId", "p7"));
        // Pausing the activity ends the session, which adds the final record.
        main.pause();
        List<String> game = kept(UMGameAgent.class, "kept");
        // Records follow call order. Every event after StartSession carries profile p7. The number
        // 3 is recorded as 3.0, the transaction as price, count and sku with source 20, and the
        // exception as its description joined to its stack trace.
        assertEquals(List.of("session start CISActivity", "sign in p7", "event win {level=3.0} profile p7", "pay 0.99 for 1 x gem_100 at 0.99 source 20 profile p7",
                "error boom\nat x profile p7", "event quit {} profile p7", "sign off p7"), game.subList(0, 7));
        // The session's length varies, so only the prefix is compared.
        assertTrue(game.get(7).startsWith("session end CISActivity after "));
        // Dplus events get the super property server=s1 merged in until it is unregistered, so
        // quit has {}; the transaction's fields use the keys shown, such as transID.
        assertEquals(List.of("win {level=3.0, server=s1}",
                "Transaction {currencycode=USD, price=0.99, server=s1, sku=gem_100, transID=t1}", "quit {}"),
                kept(UMADplus.class, "tracked"));
    }

    @Test
    public void pushStartsFromConfigAndAnswersEachCall() throws Exception {
        start();
        send(msg(PUSH, "SDKInit", 1));
        JsonObject init = lastUnity("SDKInitResult");
        assertTrue(init.get("success").getAsBoolean());
        // The device token in SDKInitResult's extra must be the one the agent holds.
        assertEquals(kept(PushAgent.getInstance(RuntimeEnvironment.getApplication()), "deviceToken"),
                init.getAsJsonObject("extra").get("deviceToken").getAsString());
        assertEquals("sample", kept(PushAgent.getInstance(RuntimeEnvironment.getApplication()), "channelName"));

        send(msg(PUSH, "AddTags", 2, "tags", List.of("vip", "cn")));
        send(msg(PUSH, "DeleteTags", 3, "tags", List.of("cn")));
        send(msg(PUSH, "GetTags", 4));
        // After adding vip and cn then deleting cn, only vip remains.
        assertEquals("[\"vip\"]", lastUnity("OnGetTags").get("tags").toString());
        send(msg(PUSH, "AddAlias", 5, "alias", "p7", "aliasType", "game"));
        send(msg(PUSH, "SetAlias", 6, "alias", "p8", "aliasType", "game"));
        send(msg(PUSH, "DeleteAlias", 7, "alias", "p8", "aliasType", "game"));
        send(msg(PUSH, "Disable", 8));
        // Delivered while push is disabled, so no notification may come of it.
        push("Held", "back");
        send(msg(PUSH, "Enable", 9));
        push("Harvest", "Crops are ready");
        // The app's handler logs the message; its notification shows only while delivery is on.
        assertTrue(ShadowLog.getLogsForTag("[CISUMengPush] java ").stream().anyMatch(l -> l.msg.equals("Get UMessage: title = Harvest")));
        List<Notification> shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
        // Only the Harvest message, delivered after Enable, became a notification.
        assertEquals(1, shown.size());
        assertEquals("Crops are ready", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(List.of("AddTags true tags [vip, cn]", "DeleteTags true tags [vip]", "AddAlias true game aliases [p7]",
                "SetAlias true game aliases [p8]", "DeleteAlias true game aliases []", "Disable true Success",
                "Enable true Success"), pushReplies());
        send(msg(PUSH, "SetLogEnabled", 10, "enabled", false));
        assertFalse(kept(UMConfigure.class, "logEnabled"));
    }

    @Test
    public void failedTagCallAnswersTheError() {
        start();
        send(msg(PUSH, "DeleteTags", 1, "tags", List.of("nope")));
        // Deleting a tag that was never added fails, naming the tag.
        assertEquals(List.of("DeleteTags false tags not set: [nope]"), pushReplies());
    }

    @Test
    @Config(application = LackingConfig.class)
    public void dplusOffAndMissingAppKeyAreFollowed() throws Exception {
        start();
        send(msg(CISUmeng.PROTOCOL, "RegistSuperProperty", 1, "data", map("server", "s1")));
        send(msg(CISUmeng.PROTOCOL, "LogEvent", 2, "name", "win"));
        // With Dplus off the game agent still records the event; its profile is null since no
        // session was started.
        assertTrue(((List<?>) kept(UMGameAgent.class, "kept")).contains("event win {} profile null"));
        assertEquals(List.of(), kept(UMADplus.class, "tracked"));
        // The super property was not kept either.
        assertEquals(Map.of(), kept(UMADplus.class, "superProperties"));

        send(msg(PUSH, "SDKInit", 3));
        send(msg(PUSH, "AddTags", 4, "tags", List.of("vip")));
        assertFalse(lastUnity("SDKInitResult").get("success").getAsBoolean());
        // With SDKInit failed, AddTags gets no reply at all.
        assertEquals(List.of(), pushReplies());
    }
}
