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

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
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

    /** What a class (its static field) or an object keeps in a field, shown or not. */
    @SuppressWarnings("unchecked")
    protected static <T> T kept(Object owner, String name) throws Exception {
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner instanceof Class ? null : owner);
    }

    /** Puts static fields back as a fresh process has them: collections emptied, the rest null, false or 0. */
    protected static void resetStatic(Class<?> owner, String... names) throws Exception {
        for (String name : names) {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            Object value = f.get(null);
            if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else {
                f.set(null, Array.get(Array.newInstance(f.getType(), 1), 0));
            }
        }
    }

    @After
    public void resetStatics() throws Exception {
        resetStatic(CISApplication.class, "globalData", "s_devTool", "s_logVerb", "s_sdkDbg", "mainActivityClass",
                "nativeImpl", "mApplication", "mActivityLifecycleCallbacks");
        resetStatic(CISApiDispatcher.class, "s_receiverDic", "s_protocolCategories", "msgid");
        resetStatic(CISEntryActivity.class, "urls", "lastURL");
        resetStatic(UnityPlayer.class, "messages");
    }
}
