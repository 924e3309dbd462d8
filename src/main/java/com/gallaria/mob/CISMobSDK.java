/*
 * Bridges the dispatcher to the Mob SMS verification and share SDKs, receiving on two protocols
 * through one object and routing each message by its protocol. onCreate registers both protocols
 * and initialises MobSDK, and onActivityCreated supplies the activity the share sheet is shown on.
 * SMS requests start asynchronous SDK work whose results come back through the event handler
 * registered by init, which posts getCodeResult or countryCode messages. Share requests open a
 * OnekeyShare sheet for one platform and report completion, error or cancel as separate messages.
 * All requests share the object's fields, including the id of the last getCode request.
 */
package com.gallaria.mob;

import android.app.Activity;
import android.app.Application;
import android.support.annotation.NonNull;
import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.ICIScustomSDK;
import com.mob.MobSDK;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mob工具包封装类
 */

public class CISMobSDK implements ICIScustomSDK, CISApiDispatcher.CISApiProtocol {
    public static final String TAG = "CISMobSDK";
    
    public static final String PROTOCOL_SMS = "com.gallaria.mob.sms";
    public static final String PROTOCOL_SHARE = "com.gallaria.mob.share";

    /**
     * The last activity passed to onActivityCreated. It is not cleared on destroy, so shareTo uses
     * whichever activity was created most recently.
     */
    private Activity mActivity;
    /**
     * Set by init from the "id" and "token" properties; uninit leaves them as they are, and the
     * next init overwrites them.
     */
    private String appKey = "";
    private String appSecret = "";
    private EventHandler smsEventHandler = null;
    /**
     * Guards init. uninit and onActivityDestroyed clear it, so a later init registers a fresh
     * handler.
     */
    private boolean isInited = false;

    // 获取验证码时，因为是异步的，所以该交易不会对上回复，需要自己记录
    long msgIdFromGetCode;

    /**
     * Both protocols register this object, so the message's own Protocol field picks the handler;
     * a message under any other protocol is ignored.
     */
    @Override
    public void processMessage(String msgName, CISApiDispatcher.CISApiMessage msg) {
        if (PROTOCOL_SMS.equals(msg.Protocol) ) {
            processSMSProtocol(msgName, msg);
        }
        else if (PROTOCOL_SHARE.equals(msg.Protocol) ) {
            processShareProtocol(msgName, msg);
        }
    }

    /**
     * Unknown names are ignored. getCountryCode and getCode only start SDK requests; their replies
     * arrive later through smsEventHandler, which exists only after init.
     */
    private void processSMSProtocol(String msgName, CISApiDispatcher.CISApiMessage msg)
    {
        switch (msgName){
            case "init":{
                init(msg);
            } break;
            case "uninit":{
                uninit();
            } break;
            case "getCountryCode":{
                getCountryCode();
            } break;
            case "getCode":{
                getCode(msg);
            } break;
        }
    }

    /**
     * Each case maps a message name to the platform's NAME constant and shares through shareTo;
     * other names are ignored.
     */
    private void processShareProtocol(String msgName, CISApiDispatcher.CISApiMessage msg)
    {
        switch (msgName) {
            case "shareToQQ": {
                shareTo(QQ.NAME, msg);
            }
            break;
            case "shareToQZone": {
                shareTo(QZone.NAME, msg);
            }
            break;
            case "shareToSinaWeibo": {
                shareTo(SinaWeibo.NAME, msg);
            }
            break;
            case "shareToTwitter": {
                shareTo(Twitter.NAME, msg);
            }
            break;
        }
    }

