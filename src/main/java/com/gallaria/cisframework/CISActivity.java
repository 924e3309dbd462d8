/*
 * Acts as the Unity player activity and forwards Android lifecycle events into the framework. On
 * create it registers a sample receiver for protocol "cis.test" with CISApiDispatcher. Activity
 * results go to every SDK in CISApplication.mApplication.mSDKs that implements the activity-result
 * extension interface. New intents go, by reflection, to any SDK with a public
 * onNewIntent(Intent). Configuration changes and permission results go to
 * CISApplication.nativeImpl, and only when it is set.
 */
package com.gallaria.cisframework;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class CISActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Static, so it is shared by every instance of the activity; it is only assigned through
	 * SetNativeProxy.
	 */
	private static CISNativeInterface s_nativeInterface;

	public static void SetNativeProxy(CISNativeInterface nativeInterface) {
		s_nativeInterface = nativeInterface;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		CISApplication.LogD(CISApplication.LOG_TAG, "cis activity");

		// Once registered, JSON messages that Unity sends with protocol "cis.test" reach
		// TestProtocol through the dispatcher.
		CISApiDispatcher.RegistReceiver("cis.test", new TestProtocol());
	}
	
	
	/**
	 * Sample receiver: one-way messages get an echo with fixed data, and calls get a reply only
	 * for method "call".
	 */
	private static class TestProtocol implements com.gallaria.cisframework.CISApiDispatcher.CISApiProtocol{

		@Override
		public void processMessage(String method, CISApiDispatcher.CISApiMessage msg) {
			Log.d("CIS", "APIProtocol Test message: " + method );

			Map<String, Object> data = new HashMap<String, Object>();
			data.put("str", "android java");
			data.put("int", 11);
			// Passing the incoming MessageId reuses that id instead of generating a new negative
			// one, so the Unity side can pair the reply with its request.
			CISApiDispatcher.SendMessage("cis.test", "messagenative", data, msg.MessageId);
		}

		@Override
		public CISApiDispatcher.CISApiMessage processMessageCall(String method, CISApiDispatcher.CISApiMessage msg) {
			if(method.equals("call")){
				return CISApiDispatcher.CISApiMessage.create("cis.test", "callresp", null, null);
			}
			// Returning null lets the dispatcher ask the next receiver registered for the
			// protocol.
			return null;
		}
	}
    
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("[CIS]", "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);

		// SDKs that lack the extension interface are skipped, not told.
		for(ICIScustomSDK ext : CISApplication.mApplication.mSDKs) {
			if(ext instanceof ICISCustomSDKExtend_OnActivityResult) {
				((ICISCustomSDKExtend_OnActivityResult)ext).onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		Log.d("[CIS]", "onConfigurationChanged");
		if(CISApplication.nativeImpl != null){
			// Only the event is signalled; the new Configuration is not passed on.
			CISApplication.nativeImpl.Send_ActivityOnConfigurationChange(null);
		}
		super.onConfigurationChanged(config);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("[CIS]", "on new Intent");
		super.onNewIntent(intent);

		for(ICIScustomSDK ext : CISApplication.mApplication.mSDKs) {
			Class<? extends ICIScustomSDK> sdk = ext.getClass();

			Method m;
			try {
				// getMethod finds public methods only, inherited ones included; an SDK without one
				// throws NoSuchMethodException, which the empty catch swallows along with anything
				// the invoked method throws.
				m = sdk.getMethod("onNewIntent", new Class<?>[] { Intent.class });
				if (m != null) {
					m.invoke(ext, intent);
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { //回调拦截Activity中的权限申请请求
		// When nativeImpl is null the permission result is dropped, and super is not called in
		// either case.
		if(CISApplication.nativeImpl != null){
			CISApplication.nativeImpl.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public String getAndroidID(){
		return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
