/*
 * Routes named messages from CISApiDispatcher to abstract Receive_ handlers that a subclass
 * implements, and builds the messages that go back the other way. processMessage serves one-way
 * messages: it reads named properties from the CISApiMessage, calls the matching void handler and
 * returns nothing. processMessageCall serves calls that expect a reply and returns whatever
 * message the handler builds, usually through a Ret_ helper. Send_ methods build an event message
 * and push it out at once through CISApiDispatcher.SendMessage, while Ret_ methods only build a
 * "ret" message for the caller to return.
 */
package com.gallaria.cisframework;

import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.CISApiDispatcher.CISApiProtocol;

/**
 * This class is a custom device protocol.
 */
abstract class CISNativeAndroidProtocol implements CISApiProtocol {
	/**
	 * Protocol name stamped on every message built by the overloads without a protocol argument,
	 * and the log tag for dispatch errors.
	 */
	public static String PROTOCOL = "com.gallaria.native.android";
	/**
	 * Writes at debug level under the tag "CISNativeAndroid", a different tag from the PROTOCOL
	 * tag used for dispatch errors.
	 */
	public void Log(String text){
		android.util.Log.d("CISNativeAndroid", text);
	}
	
	/**
	 * Final, so subclasses change behaviour only through the Receive_ handlers, not the routing.
	 * Unknown names reach the default case and are ignored. Any exception from a property read or
	 * a handler is caught and logged, so the caller never sees the failure, and a handler that
	 * threw midway may have done part of its work.
	 */
	public final void processMessage(String name, CISApiMessage msg){
		try {
			switch(name) {
	            // Key and value are passed on exactly as getPropertyString returns them, with no
	            // check for missing properties.
	            case "SharedPrefSet": {
	                String key = msg.getPropertyString("key");
	                String value = msg.getPropertyString("value");
	                Receive_SharedPrefSet(key, value);
	                break;
	            }
				case "OpenURL": {
					String url = msg.getPropertyString("url");
					// The options map is read with its full generic type, so its entries come back
					// as String to String.
					java.util.HashMap<String, String> options = msg.getProperty("options", new com.google.gson.reflect.TypeToken<java.util.HashMap<String, String>>(){}.getType());
					Receive_OpenURL(url, options);
					break;
				}
				case "RequestPermission": {
					// The array is decoded straight from the "permissions" property. The "code"
					// value is echoed back under the same "code" key by Send_OnRequestPermission,
					// so the other side can match the answer to its request.
					String[] permissions = msg.getProperty("permissions", String[].class);
					int requestCode = msg.getPropertyInt("code");
					Receive_RequestPermission(permissions, requestCode);
					break;
				}
				// All seven strings and the code are forwarded as read. The outcome comes back
				// later through Send_OnRequestPermissionRational, which carries the same "code"
				// key.
				case "RequestPermissionRational": {
					String permission = msg.getPropertyString("permission");
					String title = msg.getPropertyString("title");
					String message1 = msg.getPropertyString("message1");
					String message2 = msg.getPropertyString("message2");
					String confirmBtnTxt1 = msg.getPropertyString("confirmBtnTxt1"); // Default button text, such as OK
					String confirmBtnTxt2 = msg.getPropertyString("confirmBtnTxt2"); // Option button text, such as go to setting.
					String cancelBtnTxt = msg.getPropertyString("cancelBtnTxt"); // Cancel button text
					int requestCode = msg.getPropertyInt("code");
					Receive_RequestPermissionRational(permission, title, message1, message2, confirmBtnTxt1, confirmBtnTxt2, cancelBtnTxt, requestCode);
					break;
				}
				case "ShowToast": {
					String title = msg.getPropertyString("title");
					String message = msg.getPropertyString("message");
					Receive_ShowToast(title, message);
					break;
				}
				// Takes no properties, and nothing is returned from this switch, so any result can
				// leave only through a message the subclass sends itself.
				case "GetPackageSignature": {
					Receive_GetPackageSignature();
					break;
				}
				default:
					break;
			}
		} catch (Exception ex) {
			android.util.Log.e(PROTOCOL, "ProcessMsg - " + name + "error: " + ex.getMessage());
		}
	}
	