    /**
     * Runs once until uninit or the activity is destroyed. Later init messages are ignored,
     * including any new id and token they carry.
     */
    private void init(CISApiDispatcher.CISApiMessage msg)
    {
        if (isInited)
            return;

        appKey = msg.getPropertyString("id");
        appSecret = msg.getPropertyString("token");
        if (smsEventHandler==null) {
            // SMSSDK calls this after each event. Only verification-code and supported-country
            // events produce messages; other events and results are dropped.
            smsEventHandler = new EventHandler() {
                @Override
                public void afterEvent(int event, int result, Object data) {
                    if (result == SMSSDK.RESULT_COMPLETE) {
                        if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                            // Carries msgIdFromGetCode so the reply has the id of the last getCode
                            // message. "code" and "msg" both hold the event number here, not a
                            // server status.
                            CISApiDispatcher.CISApiMessage msg =
                                    CISApiDispatcher.CISApiMessage.create(PROTOCOL_SMS, "getCodeResult", null,
                                            msgIdFromGetCode);
                            msg.putProperty("success", true);
                            msg.putProperty("code", event);
                            msg.putProperty("msg", "" + event);
                            CISApiDispatcher.SendMessage(msg);
                        } else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {
                            // Sent without a message id, so it is not linked to a particular
                            // getCountryCode request; "zones" holds the SDK's data object
                            // unchanged.
                            CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL_SMS, "countryCode");
                            msg.putProperty("zones", data);
                            CISApiDispatcher.SendMessage(msg);
                        }
                    } else if (result == SMSSDK.RESULT_ERROR) {
                        ((Throwable) data).printStackTrace();
                        // On error, data is treated as a Throwable whose message is JSON, and its
                        // "status" becomes the code. Only verification-code errors are reported; a
                        // country-list error produces no message.
                        if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                            try {
                                String thowMsg = ((Throwable) data).getMessage();
                                JSONObject obj = new JSONObject(thowMsg);
                                int code = obj.getInt("status");
                                CISApiDispatcher.CISApiMessage msg =
                                        CISApiDispatcher.CISApiMessage.create(PROTOCOL_SMS, "getCodeResult", null,
                                                msgIdFromGetCode);
                                msg.putProperty("success", false);
                                msg.putProperty("code", code);
                                msg.putProperty("msg", thowMsg);
                                CISApiDispatcher.SendMessage(msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };

            // Registered once per init. uninit or onActivityDestroyed unregisters it and clears
            // the field, so the null check above lets the next init register again.
            SMSSDK.registerEventHandler(smsEventHandler);
        }
        isInited = true;
    }

    private void uninit()
    {
        if (smsEventHandler != null) {
            SMSSDK.unregisterEventHandler(smsEventHandler);
            smsEventHandler = null;
        }
        isInited = false;
    }

    /**
     * The answer arrives later as a countryCode message from smsEventHandler, so without a prior
     * init nothing comes back.
     */
    private void getCountryCode()
    {
        SMSSDK.getSupportedCountries();
    }

    /**
     * The id is stored before the zone and phone check, so a request missing either field still
     * replaces the stored id and gets no reply. A second getCode before the first result also
     * overwrites it, so both results carry the later id.
     */
    private void getCode(CISApiDispatcher.CISApiMessage msg)
    {
        msgIdFromGetCode = msg.MessageId;
        String zone = msg.getPropertyString("zone");
        String phone = msg.getPropertyString("phone");
        if (zone ==null || phone==null)
            return;
        SMSSDK.getVerificationCode(zone, phone);
    }

    /**
     * Reads title, text, imagePath and site from the message and passes them to OnekeyShare as
     * given, nulls included.
     */
    private void shareTo(String platformName, @NonNull CISApiDispatcher.CISApiMessage msg) {
        String title = msg.getPropertyString("title");
        String text = msg.getPropertyString("text");
        String imagePath = msg.getPropertyString("imagePath");
        String site = msg.getPropertyString("site");

        Log.d(TAG, "java: ShareTo " + platformName + "! title = " + title + ", text = " + text + ", imagePath = " + imagePath + ", site = " + site);
        OnekeyShare oks = new OnekeyShare();
        oks.setPlatform(platformName);
        oks.disableSSOWhenAuthorize();
        oks.setTitle(title);
        oks.setText(text);
        oks.setImagePath(imagePath);
        oks.setSite(site);
        // The replies carry the platform name, plus the action and error text where given, but no
        // message id, so overlapping shares can only be told apart by platform.
        oks.setCallback(new PlatformActionListener(){
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> stringObjectHashMap) {
                CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL_SHARE, "OnShareComplete");
                msg.putProperty("platformName", platform.getName());
                CISApiDispatcher.SendMessage(msg);
            }

            @Override
            public void onError(Platform platform, int action, Throwable throwable) {
                CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL_SHARE, "OnShareError");
                msg.putProperty("platformName", platform.getName());
                msg.putProperty("action", action);
                msg.putProperty("errorMessage", throwable.getMessage());
                CISApiDispatcher.SendMessage(msg);
            }

            @Override
            public void onCancel(Platform platform, int action) {
                CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL_SHARE, "OnShareCancel");
                msg.putProperty("platformName", platform.getName());
                msg.putProperty("action", action);
                CISApiDispatcher.SendMessage(msg);
            }
        });

        // Only QQ and QZone read the link properties; other platforms ignore titleUrl and siteUrl.
        if (platformName.equals(QQ.NAME)){//qq 分享链接
            String titleUrl = msg.getPropertyString("titleUrl");
            oks.setTitleUrl(titleUrl);
        }
        if (platformName.equals(QZone.NAME)){//qzone 分享链接
            String titleUrl = msg.getPropertyString("titleUrl");
            String siteUrl = msg.getPropertyString("siteUrl");
            oks.setTitleUrl(titleUrl);
            oks.setSiteUrl(siteUrl);
        }

        // 启动分享
        oks.show(mActivity);
    }

    /*************************************************************************************/
    /****************************** CISSDK PUBLIC INTERFACES *****************************/
    /*************************************************************************************/

    @Override
    public void onCreate(Application app) {
        // The same object is registered under both keys; processMessage separates them by
        // msg.Protocol.
        CISApiDispatcher.RegistReceiver(PROTOCOL_SMS, this);
        CISApiDispatcher.RegistReceiver(PROTOCOL_SHARE, this);
        MobSDK.init(app);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        // Keeps the newest activity for shareTo's show call; a share sent before any activity is
        // created passes null.
        mActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Same teardown as uninit, so init must be sent again after the activity is recreated
        // before SMS results are reported.
        if (smsEventHandler!=null) {
            SMSSDK.unregisterEventHandler(smsEventHandler);
            smsEventHandler = null;
        }
        isInited = false;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    /**
     * Every synchronous call on either protocol returns null; all requests here are
     * fire-and-forget.
     */
    @Override
    public CISApiDispatcher.CISApiMessage processMessageCall(String msgName, CISApiDispatcher.CISApiMessage msg) {
        return null;
    }
}
