/*
 * Connects a message dispatcher to the Facebook Android SDK for login, photo sharing and
 * analytics. onCreate registers this object under PROTOCOL; asynchronous commands then arrive
 * through processMessage and synchronous queries through processMessageCall. Login and share
 * outcomes arrive later through SDK callbacks, which send new CISApiMessage replies back through
 * CISApiDispatcher. The callback manager made by Init is shared by the login and share callbacks
 * and is fed by onActivityResult, so "init" must be dispatched before "InitLogin" or "SharePhone".
 * The activity stored by onActivityCreated is what login, the share dialog and the analytics
 * logger run against.
 */
package com.gallaria.facebooksdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICISCustomSDKExtend_OnActivityResult;
import com.gallaria.cisframework.ICIScustomSDK;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CISFacebookSDK implements CISApiDispatcher.CISApiProtocol, ICISCustomSDKExtend_OnActivityResult, ICIScustomSDK {
    /**
     * Used as the tag in CISApplication.LogD calls; PROTOCOL, not this, is the tag for the plain
     * Log.d calls.
     */
    public final static String TAG = "CISFBSDK";
    /**
     * Used both as the dispatcher receiver key in onCreate and as the protocol of every outgoing
     * reply message.
     */
    public final static String PROTOCOL = "com.gallaria.facebook";
    /**
     * Set only by onActivityCreated; login requests, share dialogs and the analytics logger all
     * use this activity.
     */
    private Activity m_mainActivity;
    private AppEventsLogger m_analyticsLogger;
    /**
     * Each of these flags makes its init method a no-op after the first call, so callbacks are not
     * registered twice.
     */
    private boolean m_inited = false;
    private boolean m_loginInited = false;
    private boolean m_shareInited = false;
    private boolean m_analyticsInited = false;
    /**
     * Created once in Init and shared: the login callback and every share dialog register on it,
     * and onActivityResult forwards results into it.
     */
    private CallbackManager m_callbackManger;
    private ProfileTracker m_profileTracker;
    /**
     * Updated by the profile tracker whenever the SDK reports a new current profile.
     */
    private Profile m_currentProfile;

    // common and login
    public void Init() {
        if (m_inited) {
            return;
        }
        // InitLogin and SharePhoto register their callbacks on this object, so Init has to run
        // before either of them.
        m_callbackManger = CallbackManager.Factory.create();
        m_profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
                Log.d(PROTOCOL, "onCurrentProfileChanged: " + newProfile);
                m_currentProfile = newProfile;
            }
        };
        // Profile changes are delivered to onCurrentProfileChanged only after tracking starts.
        m_profileTracker.startTracking();
        m_inited = true;
    }

    public void InitLogin() {
        if (m_loginInited) {
            return;
        }

        // The callback is registered once on the LoginManager singleton, so the outcome of every
        // later LoginRequest arrives here after onActivityResult forwards it through the callback
        // manager.
        LoginManager.getInstance().registerCallback(
                m_callbackManger,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        CISApplication.LogD(TAG, "LoginSuccess", false);

                        // All three outcomes reply with the same method name "onLoginResult"; the
                        // receiver tells them apart by success plus either isCancelled or error.
                        CISApiMessage message = CISApiMessage.create(PROTOCOL, "onLoginResult");
                        message.putProperty("success", true);

                        AccessToken accessToken = loginResult.getAccessToken();
                        message.putProperty("userId", accessToken.getUserId());
                        message.putProperty("token", accessToken.getToken());

                        // The profile fetch is started and the current profile is read right away,
                        // so username is added only when a profile is already present at that
                        // moment.
                        Profile.fetchProfileForCurrentAccessToken();
                        Profile userProfile = Profile.getCurrentProfile();
                        CISApplication.LogD(TAG, "Login UserProfile" + userProfile , false);
                        if (userProfile != null) {
                            String name = userProfile.getName();
                            Log.d(PROTOCOL, "username:" + name);
                            message.putProperty("username", name);
                        }

                        CISApiDispatcher.SendMessage(message);
                    }

                    @Override
                    public void onCancel() {
                        CISApplication.LogD(TAG, "LoginCancel", false);
                        CISApiMessage message = CISApiMessage.create(PROTOCOL, "onLoginResult");
                        message.putProperty("success", false);
                        message.putProperty("isCancelled", true);

                        CISApiDispatcher.SendMessage(message);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        CISApplication.LogD(TAG, "LoginError", false);
                        CISApiMessage message = CISApiMessage.create(PROTOCOL, "onLoginResult");
                        message.putProperty("success", false);
                        message.putProperty("error", exception.getMessage());

                        CISApiDispatcher.SendMessage(message);
                    }
                });
        m_loginInited = true;


    }

    public void LoginRequest(CISApiMessage message) {
        // The "permission" property is read as a list of read-permission names passed straight to
        // the login call.
        List<String> permissions = message.getPropertyArray("permission", String.class);

        // Nothing is returned here; the result comes back through onActivityResult and the
        // callback set up in InitLogin, which must have run first.
        LoginManager.getInstance().logInWithReadPermissions(m_mainActivity, permissions);
    }

    /**
     * This is answered synchronously through processMessageCall, with the keys UserId, TokenString
     * and Permissions, or none of them while no user is logged in.
     */
    public CISApiMessage LoginGetCurrentAccessToken() {
        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
        Map<String, Object> dicData = new HashMap<String, Object>();
        if (currentAccessToken != null) {
            dicData.put("UserId", currentAccessToken.getUserId());
            dicData.put("TokenString", currentAccessToken.getToken());
            dicData.put("Permissions", currentAccessToken.getPermissions());
        }

        // With no token the map stays empty, so the reply carries no keys at all.
        return CISApiMessage.create(PROTOCOL, "getAccessTokenResp", dicData, null);
    }

    public void LoginRefreshAccessToken() {
        // The refresh runs asynchronously and no reply message is sent when it finishes.
        AccessToken.refreshCurrentAccessTokenAsync();
    }

    public CISApiMessage IsInitialized() {
        // Reports the SDK's own state, which onCreate sets up, not the m_inited flag of this
        // class.
        boolean inited = FacebookSdk.isInitialized();

        return CISApiMessage.create(PROTOCOL, "inited", null, null)
                .putProperty("inited", inited);
    }

    public CISApiMessage IsLogined() {
        // True only when a current token exists and has not expired.
        boolean isLogined = AccessToken.isCurrentAccessTokenActive();

        return CISApiMessage.create(PROTOCOL, "isLogined", null, null)
                .putProperty("logined", isLogined);
    }

    public void Logout() {
        // No reply message is sent; IsLogined reports false afterward.
        LoginManager.getInstance().logOut();
    }

    // share
    public void ShareInit() {
        if (m_shareInited) {
            return;
        }

        // Only the flag is set; SharePhoto does not read it.
        m_shareInited = true;
    }

    public void SharePhoto(CISApiMessage params) {
        String imagePath = params.getPropertyString("image");
        // Captured as final so the asynchronous share callback can tag its reply with the
        // request's message id, letting the caller match a result to its request.
        final long shareID = params.MessageId;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes the image as full 32-bit color with alpha.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap image = BitmapFactory.decodeFile(imagePath, options);

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(image)
                .build();

        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        // A new dialog is built per share, each registering its own callback on the shared
        // callback manager before it is shown.
        ShareDialog shareDialog = new ShareDialog(m_mainActivity);
        shareDialog.registerCallback(
                m_callbackManger,
                new FacebookCallback<Sharer.Result>() {
                    // state: 1 = success, 2 = error, 3 = cancelled
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        CISApiMessage message = CISApiMessage.create(PROTOCOL, "ShareResult", null, shareID);
                        message.putProperty("state", 1);
                        CISApiDispatcher.SendMessage(message);
                    }

                    @Override
                    public void onCancel() {
                        CISApiMessage message = CISApiMessage.create(PROTOCOL, "ShareResult", null, shareID);
                        message.putProperty("state", 3);
                        CISApiDispatcher.SendMessage(message);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        CISApiMessage message = CISApiMessage.create(PROTOCOL, "ShareResult", null, shareID);
                        message.putProperty("state", 2);
                        message.putProperty("error", exception.getMessage());
                        CISApiDispatcher.SendMessage(message);
                    }
                }
        );
        shareDialog.show(content);
    }

    // analytics
    public void InitAnalytics(){
        if (m_analyticsInited){
            return;
        }

        // The logger is bound to the activity stored by onActivityCreated.
        m_analyticsLogger = AppEventsLogger.newLogger(m_mainActivity);
        Log.d(PROTOCOL, "java facebook analytics init");
        m_analyticsInited = true;
    }

    public void AnalyticsLogEvent(CISApiMessage message){
        String eventName = message.getPropertyString("event");
        Map<String, Object> data_map = message.getProperty("data", Map.class);
        Bundle bundle = new Bundle();
        // Every value becomes a string through toString, so a data map of {"score": 42} is logged
        // with "score" = "42".
        for (Map.Entry<String, Object> entry : data_map.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue().toString());
        }

        // Lazily creates the logger when InitAnalytics was never dispatched; the flag is cleared
        // first so the guard in InitAnalytics cannot return early while the logger is still null.
        if (m_analyticsLogger == null) {
            m_analyticsInited = false;
            InitAnalytics();
        }

        Log.d(PROTOCOL, "java log eventName: " + eventName + ", data:" + bundle + ", " + "m_analyticsLogger " + ((m_analyticsLogger == null) ? "is null!" : " not null"));
        // The event is dropped, apart from the log line, when the logger could not be created.
        if (m_analyticsLogger != null)
            m_analyticsLogger.logEvent(eventName, bundle);
    }

    public void AnalyticsLogSpecialEvent(CISApiMessage message){
        int eventTypeIndex = message.getPropertyInt("eventType");
        Map<String, Object> data_map = message.getProperty("data", Map.class);

        if (m_analyticsLogger == null) {
            // As in AnalyticsLogEvent, the logger is created again when InitAnalytics has not run.
            m_analyticsInited = false;
            InitAnalytics();
        }

        // eventType is an ordinal into Defines.AnalyticsSpecialEvent, so index 0 selects the first
        // declared constant.
        Defines.AnalyticsSpecialEvent specialEvent = Defines.AnalyticsSpecialEvent.values()[eventTypeIndex];

        switch (specialEvent) {
            case AchieveLevel: {
                Log.d(PROTOCOL, "AnalyticsLogSpecialEvent: achieveLevel");

                // Each case reads only its own keys from the data map and renames them to the
                // parameter names logged for that event.
                String level = (String)data_map.get("level");
                Bundle bundle = new Bundle();
                bundle.putString("fb_level", level);

                m_analyticsLogger.logEvent("fb_mobile_level_achieved", bundle);
            }
                break;
            case AdClick: {
                Log.d(PROTOCOL, "AnalyticsLogSpecialEvent: adclick");

                String adType = (String)data_map.get("adType");
                Bundle bundle = new Bundle();
                bundle.putString("ad_type", adType);

                m_analyticsLogger.logEvent("AdClick", bundle);
            }
                break;
            case AdImpression: {
                Log.d(PROTOCOL, "AnalyticsLogSpecialEvent: adimpression");

                String adType = (String)data_map.get("adType");
                Bundle bundle = new Bundle();
                bundle.putString("ad_type", adType);

                m_analyticsLogger.logEvent("AdImpression", bundle);
            }
                break;
            case CompletedTutorial: {
                Log.d(PROTOCOL, "AnalyticsLogSpecialEvent: completeTutorial");

                Bundle params = new Bundle();

                String contentData = (String) data_map.get("contentData");
                String contentId = (String) data_map.get("contentId");
                Boolean success = (Boolean) data_map.get("success");

                params.putString("fb_content", contentData);
                params.putString("fb_content_id", contentId);
                // The Boolean is logged as an int, so true becomes fb_success = 1 and false
                // becomes 0.
                params.putInt("fb_success", success ? 1 : 0);
                m_analyticsLogger.logEvent("fb_mobile_tutorial_completion", params);
            }
                break;
            case UnlockedAchievement: {
                Log.d(PROTOCOL, "AnalyticsLogSpecialEvent: unlock achievement");

                Bundle params = new Bundle();

                String description = (String) data_map.get("description");
                params.putString("fb_description", description);

                m_analyticsLogger.logEvent("fb_mobile_achievement_unlocked", params);
            }
                break;
            // Enum constants without a case here are ignored without logging.
            default:
                break;
        }
    }

    @Override
    public void processMessage(String methodName, CISApiMessage message) {
        // Routes fire-and-forget commands by name; unknown names are ignored, and any results
        // reach the caller later as separate messages.
        switch (methodName) {
            case "init":
                this.Init();
                break;
            case "InitLogin":
                this.InitLogin();
                break;
            case "LoginRequest":
                this.LoginRequest(message);
                break;
            case "LoginRefreshAccessToken":
                this.LoginRefreshAccessToken();
                break;
            case "Logout":
                this.Logout();
                break;
            case "InitShare":
                ShareInit();
                break;
            case "SharePhone":
                SharePhoto(message);
                break;
            case "InitAnalytics":
                InitAnalytics();
                break;
            case "AnalyticsLogEvent":
                AnalyticsLogEvent(message);
                break;
            case "AnalyticsLogSpecialEvent":
                AnalyticsLogSpecialEvent(message);
                break;
            default:
                break;
        }
    }

    @Override
    public CISApiMessage processMessageCall(String methodName, CISApiMessage message) {
        // Unknown method names return null instead of a message.
        CISApiMessage ret = null;
        switch (methodName) {
            case "GetCurrentAccessToken":
                ret = LoginGetCurrentAccessToken();
                break;
            case "IsInitialized":
                ret = IsInitialized();
                break;
            case "IsLogined":
                ret = IsLogined();
                break;
            default:
                break;
        }
        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The null check covers activity results that arrive before Init has created the callback
        // manager.
        if (m_callbackManger != null)
            m_callbackManger.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        // Stores the activity that later login, share and analytics calls run against.
        m_mainActivity = activity;
    }

    /**
     * These lifecycle hooks belong to the implemented interfaces and do nothing here.
     */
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
    public void onCreate(Application application) {
        // Registration makes the dispatcher route messages for PROTOCOL to processMessage and
        // processMessageCall.
        CISApiDispatcher.RegistReceiver(PROTOCOL, this);
        // The SDK options are set before fullyInitialize so that they apply when initialization
        // runs.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.setAutoLogAppEventsEnabled(true);
        FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        FacebookSdk.fullyInitialize();
        // App activation is logged only when the SDK reports that initialization succeeded.
        if (FacebookSdk.isInitialized()) {
            AppEventsLogger.activateApp(application);
        }
    }
}