	/**
	 * Returns the handler's message unchanged. Null is returned for unknown names, for any caught
	 * exception and for a handler that itself returns null, and the caller cannot tell these cases
	 * apart.
	 */
	public final CISApiMessage processMessageCall(String name, CISApiMessage msg){
		try {
			switch(name) {
                case "NativeIsSupport": {
					return Receive_NativeIsSupport();
                }
				case "SharedPrefGet": {
					String key = msg.getPropertyString("key");
					return Receive_SharedPrefGet(key);
				}
				case "TestTransferClass": {
					// Decodes the "info" property into the class. Ret_TestTransferClassRet and
					// Send_TestTransferClass write the object back under the same "info" key,
					// which makes a round trip possible.
					Defines.CISNativeDeviceInfo info = msg.getProperty("info", Defines.CISNativeDeviceInfo.class);
					return Receive_TestTransferClass(info);
				}
				case "GetAppTargetSDKVersion": {
					return Receive_GetAppTargetSDKVersion();
				}
				case "GetOSVersionRelease": {
					return Receive_GetOSVersionRelease();
				}
				case "GetOSVersionSDK": {
					return Receive_GetOSVersionSDK();
				}
				case "GetExternalStorageDirectory": {
					return Receive_GetExternalStorageDirectory();
				}
				case "GetPrimaryStorageVolumePath": {
					return Receive_GetPrimaryStorageVolumePath();
				}
				case "CanOpenURL": {
					String url = msg.getPropertyString("url");
					return Receive_CanOpenURL(url);
				}
				case "CheckPermission": {
					String permission = msg.getPropertyString("permission");
					return Receive_CheckPermission(permission);
				}
				case "GetURLQueryRecords": {
					return Receive_GetURLQueryRecords();
				}
				case "GetRotationLockStatus": {
					return Receive_GetRotationLockStatus();
				}
				case "GetIsVPNConnected":{
					return Receive_GetIsVPNConnected();
				}
				case "GetIsPackageInstalled":{
					// The "bundleId" property becomes the handler's packageName argument.
					String bundleId = msg.getPropertyString("bundleId");
					return Receive_GetIsPackageInstalled(bundleId);
				}
				default:
					break;
			}
		} catch (Exception ex) {
			android.util.Log.e(PROTOCOL, "ProcessMsg - " + name + "error: " + ex.getMessage());
		}
		// Reached only through the default case or after a caught exception, because every other
		// case returns.
		return null;
	}

