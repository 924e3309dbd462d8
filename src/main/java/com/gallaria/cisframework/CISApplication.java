/*
 * Loads a packaged config asset during attachBaseContext and turns it into a flat string map and a
 * per-package SDK map. In onCreate it uses reflection to create each SDK class marked for
 * instancing, appends a CISNative instance, and forwards the main activity's lifecycle events to
 * all of them. Both maps are reached through the static mApplication, so GetConfigData and
 * getSDKObject only work after attachBaseContext has run. Logging and dev-tool flags are
 * process-wide statics: s_logVerb is set from the config, so plain LogD prints nothing before that
 * point.
 */
package com.gallaria.cisframework;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.multidex.MultiDex;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CISApplication extends Application {
    public final  static String KEY_NATIVE_REFERRAL_ID = "cis.native.data.referral_id";
    public final static String KEY_NATIVE_REFERRAL_CODE = "cis.native.data.referral_code";

    /**
     * Process-wide string store reached through the static setters and getters; putting an
     * existing key replaces its old value.
     */
    public static HashMap<String,String> globalData = new HashMap<String, String>();
    public static void setGlobalData(String key,String val){
        LogD(LOG_TAG, "set globalData " + key + " val:" + val);
        globalData.put(key,val);
    }
    /**
     * Returns null both for an absent key and for a key stored with a null value.
     */
    public static String getGlobalData(String key){
        Log.d(LOG_TAG,"get globalData "+key);
        if(globalData.containsKey(key) == true)
        return globalData.get(key);
        else
        return null;
    }
    public static String LOG_TAG = "CISFramework";
    /**
     * Set true by ProcessDevTool when a devtoolui URL arrives; UnitTestEmitAction sends reports
     * only while it is on.
     */
    public static boolean s_devTool = false;
    /**
     * Verbose-log switch read by LogD. It is turned on by the config value autobuild-nativelog
     * being "true" or by a dev-tool query, and nothing here turns it back off.
     */
    private static boolean s_logVerb = false;
    private static boolean s_sdkDbg = false;

    /**
     * Prints only while s_logVerb is on; the tag gets a [CIS] prefix, so LOG_TAG is printed as
     * [CIS]CISFramework.
     */
    public static void LogD(String tag, String log){
        if(s_logVerb == false){
            return;
        }
        Log.d("[CIS]"+tag,log);
    }
    /**
     * With onlyVerb false the message always prints, which lets the entry banner in
     * attachBaseContext appear before the config has set s_logVerb.
     */
    public static void LogD(String tag, String log,boolean onlyVerb){
        if(onlyVerb == true){
            if( s_logVerb == false)
            return;
        }
        Log.d("[CIS]"+tag,log);
    }
    public static void LogE(String tag, String log){
        Log.e("[CIS]"+tag,log);
    }
    public static void LogE(String tag, Exception ex){
        Log.e("[CIS]"+tag,ex.toString());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        LogD(LOG_TAG,"=====Entry=====",false);
        // mApplication must be set before GetConfigData is called, because GetConfigData returns
        // null while it is null.
        mApplication = this;
        String nativeData = this.LoadConfigData(base);
        // The match is case-sensitive and expects lowercase "true", while the MultiDex switch
        // below expects "True".
        String logVerb = GetConfigData("autobuild-nativelog");
        if(logVerb != null){
            if(logVerb.equals("true"))
                s_logVerb = true;
        }
         // MultiDex is installed only in the process whose name equals the package name; the app's
         // other processes skip it.
         if (isMainProcess(base)) {
            LogD(LOG_TAG,"NativeData:"+nativeData);
            String multiDex = GetConfigData("autobuild-MultiDex");
            if(multiDex != null)
            {
                if(multiDex.equals("True")) {
                    MultiDex.install(this);
                    Log.d(LOG_TAG, "install multidex");
                }
            }
        }
    }

    /**
     * Flat key/value pairs copied from the asset's config object by LoadConfigData.
     */
    public HashMap<String, String> mConfig;
    
    /**
     * SDK instances created in onCreate, with nativeImpl appended last; every lifecycle forwarder
     * iterates this list in order.
     */
    public List<ICIScustomSDK> mSDKs;
    /**
     * Maps each SDK entry's package string to the whole JSON entry, including its instancing and
     * data fields.
     */
    private HashMap<String,JSONObject> mSDKdata;

    public static Class<?> mainActivityClass;
    /**
     * Returns the raw JSON entry for a package, or null when it is absent or the map was never
     * built; mApplication must already be set.
     */
    public static Object getSDKObject(String packagename){
        HashMap<String,JSONObject> sdkdata = mApplication.mSDKdata;
        if(sdkdata == null){
            return null;
        }

        if(sdkdata.containsKey(packagename)){
            return sdkdata.get(packagename);
        }else{
            return null;
        }
    }

    public static String GetConfigData( String key){
        if(CISApplication.mApplication == null){
            LogD(LOG_TAG,"get config error: app is null");
            return null;
        }
        
        if(!CISApplication.mApplication.mConfig.containsKey(key)){
            LogD(LOG_TAG,"get config error: "+key + " data not found");
            return null;
        }
        return CISApplication.mApplication.mConfig.get(key);
    }


    /**
     * Reads key from the data object of the entry stored under PKG. A missing data object makes
     * getJSONObject throw, and the outer catch turns that into null.
     */
    public static String GetConfigData(String PKG, String key){
        if(CISApplication.mApplication == null){
            LogD(LOG_TAG,"get config error: app is null");
            return null;
        }

        if(!CISApplication.mApplication.mSDKdata.containsKey(PKG)){
            LogD(LOG_TAG,"get config error: "+PKG + " data not found");
            return null;
        }

        try {
            JSONObject sdkObj = CISApplication.mApplication.mSDKdata.get(PKG);
            JSONObject data = sdkObj.getJSONObject("data");
            String ret = null;
            if(data.has(key)!=true){
                return null;
            }
            try {
                ret = data.getString(key);
                LogD(LOG_TAG, "get config success:" + key);
            }catch (JSONException ex){
                LogE(LOG_TAG, "not data:" + key + " p:" + PKG);
            }
            return ret;
        }catch (Exception ex){
            return null;
        }
    }

    /**
     * Created in onCreate; UnitTestEmitAction does nothing while it is null.
     */
    public static CISNative nativeImpl;
    public static CISApplication mApplication;

    /**
     * Reads the whole CISFrameworkData asset, passes it through RC4.Encrypt keyed by the package
     * name, and parses the result as JSON with a config object and an sdk array. Both maps are
     * recreated first, so after an IO or JSON failure they are empty or partly filled, never null.
     * Returns the transformed text, or null if the asset could not be read.
     */
    private String LoadConfigData(Context base){
        String nativeData = null;
        mSDKdata = new HashMap<String,JSONObject>();
        mConfig = new HashMap<String,String>();
        try {
            AssetManager assets = this.getAssets();
            InputStream is = assets.open("CISFrameworkData");
            int lenght = is.available();
            byte[] buffer = new byte[lenght];
            is.read(buffer);
            is.close();
            nativeData = new String(buffer);

            LogD(LOG_TAG, nativeData);
        nativeData = RC4.Encrypt( nativeData ,base.getPackageName());
            LogD(LOG_TAG,nativeData);


            try{
            JSONObject obj = new JSONObject(nativeData);
                JSONObject config = obj.getJSONObject("config");
                Iterator<String> iter = config.keys();
                while(iter.hasNext()){
                    String key = iter.next();
                    String value = null;
                    
                    try {
                        // If getString throws, the key is still stored with a null value, so
                        // GetConfigData returns null for it.
                        value = config.getString(key);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                    mConfig.put(key, value);
                }


                JSONArray arrJSON = obj.getJSONArray("sdk");
                for(int i=0;i<arrJSON.length();i++){
                    JSONObject current = arrJSON.getJSONObject(i);
                    if(current != null){
                        // The data object is only logged here; each entry is stored whole, with or
                        // without data.
                        if(current.isNull("data")==false) {
                            JSONObject data = current.getJSONObject("data");
                            LogD(LOG_TAG, data.toString());
                        }
                        String packagename = current.getString("package");
                        // A later entry with the same package replaces an earlier one.
                        mSDKdata.put(packagename,current);
                        LogD(LOG_TAG,"add sdk "+packagename);
                    }
                }
            }catch (JSONException ex){
                Log.e(LOG_TAG,"json parse exception:"+ex.getMessage());
            }
        }catch (IOException ex){
            Log.e(LOG_TAG,"load data exception: "+ex.getMessage());
        }
        Log.d(LOG_TAG,"Load data done!");
        return nativeData;
        }
    public static int getProcessId(){
        return android.os.Process.myPid();
    }
    /**
     * Looks up the current pid among the running app processes. Returns an empty string when the
     * list is null or has no match, which makes isMainProcess return false.
     */
    public static String getProcessName(Context context) {
        int pID = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> lpi = am.getRunningAppProcesses();
        if (lpi == null) {
            return "";
        }
        String name = "";
        for (ActivityManager.RunningAppProcessInfo pi : lpi) {
            if (pi.pid == pID) {
                name = pi.processName;
                break;
            }
        }

        return name;
    }

    /**
     * Only the process named exactly as the package counts as main; a process whose name carries a
     * colon suffix does not.
     */
    public boolean isMainProcess(Context context){
        return context.getPackageName().equals(getProcessName(context));
    }
    public boolean isMainThread(){
        return Looper.getMainLooper() == Looper.myLooper();
    }
    /**
     * Forwards to nativeImpl only when dev tools are on and nativeImpl exists; otherwise the
     * report is dropped.
     */
    public static void UnitTestEmitAction(String action, Defines.CISNativeUnitTestStatus res){
        if(nativeImpl == null)
            return;
         if(s_devTool == true) {
             nativeImpl.Send_UnitTestEmitAction(action, res);
         }
        }
    /**
     * Builds the action as prefix.enumName.action; for example, prefix "p", mName LOAD and action
     * "done" give "p.LOAD.done".
     */
    public static void UnitTestEmitAction(String prefix,String action, Enum mName,Defines.CISNativeUnitTestStatus res){
            UnitTestEmitAction(String.format("%s.%s.%s", prefix,mName.toString(),action),res);
    }
    /**
     * Forwards lifecycle events to mSDKs only for the activity whose class name equals
     * mainActName; events from any other activity return early.
     */
    public class CISActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        public String mainActName;
        public CISActivityLifecycleCallbacks(String name){
            mainActName = name;
        }
        //当每个Activity创建的时候执行
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Keeps the class already loaded by onCreate and assigns it only while
            // mainActivityClass is still null.
            if(activity.getClass().getName().compareTo(mainActName) == 0){
                if(mainActivityClass == null)
                mainActivityClass = activity.getClass();
            }else{
                return;
            }

            // Each SDK call here is wrapped, so one throwing SDK does not stop the others. The
            // started, resumed, paused, stopped and destroyed loops have no such wrapper, so an
            // exception there ends the loop and propagates.
            for(ICIScustomSDK sdk : mSDKs){
                try{
                    sdk.onActivityCreated(activity);
                }catch (Exception ex){
                    LogE(LOG_TAG, "call activity oncreate failed:"+ex.getMessage());
                }
            }
        }
        //当每个Activity开始的时候执行
        @Override
        public void onActivityStarted(Activity activity) {
            if(activity.getClass().getName().compareTo(mainActName) == 0) {
            }else{
                return;
            }
            for(ICIScustomSDK sdk : mSDKs){
                sdk.onActivityStarted(activity);
            }
        }
        @Override
        public void onActivityResumed(Activity activity) {
            // Logs every resume, including those of other activities, before the class-name
            // filter.
            LogD(LOG_TAG,"onActivityResume");
            if(activity.getClass().getName().compareTo(mainActName) == 0) {
            }else{
                return;
            }
            for(ICIScustomSDK sdk : mSDKs){
                sdk.onActivityResumed(activity);
            }
        }
        @Override
        public void onActivityPaused(Activity activity) {
            if(activity.getClass().getName().compareTo(mainActName) == 0) {
            }else{
                return;
            }
            for(ICIScustomSDK sdk : mSDKs){
                sdk.onActivityPaused(activity);
            }
        }
        @Override
        public void onActivityStopped(Activity activity) {
            if(activity.getClass().getName().compareTo(mainActName) == 0) {
            }else{
                return;
            }
             for(ICIScustomSDK sdk : mSDKs){
                sdk.onActivityStopped(activity);
            }
        }
        //没有用到
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }
        //当每个Activity结束（销毁）的时候执行
        @Override
        public void onActivityDestroyed(Activity activity) {
            if(activity.getClass().getName().compareTo(mainActName) == 0) {
            }else{
                return;
            }
            for(ICIScustomSDK sdk : mSDKs){
                sdk.onActivityDestroyed(activity);
            }
        }
    }

    public static boolean getIsDevTool(){
        return s_devTool;
    }
    public static boolean getLogVerb(){
        return s_logVerb;
    }
    public static boolean getSDKDbg(){
        return s_sdkDbg;
    }
    /**
     * Any devtoolui URL turns dev tools on. The other flags can only be switched on, and only by
     * the exact value "true"; for example, ?s_sdkDbg=true&s_logVerb=1 enables s_sdkDbg and leaves
     * s_logVerb unchanged.
     */
    protected static void ProcessDevTool(Uri query){
        //DevToolUI must support query s_sdkDbg:bool s_logVerb:bool
        Set<String> querykey = query.getQueryParameterNames();
        s_devTool = true;
        if(querykey.contains("s_sdkDbg")){
            String value = query.getQueryParameter("s_sdkDbg");
            if(value != null){
                if(value.equals("true"))
                    s_sdkDbg = true;
            }
        }
        if(querykey.contains("s_logVerb")){
            String value = query.getQueryParameter("s_logVerb");
            if(value != null){
                if(value.equals("true"))
                    s_logVerb = true;
            }
        }
        LogD("ProcessDevTool",String.format("s_devTool s_sdkDbg:%s s_logVerb:%s",s_sdkDbg,s_logVerb));
    }
    /**
     * Returns before parsing on null or empty input, and acts only when the parsed host is exactly
     * devtoolui.
     */
    protected static void HandleURLQuery(String query){
        LogD("HandleURLQuery" , query);
        if(query == null || query.equals(""))
            return;
        Uri res = Uri.parse(query);
        Log.d(LOG_TAG,res.toString());
        if(res == null)
            return;
        String host = res.getHost();
        if(host != null) {
            if (host.equals("devtoolui")) {
                ProcessDevTool(res);
            }
        }
    }

    @Override
    public void onCreate(){
        super.onCreate();

        //init native sdk
        String packageName = this.getApplicationContext().getPackageName();
        // The launcher activity's class name comes from the launch intent. It names both the class
        // loaded into mainActivityClass and the only activity the lifecycle forwarder accepts.
        String mainActivityName = this.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();
        this.LogD(LOG_TAG,"packagename :"+packageName);
        this.LogD(LOG_TAG,"main activity classname:"+mainActivityName);


        mSDKs = new ArrayList<ICIScustomSDK>();
        ClassLoader classLoader = this.getClassLoader();

        if(mSDKdata != null){
            for(Iterator<String> it = mSDKdata.keySet().iterator();it.hasNext();){
                String current = it.next();
                JSONObject sdkdata = mSDKdata.get(current);
                try {
                    // A null entry still reaches getBoolean, which throws; the catch below then
                    // skips it like an entry without instancing.
                    if(sdkdata == null)
                    {
                        Log.d(LOG_TAG, "get sdkerror " + current);
                    }
                    // Only entries whose instancing is true are created, and the map key, the
                    // package string, is used as the class name.
                    boolean needinst = sdkdata.getBoolean("instancing");
                    if (needinst == false) {
                        Log.d(LOG_TAG, "skip instancing " + current);
                        continue;
                    }
                }catch (Exception ex){
                    Log.d(LOG_TAG, "get instancing error " + ex);
                    continue;
                }
                try{
                    Class<?> sdkclass = classLoader.loadClass(current);
                    if(sdkclass == null){
                        Log.d(LOG_TAG,"sdk class not found:"+current);
                        continue;
                    }
                    
                    // newInstance needs an accessible no-argument constructor; an instance that
                    // does not implement ICIScustomSDK is created and then dropped.
                    Object sdk = sdkclass.newInstance();
                    if(sdk instanceof ICIScustomSDK){
                        Log.d(LOG_TAG,"create sdk success:"+current);
                        mSDKs.add((ICIScustomSDK)sdk);
                    }
                    else {
                        Log.d(LOG_TAG, "create sdk success failed(not impl interface):" + current);
                    }
                }catch (Exception ex){
                    Log.d(LOG_TAG,"create sdk: "+current+" error:"+ex.getMessage() + " " +ex.getStackTrace());
                }
            }
        }else{
            Log.d(LOG_TAG,"no sdk data");
        }
        try {
            Class<?> mainclass = classLoader.loadClass(mainActivityName);
            mainActivityClass = mainclass;
            Log.d(LOG_TAG,"main activity class:"+mainActivityClass.toString());
        }catch (Exception ex){
            Log.d(LOG_TAG,"main activity class load fail");
        }

        // CISNative is added after the configured SDKs, so it receives each forwarded callback
        // last; it is also registered as the receiver for its PROTOCOL.
        nativeImpl = new CISNative();
        mSDKs.add(nativeImpl);
        CISApiDispatcher.RegistReceiver(CISNative.PROTOCOL, nativeImpl);
        // Finds the push class by name and calls its public onCreateInAllProcesses on the matching
        // instance in mSDKs, passing this app and whether this is the main process. This runs in
        // every process, before the main-process check below; if the class is absent, the
        // exception is logged and startup continues.
        try {
            Class<?> pushClass = Class.forName("com.gallaria.umeng.push.CISUMengPush");
            Method[] methods = pushClass.getMethods();
            for(int i=0;i<methods.length;i++){
                Method method = methods[i];
                if(method.getName().equals("onCreateInAllProcesses")){
                    for(ICIScustomSDK sdk : mSDKs){
                        if(sdk.getClass().getName().equals("com.gallaria.umeng.push.CISUMengPush")){
                            method.invoke(sdk,this,this.isMainProcess(this.getApplicationContext()));
                        }
                    }
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException e) {
            LogE(LOG_TAG, e);
        }


        CISProtocolVerify verifyimpl = new CISProtocolVerify();
        CISApiDispatcher.RegistReceiver(CISProtocolVerify.PROTOCOL,verifyimpl);

        // The static field stops a second registration, so the SDK onCreate calls below run at
        // most once per process.
        if( CISApplication.mActivityLifecycleCallbacks != null)
            return;
        // Secondary processes stop here, so SDK onCreate and lifecycle forwarding happen only in
        // the main process.
        if( this.isMainProcess(this.getApplicationContext()) == false)
            return;
        for(ICIScustomSDK sdk : mSDKs){
            Log.d(LOG_TAG,"call onCreate "+sdk.getClass().getName());
            try {
                sdk.onCreate(this);
            }catch (Exception ex){
                Log.e(LOG_TAG,"call oncrate exception:"+ex.getMessage());
            }
        }
        
        CISApplication.mActivityLifecycleCallbacks = new CISActivityLifecycleCallbacks(mainActivityName);
        this.registerActivityLifecycleCallbacks(CISApplication.mActivityLifecycleCallbacks);
    }
    private static  CISActivityLifecycleCallbacks mActivityLifecycleCallbacks;

}
