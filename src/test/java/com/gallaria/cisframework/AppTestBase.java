package com.gallaria.cisframework;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Robolectric starts CISApplication from the manifest before each test; start() brings up
 * CISActivity as the launcher would. Static state outlives a test in the sandbox, so each test
 * leaves it as a fresh process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ActivityController<CISActivity> start() {
        return Robolectric.buildActivity(CISActivity.class).setup();
    }

    /** Builds a message as Unity does: the header keys beside the payload. */
    protected static String msg(String protocol, String method, long id, Object... keyValues) {
        JsonObject obj = new com.google.gson.Gson().toJsonTree(map(keyValues)).getAsJsonObject();
        obj.addProperty(CISApiDispatcher.KEY_PROTOCOL, protocol);
        obj.addProperty(CISApiDispatcher.KEY_METHOD, method);
        obj.addProperty(CISApiDispatcher.KEY_MID, id);
        return obj.toString();
    }

    protected static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    protected static void send(String json) {
        CISApiDispatcher.CISAPIProtocol_Receive(json);
        ShadowLooper.idleMainLooper();
    }

    protected static JsonObject call(String json) {
        String reply = CISApiDispatcher.CISAPIProtocol_Receive_Call(json);
        return reply == null ? null : JsonParser.parseString(reply).getAsJsonObject();
    }

    /** The messages Unity received with this method name, oldest first. */
    protected static List<JsonObject> unity(String method) {
        ShadowLooper.idleMainLooper();
        List<JsonObject> found = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            JsonObject obj = JsonParser.parseString(m[2]).getAsJsonObject();
            if (method.equals(obj.get(CISApiDispatcher.KEY_METHOD).getAsString())) {
                found.add(obj);
            }
        }
        return found;
    }

    protected static JsonObject lastUnity(String method) {
        List<JsonObject> found = unity(method);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    @After
    public void resetStatics() throws Exception {
        CISApplication.globalData.clear();
        CISApplication.s_devTool = false;
        CISApplication.mainActivityClass = null;
        CISApplication.nativeImpl = null;
        CISApplication.mApplication = null;
        for (String name : new String[]{"s_logVerb", "s_sdkDbg", "mActivityLifecycleCallbacks"}) {
            Field f = CISApplication.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? Boolean.FALSE : null);
        }
        for (String name : new String[]{"s_receiverDic", "s_protocolCategories"}) {
            Field f = CISApiDispatcher.class.getDeclaredField(name);
            f.setAccessible(true);
            ((Map<?, ?>) f.get(null)).clear();
        }
        Field id = CISApiDispatcher.class.getDeclaredField("msgid");
        id.setAccessible(true);
        id.set(null, 0L);
        CISEntryActivity.urls.clear();
        CISEntryActivity.lastURL = null;
        UnityPlayer.messages.clear();
    }
}