	/**
	 * Each Send_ method has two overloads: one addresses PROTOCOL, and the other takes a protocol
	 * name so the same event can go to another protocol. Null objects are left out rather than
	 * written, so the receiver sees the property as absent. Primitives are always written.
	 */
	public void Send_OnRequestPermission(int requestCode, String[] permissions, int[] grantResults){
		CISApiMessage msg = CISApiMessage.create(PROTOCOL, "OnRequestPermission");
		msg.putProperty("code", requestCode);
		// Outgoing keys are "permission" and "result", not the "permissions" key that
		// RequestPermission reads on the way in.
		if(permissions != null) msg.putProperty("permission", permissions);
		if(grantResults != null) msg.putProperty("result", grantResults);
		CISApiDispatcher.SendMessage(msg);
	}
	public void Send_OnRequestPermissionRational(int requestCode, String permission, int result){
		CISApiMessage msg = CISApiMessage.create(PROTOCOL, "OnRequestPermissionRational");
		msg.putProperty("code", requestCode);
		if(permission != null) msg.putProperty("permission", permission);
		// The int result is always written, even when the permission is null and has been left
		// out.
		msg.putProperty("result", result);
		CISApiDispatcher.SendMessage(msg);
	}
	public void Send_OnURLQuery(String url){
		CISApiMessage msg = CISApiMessage.create(PROTOCOL, "OnURLQuery");
		if(url != null) msg.putProperty("url", url);
		CISApiDispatcher.SendMessage(msg);
	}
	/**
	 * Sends "CanOpenURLRet" as a separate event through the dispatcher. Ret_CanOpenURLRet instead
	 * builds a "ret" reply for processMessageCall to return.
	 */
	public void Send_CanOpenURLRet(boolean canOpen){
		CISApiMessage msg = CISApiMessage.create(PROTOCOL, "CanOpenURLRet");
		msg.putProperty("result", canOpen);
		CISApiDispatcher.SendMessage(msg);
	}
	/**
	 * Pushes the SDK level as an event under "version", the same key used by the
	 * Ret_GetOSVersionSDKRet reply.
	 */
	public void Send_GetOSVersionSDKRet(int sdkInt){
		CISApiMessage msg = CISApiMessage.create(PROTOCOL, "GetOSVersionSDKRet");
		msg.putProperty("version", sdkInt);
		CISApiDispatcher.SendMessage(msg);
	}
	public void Send_OnRequestPermission(String protocol, int requestCode, String[] permissions, int[] grantResults){
		CISApiMessage msg = CISApiMessage.create(protocol, "OnRequestPermission");
		msg.putProperty("code", requestCode);
		if(permissions != null) msg.putProperty("permission", permissions);
		if(grantResults != null) msg.putProperty("result", grantResults);
		CISApiDispatcher.SendMessage(msg);
	}
	public void Send_OnRequestPermissionRational(String protocol, int requestCode, String permission, int result){
		CISApiMessage msg = CISApiMessage.create(protocol, "OnRequestPermissionRational");
		msg.putProperty("code", requestCode);
		if(permission != null) msg.putProperty("permission", permission);
		msg.putProperty("result", result);
		CISApiDispatcher.SendMessage(msg);
	}
	public void Send_OnURLQuery(String protocol, String url){
		CISApiMessage msg = CISApiMessage.create(protocol, "OnURLQuery");
		if(url != null) msg.putProperty("url", url);
		CISApiDispatcher.SendMessage(msg);
	}
	public void Send_CanOpenURLRet(String protocol, boolean canOpen){
		CISApiMessage msg = CISApiMessage.create(protocol, "CanOpenURLRet");
		msg.putProperty("result", canOpen);
		CISApiDispatcher.SendMessage(msg);
	}
	public void Send_GetOSVersionSDKRet(String protocol, int sdkInt){
		CISApiMessage msg = CISApiMessage.create(protocol, "GetOSVersionSDKRet");
		msg.putProperty("version", sdkInt);
		CISApiDispatcher.SendMessage(msg);
	}
	/**
	 * A null key is skipped, but status is dereferenced through getValue(), so a null status
	 * throws before anything is sent.
	 */
	public void Send_UnitTestEmitAction(String key, Defines.CISNativeUnitTestStatus status){
		CISApiMessage msg = CISApiMessage.create(PROTOCOL, "UnitTestEmitAction");
		if(key != null) msg.putProperty("action", key);
		msg.putProperty("status", status.getValue());
		CISApiDispatcher.SendMessage(msg);
	}
	public void Send_UnitTestEmitAction(String protocol, String key, Defines.CISNativeUnitTestStatus status){
		CISApiMessage msg = CISApiMessage.create(protocol, "UnitTestEmitAction");
		if(key != null) msg.putProperty("action", key);
		msg.putProperty("status", status.getValue());
		CISApiDispatcher.SendMessage(msg);
	}
	/**
	 * The JSON travels as one opaque string under "json" and is not parsed here.
	 */
	public void Send_ActivityOnConfigurationChange(String json){
		CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ActivityOnConfigurationChange");
		if(json != null) msg.putProperty("json", json);
		CISApiDispatcher.SendMessage(msg);
	}
	public void Send_ActivityOnConfigurationChange(String protocol, String json){
		CISApiMessage msg = CISApiMessage.create(protocol, "ActivityOnConfigurationChange");
		if(json != null) msg.putProperty("json", json);
		CISApiDispatcher.SendMessage(msg);
	}
	public void Send_TestTransferClass(Defines.CISNativeDeviceInfo info){
		CISApiMessage msg = CISApiMessage.create(PROTOCOL, "TestTransferClass");
		if(info != null) msg.putProperty("info", info);
		CISApiDispatcher.SendMessage(msg);
	}
	public void Send_TestTransferClass(String protocol, Defines.CISNativeDeviceInfo info){
		CISApiMessage msg = CISApiMessage.create(protocol, "TestTransferClass");
		if(info != null) msg.putProperty("info", info);
		CISApiDispatcher.SendMessage(msg);
	}
	/**
	 * Ret_ builders all use the message name "ret" and only fill properties; nothing is sent. The
	 * returned message becomes processMessageCall's result when a Receive_ handler returns it.
	 */
	public CISApiMessage Ret_NativeIsSupportRet(boolean isSupport) {
		CISApiMessage ret = CISApiMessage.create(PROTOCOL, "ret");
		ret.putProperty("supported", isSupport);
		return ret;
	}
	public CISApiMessage Ret_NativeIsSupportRet(String protocol, boolean isSupport) {
		CISApiMessage ret = CISApiMessage.create(protocol, "ret");
		ret.putProperty("supported", isSupport);
		return ret;
	}
	/**
	 * A null value is left out, so the receiver sees "value" as missing, which is distinct from an
	 * empty string.
	 */
	public CISApiMessage Ret_SharedPrefGetRet(String value){
		CISApiMessage ret = CISApiMessage.create(PROTOCOL, "ret");
		if(value != null) ret.putProperty("value", value);
		return ret;
	}
	public CISApiMessage Ret_SharedPrefGetRet(String protocol, String value){
		CISApiMessage ret = CISApiMessage.create(protocol, "ret");
		if(value != null) ret.putProperty("value", value);
		return ret;
	}
	public CISApiMessage Ret_TestTransferClassRet(Defines.CISNativeDeviceInfo info){
		CISApiMessage ret = CISApiMessage.create(PROTOCOL, "ret");
		if(info != null) ret.putProperty("info", info);
		return ret;
	}
	public CISApiMessage Ret_TestTransferClassRet(String protocol, Defines.CISNativeDeviceInfo info){
		CISApiMessage ret = CISApiMessage.create(protocol, "ret");
		if(info != null) ret.putProperty("info", info);
		return ret;
	}
	/**
	 * Both the target SDK and the OS SDK replies use the key "version"; only the handler that
	 * builds them decides which number it holds.
	 */
	public CISApiMessage Ret_GetAppTargetSDKVersionRet(int version){
		CISApiMessage ret = CISApiMessage.create(PROTOCOL, "ret");
		ret.putProperty("version", version);
		return ret;
	}
	public CISApiMessage Ret_GetAppTargetSDKVersionRet(String protocol, int version){
		CISApiMessage ret = CISApiMessage.create(protocol, "ret");
		ret.putProperty("version", version);
		return ret;
	}
	public CISApiMessage Ret_GetOSVersionReleaseRet(String version){
		CISApiMessage ret = CISApiMessage.create(PROTOCOL, "ret");
		if(version != null) ret.putProperty("version", version);
		return ret;
	}
	public CISApiMessage Ret_GetOSVersionReleaseRet(String protocol, String version){
		CISApiMessage ret = CISApiMessage.create(protocol, "ret");
		if(version != null) ret.putProperty("version", version);
		return ret;
	}
	public CISApiMessage Ret_GetOSVersionSDKRet(int version){
		CISApiMessage ret = CISApiMessage.create(PROTOCOL, "ret");
		ret.putProperty("version", version);
		return ret;
	}
	public CISApiMessage Ret_GetOSVersionSDKRet(String protocol, int version){
		CISApiMessage ret = CISApiMessage.create(protocol, "ret");
		ret.putProperty("version", version);
		return ret;
	}
	public CISApiMessage Ret_GetExternalStorageDirectoryRet(String path){
		CISApiMessage ret = CISApiMessage.create(PROTOCOL, "ret");
		if(path != null) ret.putProperty("path", path);
		return ret;
	}
	public CISApiMessage Ret_GetExternalStorageDirectoryRet(String protocol, String path){
		CISApiMessage ret = CISApiMessage.create(protocol, "ret");
		if(path != null) ret.putProperty("path", path);
		return ret;
	}
	public CISApiMessage Ret_GetPrimaryStorageVolumePathRet(String path){
		CISApiMessage ret = CISApiMessage.create(PROTOCOL, "ret");
		if(path != null) ret.putProperty("path", path);
		return ret;
	}
	public CISApiMessage Ret_GetPrimaryStorageVolumePathRet(String protocol, String path){
		CISApiMessage ret = CISApiMessage.create(protocol, "ret");
		if(path != null) ret.putProperty("path", path);
		return ret;
	}
	public CISApiMessage Ret_CanOpenURLRet(boolean result){
		CISApiMessage ret = CISApiMessage.create(PROTOCOL, "ret");
		ret.putProperty("result", result);
		return ret;
	}
	public CISApiMessage Ret_CanOpenURLRet(String protocol, boolean result){
		CISApiMessage ret = CISApiMessage.create(protocol, "ret");
		ret.putProperty("result", result);
		return ret;
	}
	/**
	 * The int status is written unchanged, so its meaning is whatever the subclass's handler
	 * chooses.
	 */
	public CISApiMessage Ret_CheckPermissionRet(int status){
		CISApiMessage ret = CISApiMessage.create(PROTOCOL, "ret");
		ret.putProperty("status", status);
		return ret;
	}
	public CISApiMessage Ret_CheckPermissionRet(String protocol, int status){
		CISApiMessage ret = CISApiMessage.create(protocol, "ret");
		ret.putProperty("status", status);
		return ret;
	}
	/**
	 * A null array is left out. An empty array is still written as "urls", so the receiver can
	 * tell "no records" from "no list".
	 */
	public CISApiMessage Ret_GetURLQueryRecordsRet(String[] urls){
		CISApiMessage ret = CISApiMessage.create(PROTOCOL, "ret");
		if(urls != null) ret.putProperty("urls", urls);
		return ret;
	}
	public CISApiMessage Ret_GetURLQueryRecordsRet(String protocol, String[] urls){
		CISApiMessage ret = CISApiMessage.create(protocol, "ret");
		if(urls != null) ret.putProperty("urls", urls);
		return ret;
	}
	/**
	 * The rotation lock value goes under the key "code", not under a key named after the value.
	 */
	public CISApiMessage Ret_GetRotationLockStatusRet(int value){
		CISApiMessage ret = CISApiMessage.create(PROTOCOL, "ret");
		ret.putProperty("code", value);
		return ret;
	}
	public CISApiMessage Ret_GetRotationLockStatusRet(String protocol, int value){
		CISApiMessage ret = CISApiMessage.create(protocol, "ret");
		ret.putProperty("code", value);
		return ret;
	}
	/**
	 * The boolean is always written under "connected", so this reply never lacks the property.
	 */
	public CISApiMessage Ret_GetIsVPNConnectedRet(boolean value){
		CISApiMessage ret = CISApiMessage.create(PROTOCOL, "ret");
		ret.putProperty("connected", value);
		return ret;
	}
	public CISApiMessage Ret_GetIsVPNConnectedRet(String protocol, boolean value){
		CISApiMessage ret = CISApiMessage.create(protocol, "ret");
		ret.putProperty("connected", value);
		return ret;
	}

