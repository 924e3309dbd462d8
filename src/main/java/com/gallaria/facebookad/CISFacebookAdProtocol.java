/*
 * Turns named dispatcher messages into calls on abstract Receive_ methods and builds the messages
 * this module sends back. processMessage handles commands that return nothing, processMessageCall
 * handles calls whose reply message it returns, and both ignore unknown names and log any
 * exception instead of letting it reach the dispatcher. The Send_ methods build an event message
 * and send it through CISApiDispatcher; the Ret_ methods build a "ret" reply for the caller to
 * return. Each comes in two forms, one taking a target protocol and one using PROTOCOL.
 */
package com.gallaria.facebookad;

import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;

import java.util.HashMap;

abstract class CISFacebookAdProtocol implements CISApiDispatcher.CISApiProtocol {
	/**
	 * Used both as the name the receiver is registered under and as the default target of the
	 * Send_ and Ret_ overloads.
	 */
	public static String PROTOCOL = "com.gallaria.facebookad";

	public static String PROTOCOL_AD = "com.gallaria.admanager";

	abstract void Receive_SDKInit(HashMap data);

	abstract void Receive_InitPlacements(String[] placements);

	abstract void Receive_LoadVideoAd(String placement);

	abstract void Receive_ShowVideoAd(String placement);

	abstract CISApiDispatcher.CISApiMessage Receive_GetSDKId();

	abstract CISApiDispatcher.CISApiMessage Receive_IsVideoAdReady(String placement);


	/**
	 * Every log line uses the tag "CISFacebookAd" at debug level.
	 */
	public void Log(String log) {
		Log.d("CISFacebookAd", log);
	}

	@Override
	public final void processMessage(String message, CISApiDispatcher.CISApiMessage msgObject) {

		// For example, "ShowVideoAd" reads the "placement" string and passes it to
		// Receive_ShowVideoAd. A wrong property type or an exception inside a handler ends up in
		// the catch below and is only logged.
		try {
			switch (message) {

				case "SDKInit":
					HashMap initData = msgObject.getProperty("data", HashMap.class);
					Receive_SDKInit(initData);
					break;

				case "InitPlacements":
					String[] videoPlacements = msgObject.getProperty("videoPlacements", String[].class);
					Receive_InitPlacements(videoPlacements);
					break;

				case "LoadVideoAd":
					Receive_LoadVideoAd(msgObject.getPropertyString("placement"));
					break;

				case "ShowVideoAd":
					Receive_ShowVideoAd(msgObject.getPropertyString("placement"));
					break;

				// Unknown message names are dropped without a log.
				default:
					break;
			}

		} catch (Exception e) {
			Log.e(PROTOCOL, "ProcessMsg - " + message + "error: " + e.getMessage());
		}
	}

	@Override
	public final CISApiDispatcher.CISApiMessage processMessageCall(String message, CISApiDispatcher.CISApiMessage msgObject) {
		// Stays null for unknown names, for exceptions, and whenever a handler itself returns
		// null.
		CISApiDispatcher.CISApiMessage ret = null;

		try {
			switch (message) {

				case "GetSDKId":
					ret = Receive_GetSDKId();
					break;

				case "IsVideoAdReady":
					ret = Receive_IsVideoAdReady(msgObject.getPropertyString("placement"));
					break;

				default:
					break;
			}
		} catch (Exception e) {
			Log.e(PROTOCOL, "ProcessMsg - " + message + "error: " + e.getMessage());
		}

		return ret;
	}

	/////////////////////////////////////////////////////////////
	///  Send
	////////////////////
	public void Send_SDKInitResult(String protocol, String sdkId, boolean success, HashMap extra) {
		// success is always sent; sdkId and extra are omitted when null rather than sent as null.
		CISApiDispatcher.CISApiMessage msgObject = CISApiDispatcher.CISApiMessage.create(protocol, "SDKInitResult");
		if (sdkId != null)
			msgObject.putProperty("sdkId", sdkId);
		msgObject.putProperty("success", success);
		if (extra != null)
			msgObject.putProperty("extra", extra);
		CISApiDispatcher.SendMessage(msgObject);
	}

