// Stand-in for the Umeng push agent (one per app). The push server is not rebuilt: register
// answers a device token derived from the app key given to UMConfigure.init and the device's id;
// the registered device's tags and aliases are kept here; enable/disable switch delivery of the
// messages that the server (the host) sends to the registered device.
// Answers come on the main looper, as the SDK's would come later from its own threads.
package com.umeng.message;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.commonsdk.statistics.common.DeviceConfig;
import com.umeng.message.common.inter.ITagManager;
import com.umeng.message.entity.UMessage;
import com.umeng.message.tag.TagManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class PushAgent {
    private static final String TAG = "PushAgent";
    private static final Map<Context, PushAgent> agents = new WeakHashMap<>();

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> tags = new LinkedHashSet<>();
    private final Map<String, Set<String>> aliases = new HashMap<>();
    private String deviceToken;
    private String channelName;
    private String resourcePackageName;
    private UmengMessageHandler messageHandler;
    private boolean enabled = true;
    private int appStarts;
    private int messages;

    private PushAgent(Context app) {
        this.app = app;
    }

    public static synchronized PushAgent getInstance(Context context) {
        return agents.computeIfAbsent(context.getApplicationContext(), PushAgent::new);
    }

    public void register(IUmengRegisterCallback callback) {
        String appKey = app.getSharedPreferences("umeng_common", Context.MODE_PRIVATE).getString("appkey", null);
        if (appKey == null || appKey.isEmpty()) {
            main.post(() -> callback.onFailure("-1", "no app key: UMConfigure.init first"));
            return;
        }
        String device = DeviceConfig.getDeviceIdForGeneral(app);
        main.post(() -> {
            // The token is a SHA-1 of the key and the device id, printed as 40 hex digits, so the
            // same app key on the same device gets the same token on every register.
            deviceToken = sha1(appKey + "/" + device);
            Log.i(TAG, "registered " + device + " as " + deviceToken);
            callback.onSuccess(deviceToken);
        });
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setNotificationChannelName(String name) {
        channelName = name;
        Log.i(TAG, "notification channel " + channelName);
    }

    public void setResourcePackageName(String packageName) {
        // The name is only stored and logged: nothing here looks up resources under it.
        resourcePackageName = packageName;
        Log.i(TAG, "resource package " + resourcePackageName);
    }

    public void onAppStart() {
        appStarts++;
        Log.i(TAG, "app start " + appStarts);
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public TagManager getTagManager() {
        return new TagManager() {
            public void addTags(TCallBack callBack, String... added) {
                tagCall(callBack, added, true);
            }

            public void deleteTags(TCallBack callBack, String... deleted) {
                tagCall(callBack, deleted, false);
            }

            public void getTags(TagListCallBack callBack) {
                List<String> kept = deviceToken == null ? null : new ArrayList<>(tags);
                main.post(() -> callBack.onMessage(kept != null, kept));
            }
        };
    }

    private void tagCall(TagManager.TCallBack callBack, String[] given, boolean add) {
        ITagManager.Result result = new ITagManager.Result();
        List<String> missing = new ArrayList<>(Arrays.asList(given));
        missing.removeAll(tags);
        if (deviceToken == null) {
            result.errors = "device not registered";
        } else if (add) {
            tags.addAll(Arrays.asList(given));
        } else if (!missing.isEmpty()) {
            result.errors = "tags not set: " + missing;
        } else {
            tags.removeAll(Arrays.asList(given));
        }
        if (result.errors == null) {
            result.msg = "tags " + tags;
        }
        Log.i(TAG, (add ? "add " : "delete ") + Arrays.toString(given) + ": " + (result.errors == null ? result.msg : result.errors));
        main.post(() -> callBack.onMessage(result.errors == null, result));
    }

    public void addAlias(String alias, String type, UTrack.ICallBack callBack) {
        aliasCall(alias, type, callBack, "add");
    }

    public void setAlias(String alias, String type, UTrack.ICallBack callBack) {
        aliasCall(alias, type, callBack, "set");
    }

    public void deleteAlias(String alias, String type, UTrack.ICallBack callBack) {
        aliasCall(alias, type, callBack, "delete");
    }

    private void aliasCall(String alias, String type, UTrack.ICallBack callBack, String how) {
        Set<String> ofType = aliases.computeIfAbsent(type, t -> new LinkedHashSet<>());
        boolean ok = deviceToken != null && (!how.equals("delete") || ofType.remove(alias));
        if (ok && how.equals("set")) {
            ofType.clear();
        }
        if (ok && !how.equals("delete")) {
            ofType.add(alias);
        }
        String message = deviceToken == null ? "device not registered"
                : ok ? type + " aliases " + ofType : "alias " + alias + " of type " + type + " not set";
        Log.i(TAG, how + " alias " + alias + ": " + message);
        main.post(() -> callBack.onMessage(ok, message));
    }

    public void enable(IUmengCallback callback) {
        switchDelivery(true, callback);
    }

    public void disable(IUmengCallback callback) {
        switchDelivery(false, callback);
    }

    /** The push server's part: a message for this device arrives and shows while delivery is on. */
    public void deliver(UMessage message) {
        if (deviceToken == null || !enabled) {
            Log.i(TAG, "message not shown: " + (deviceToken == null ? "device not registered" : "delivery off"));
            return;
        }
        // Without a handler set, a fresh default handler builds the notification, titled and
        // worded from the message.
        UmengMessageHandler handler = messageHandler != null ? messageHandler : new UmengMessageHandler();
        main.post(() -> {
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            notifications.createNotificationChannel(new NotificationChannel(UmengMessageHandler.CHANNEL,
                    channelName != null ? channelName : "Push", NotificationManager.IMPORTANCE_DEFAULT));
            notifications.notify(++messages, handler.getNotification(app, message));
        });
    }

    private void switchDelivery(boolean on, IUmengCallback callback) {
        enabled = on;
        Log.i(TAG, "delivery " + (enabled ? "on" : "off"));
        // Delivery switches at once, and the answer is always onSuccess: onFailure is never called
        // here.
        main.post(callback::onSuccess);
    }
}