	/**
	 * Written under "isInstalled". The request that leads here reads its input from "bundleId".
	 */
	public CISApiMessage Ret_GetIsPackageInstalledRet(boolean value){
		CISApiMessage ret = CISApiMessage.create(PROTOCOL, "ret");
		ret.putProperty("isInstalled", value);
		return ret;
	}
	public CISApiMessage Ret_GetIsPackageInstalledRet(String protocol, boolean value){
		CISApiMessage ret = CISApiMessage.create(protocol, "ret");
		ret.putProperty("isInstalled", value);
		return ret;
	}
		/////////////Following functions are protocol business logic.
	abstract CISApiMessage Receive_NativeIsSupport();
	/**
	 * Handlers returning CISApiMessage are reached from processMessageCall and supply its reply.
	 * The void handlers are reached from processMessage and have no reply path.
	 */
	abstract CISApiMessage Receive_TestTransferClass(Defines.CISNativeDeviceInfo info);
	abstract CISApiMessage Receive_GetOSVersionRelease();
	abstract CISApiMessage Receive_GetOSVersionSDK();
	abstract CISApiMessage Receive_GetAppTargetSDKVersion();
	abstract CISApiMessage Receive_GetExternalStorageDirectory();
	abstract CISApiMessage Receive_GetPrimaryStorageVolumePath();
	/**
	 * The options map arrives decoded as String to String, and may be whatever getProperty yields
	 * when "options" is absent.
	 */
	abstract void Receive_OpenURL(String url, java.util.HashMap<String, String> options);
	abstract void Receive_ShowToast(String title, String message);
	abstract void Receive_RequestPermission(String[] permissions, int requestCode);
	/**
	 * The arguments arrive in the same order processMessage reads them: both confirm texts, then
	 * the cancel text, then the request code.
	 */
	abstract void Receive_RequestPermissionRational(String permission, String title, String message1, String message2, String confirmButtonTxt1, String confirmButtonTxt2, String cancelButtonText, int requestCode);
	abstract CISApiMessage Receive_GetURLQueryRecords();
	abstract CISApiMessage Receive_CanOpenURL(String url);
	abstract CISApiMessage Receive_CheckPermission(String permission);
	abstract CISApiMessage Receive_SharedPrefGet(String key);
	abstract void Receive_SharedPrefSet(String key, String value);
	abstract CISApiMessage Receive_GetRotationLockStatus();
	abstract CISApiMessage Receive_GetIsVPNConnected();
	abstract CISApiMessage Receive_GetIsPackageInstalled(String packageName);
    abstract void Receive_GetPackageSignature();
}