	public void Send_SDKInitResult(String sdkId, boolean success, HashMap extra) {
		CISApiDispatcher.CISApiMessage msgObject = CISApiDispatcher.CISApiMessage.create(CISFacebookAdProtocol.PROTOCOL, "SDKInitResult");
		if (sdkId != null)
			msgObject.putProperty("sdkId", sdkId);
		msgObject.putProperty("success", success);
		if (extra != null)
			msgObject.putProperty("extra", extra);
		CISApiDispatcher.SendMessage(msgObject);
	}


	/**
	 * success is always set; placement is omitted when null, as the close and completion callbacks
	 * pass it.
	 */
	public void Send_OnVideoAdFinish(String protocol, boolean success, String placement) {
		CISApiDispatcher.CISApiMessage msgObject = CISApiDispatcher.CISApiMessage.create(protocol, "OnVideoAdFinish");
		msgObject.putProperty("success", success);
		if (placement != null)
			msgObject.putProperty("placement", placement);
		CISApiDispatcher.SendMessage(msgObject);
	}

	public void Send_OnVideoAdFinish(boolean success, String placement) {
		CISApiDispatcher.CISApiMessage msgObject = CISApiDispatcher.CISApiMessage.create(CISFacebookAdProtocol.PROTOCOL, "OnVideoAdFinish");
		msgObject.putProperty("success", success);
		if (placement != null)
			msgObject.putProperty("placement", placement);
		CISApiDispatcher.SendMessage(msgObject);
	}

	public void Send_OnVideoAdLoad(String protocol, boolean success, String placement) {
		CISApiDispatcher.CISApiMessage msgObject = CISApiDispatcher.CISApiMessage.create(protocol, "OnVideoAdLoad");
		msgObject.putProperty("success", success);
		if (placement != null)
			msgObject.putProperty("placement", placement);
		CISApiDispatcher.SendMessage(msgObject);
	}

	public void Send_OnVideoAdLoad(boolean success, String placement) {
		CISApiDispatcher.CISApiMessage msgObject = CISApiDispatcher.CISApiMessage.create(CISFacebookAdProtocol.PROTOCOL, "OnVideoAdLoad");
		msgObject.putProperty("success", success);
		if (placement != null)
			msgObject.putProperty("placement", placement);
		CISApiDispatcher.SendMessage(msgObject);
	}

	public void Send_OnVideoAdShow(String protocol, String placement) {
		CISApiDispatcher.CISApiMessage msgObject = CISApiDispatcher.CISApiMessage.create(protocol, "OnVideoAdShow");
		if (placement != null)
			msgObject.putProperty("placement", placement);
		CISApiDispatcher.SendMessage(msgObject);
	}

	public void Send_OnVideoAdShow(String placement) {
		CISApiDispatcher.CISApiMessage msgObject = CISApiDispatcher.CISApiMessage.create(CISFacebookAdProtocol.PROTOCOL, "OnVideoAdShow");
		if (placement != null)
			msgObject.putProperty("placement", placement);
		CISApiDispatcher.SendMessage(msgObject);
	}


	/////////////////////////////////////////////////////////////
	///  Ret
	////////////////////
	public CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String protocol, String id) {
		// Every reply uses the message name "ret"; callers tell replies apart by which call they
		// made, not by name.
		CISApiDispatcher.CISApiMessage ret = CISApiDispatcher.CISApiMessage.create(protocol, "ret");
		if (id != null)
			ret.putProperty("id", id);
		return ret;
	}

	public CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String id) {
		CISApiDispatcher.CISApiMessage ret = CISApiDispatcher.CISApiMessage.create(CISFacebookAdProtocol.PROTOCOL, "ret");
		if (id != null)
			ret.putProperty("id", id);
		return ret;
	}

	/**
	 * The reply holds only the ready flag, with no placement.
	 */
	public CISApiDispatcher.CISApiMessage Ret_IsVideoAdReadyRet(String protocol, boolean ready) {
		CISApiDispatcher.CISApiMessage ret = CISApiDispatcher.CISApiMessage.create(protocol, "ret");
		ret.putProperty("ready", ready);
		return ret;
	}

	public CISApiDispatcher.CISApiMessage Ret_IsVideoAdReadyRet(boolean ready) {
		CISApiDispatcher.CISApiMessage ret = CISApiDispatcher.CISApiMessage.create(CISFacebookAdProtocol.PROTOCOL, "ret");
		ret.putProperty("ready", ready);
		return ret;
	}

}
