/*
 * Connects a push-notification SDK (Umeng's PushAgent) to the CIS message dispatcher.
 * onCreateInAllProcesses registers this object as the receiver for PROTOCOL, reads AppKey, Secret
 * and Channel from the app config, initialises the SDK, registers the device and installs a
 * message handler. Commands decoded by the protocol base class arrive as Receive_* calls, which
 * forward tag, alias and enable requests to the shared PushAgent. Each asynchronous SDK callback
 * is reported back through Send_OnReturnMessage or Send_OnGetTags. The device token written by the
 * registration callback is the only state Receive_SDKInit reads, so an init query answered before
 * registration finishes reports failure.
 */
package com.gallaria.umeng.push;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.ICIScustomSDK;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengCallback;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.common.inter.ITagManager;
import com.umeng.message.entity.UMessage;
import com.umeng.message.tag.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CISUMengPush extends CISUMengPushProtocol implements ICIScustomSDK {
    private static final String TAG = "[CISUMengPush] java ";

    private String mAppKey;
    private String mSecret;
    private String mChannel;
    private String mTargetPackageName;

    /**
     * Stays empty until the registration callback succeeds and is reset to empty on failure;
     * Receive_SDKInit treats null or empty as not initialised.
     */
    private String mDeviceToken = "";
    /**
     * Sent as the sdkId property of every SDKInitResult message from this class.
     */
    private static final String SDK_ID = "UMengNotificationSDKInfo";
    /**
     * Assigned only when both AppKey and Secret are configured; every tag, alias and enable
     * command goes through it.
     */
    private PushAgent mPushAgent;

    @Override
    void Receive_SDKInit(HashMap data) {
        Log.d(TAG, "Receive_SDKInit " + " " + mDeviceToken);

        // The extra map is non-null on both branches, so the result message always carries an
        // "extra" property, empty on failure and holding "deviceToken" on success.
        HashMap extra = new HashMap();
        if (mDeviceToken == null || mDeviceToken.isEmpty()) {
            Send_SDKInitResult(SDK_ID, false, extra);
        } else {
            extra.put("deviceToken", mDeviceToken);
            Send_SDKInitResult(SDK_ID, true, extra);
        }
    }

    @Override
    void Receive_AddTags(ArrayList<String> tags) {
        // toArray(new String[0]) lets the list size the array itself; an empty list yields a
        // zero-length tag array.
        String[] tagArray = tags.toArray(new String[0]);
        mPushAgent.getTagManager().addTags(new TagManager.TCallBack() {
            @Override
            public void onMessage(boolean result, ITagManager.Result message) {
                // A success reply carries the SDK's msg text, while a failure reply carries its
                // errors text instead.
                if (result) {
                    Log.d(TAG, "addTags result = " + "true" + ", message = " + message.msg);
                    Send_OnReturnMessage(true, message.msg, "AddTags");
                } else {
                    Log.d(TAG, "addTags result = " + "false" + ", message = " + message.msg);
                    Send_OnReturnMessage(false, message.errors, "AddTags");
                }
            }
        }, tagArray);
    }

    @Override
    void Receive_DeleteTags(ArrayList<String> tags) {
        String[] tagArray = tags.toArray(new String[0]);
        mPushAgent.getTagManager().deleteTags(new TagManager.TCallBack() {
            @Override
            public void onMessage(boolean result, ITagManager.Result message) {
                if (result) {
                    Log.d(TAG, "deleteTags result = " + "true" + ", message = " + message.msg);
                    Send_OnReturnMessage(true, message.msg, "DeleteTags");
                } else {
                    Log.d(TAG, "deleteTags result = " + "false" + ", errors = "  + message.errors);
                    Send_OnReturnMessage(false, message.errors, "DeleteTags");
                }
            }
        }, tagArray);
    }

    @Override
    void Receive_GetTags() {
        mPushAgent.getTagManager().getTags(new TagManager.TagListCallBack() {
            @Override
            public void onMessage(boolean result, List<String> tags) {
                // The callback can deliver a null list, so the count falls back to 0 for logging.
                Log.d(TAG, "getTags result = " + result + ", data × " + (tags == null ? 0 : tags.size()));
                if (result) {
                    // Copied because Send_OnGetTags takes an ArrayList; the failure branch sends
                    // an empty list rather than null, so the "tags" property is present either
                    // way.
                    ArrayList<String> tagsList = new ArrayList<>(tags);
                    Send_OnGetTags(true, tagsList);
                } else {
                    Send_OnGetTags(false, new ArrayList<String>());
                }
            }
        });
    }

    @Override
    void Receive_AddAlias(String alias, String type) {
       // The SDK's result is forwarded unchanged, tagged "AddAlias" so the receiver can match the
       // reply to its request; SetAlias and DeleteAlias follow the same pattern.
       mPushAgent.addAlias(alias, type, new UTrack.ICallBack() {
           @Override
           public void onMessage(boolean isSuccess, String message) {
               Log.d(TAG, "addAlias result = " + isSuccess + ", message = " + message);
               Send_OnReturnMessage(isSuccess, message, "AddAlias");
           }
       });
    }

    @Override
    void Receive_SetAlias(String alias, String type) {
        mPushAgent.setAlias(alias, type, new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess, String message) {
                Log.d(TAG, "setAlias result = " + isSuccess + ", message = " + message);
                Send_OnReturnMessage(isSuccess, message, "SetAlias");
            }
        });
    }

    @Override
    void Receive_DeleteAlias(String alias, String type) {
        mPushAgent.deleteAlias(alias, type, new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess, String message) {
                Log.d(TAG, "deleteAlias result = " + isSuccess + ", message = " + message);
                Send_OnReturnMessage(isSuccess, message, "DeleteAlias");

            }
        });
    }



    @Override
    void Receive_Enable() {
        setPushEnable(true);
    }

    @Override
    void Receive_Disable() {
        setPushEnable(false);
    }

    @Override
    void Receive_SetLogEnabled(boolean isEnable) {
        // A static configuration call; unlike the other commands it does not touch mPushAgent.
        UMConfigure.setLogEnabled(isEnable);
    }

    /**
     * Enable and Disable share this method. On failure the two SDK strings are packed into a
     * JSON-like text; for example, s = "a" and s1 = "b" give {"s":"a","s1":"b"}.
     */
    private void setPushEnable(boolean isEnable) {
        if (isEnable) {
            mPushAgent.enable(new IUmengCallback() {
                @Override
                public void onSuccess() {
                    Send_OnReturnMessage(true, "Success", "Enable");
                }

                @Override
                public void onFailure(String s, String s1) {
                    String message = String.format("{\"s\":\"%s\",\"s1\":\"%s\"}", s, s1);
                    Send_OnReturnMessage(false, message, "Enable");
                }
            });
        } else {
            mPushAgent.disable(new IUmengCallback() {
                @Override
                public void onSuccess() {
                    Send_OnReturnMessage(true, "Success", "Disable");
                }

                @Override
                public void onFailure(String s, String s1) {
                    String message = String.format("{\"s\":\"%s\",\"s1\":\"%s\"}", s, s1);
                    Send_OnReturnMessage(false, message, "Disable");
                }
            });
        }
    }

    @Override
    public void onCreate(Application application) {

    }

    public void onCreateInAllProcesses(Application application, boolean isMainProcess) {
        Log("onCreateInAllProcesses initUmengSDK");
        // Registered before the config check, so the dispatcher routes commands here even when SDK
        // setup is skipped.
        CISApiDispatcher.RegistReceiver(PROTOCOL, this);
        mAppKey = CISApplication.GetConfigData(getClass().getName(), "AppKey");
        mSecret = CISApplication.GetConfigData(getClass().getName(), "Secret");
        mChannel = CISApplication.GetConfigData(getClass().getName(), "Channel");
        mTargetPackageName = CISApplication.GetConfigData(getClass().getName(), "PackageName");
        // Both AppKey and Secret must be non-empty; a missing Channel falls back to "Unknown".
        if (mAppKey != null && !mAppKey.isEmpty() && mSecret != null && !mSecret.isEmpty()) {
            if (mChannel == null || mChannel.isEmpty()) {
                mChannel = "Unknown";
            }
            // Runs before the PushAgent is obtained and registered, keeping configuration ahead of
            // any agent call.
            UMConfigure.init(application,mAppKey, mChannel, UMConfigure.DEVICE_TYPE_PHONE, mSecret);
            mPushAgent = PushAgent.getInstance(application);
            // Registration completes asynchronously; the token only becomes visible to
            // Receive_SDKInit once onSuccess runs.
            mPushAgent.register(new IUmengRegisterCallback() {
                @Override
                public void onSuccess(String deviceToken) {
                    mDeviceToken = deviceToken;
                    Log.i(TAG,"Register Success! deviceToken：----> " + " " + deviceToken);
                }

                @Override
                public void onFailure(String s, String s1) {
                    mDeviceToken = "";
                    Log.w(TAG,"Register Fail! deviceToken empty：----> " + " s:" + s +", s1:" + s1);
                }
            });

            // The same configured channel string also becomes the notification channel name.
            mPushAgent.setNotificationChannelName(mChannel);
            Log.d(TAG, "Set Channel: " + mChannel);

            // Resources are looked up in the running app's own package, not in the configured
            // PackageName.
            mPushAgent.setResourcePackageName(application.getApplicationContext().getPackageName());
            PushAgent.getInstance(application).onAppStart();

            // The handler only logs the title, text and alias, then delegates to the default
            // notification building, so what is displayed is unchanged.
            UmengMessageHandler messageHandler = new UmengMessageHandler() {
                @Override
                public Notification getNotification(Context context, UMessage message) {
                    Log.d(TAG, "Get UMessage: title = " + message.title);
                    Log.d(TAG, "Get UMessage: text = " + message.text);
                    Log.d(TAG, "Get UMessage: alias = " + message.alias);
                    return super.getNotification(context, message);
                }
            };

            mPushAgent.setMessageHandler(messageHandler);

        } else {
            Log.w(TAG,"Register Fail! Please check your AppKey or Secret");
        }
    }

    @Override
    public void onActivityCreated(Activity activity) {
        // onAppStart is reported again for each created activity, in addition to the call made
        // during setup.
        PushAgent.getInstance(activity).onAppStart();
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetSDKId() {
        return null;
    }
}
