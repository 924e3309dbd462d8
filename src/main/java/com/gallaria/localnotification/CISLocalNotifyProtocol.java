/*
 * Routes dispatcher actions for the local-notification protocol to abstract Receive_ handlers that
 * a subclass implements. processMessage handles one-way actions by pulling named entries out of
 * the message's Data map and casting them. processMessageCall handles request/reply actions and
 * returns null for anything it doesn't recognise. The Send_ and Ret_ helpers build outgoing
 * messages: one is pushed through the dispatcher, the other is returned to the caller as the
 * reply.
 */
package com.gallaria.localnotification;

import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.CISApiDispatcher.CISApiProtocol;

import java.util.Hashtable;

abstract class CISLocalNotifyProtocol implements CISApiProtocol
{
	public static String PROTOCOL = "com.gallaria.localNotification";
	public static String PROTOCOL_SUPPPLEMENTARY = "com.gallaria.supplementary";
	public static String SDKID = "LocalNotificationSupplementarySDKInfo";

	public void Log(String tag)
	{
		Log.d("CISLocalNotify", tag);
	}

	@Override
	public final void processMessage(String action,CISApiMessage message)
	{
		// Unrecognised actions fall through with no effect, and a null action makes the String
		// switch throw.
		switch(action)
		{
			case "SDKInit":
			{
				Receive_SDKInit(
				(java.util.Hashtable)message.Data.get("data"));
			} break;
			case "ScheduleNotification":
			{
				// The delay and notificationId entries must be present as Integer, because they
				// are unboxed into int parameters and a missing value throws there.
				Receive_ScheduleNotification(
				(Integer)message.Data.get("delay"),(String)message.Data.get("title"),(String)message.Data.get("text"),(Integer)message.Data.get("notificationId"),(String)message.Data.get("sound"));
			} break;
			case "CleanAllNotifications":
			{
				Receive_CleanAllNotifications();
			} break;
		}
	}

	@Override
	public CISApiMessage processMessageCall(String action,CISApiMessage message)
	{
		switch(action)
		{
			case "GetSDKId":
			{
				return Receive_GetSDKId();
			} 
		}
		// A null return is the result for any call action other than GetSDKId.
		return null;
	}

	public void Send_SDKInitResult(String contextId, String sdkId, Boolean success, java.util.Hashtable extra)
	{
		CISApiMessage message = CISApiMessage.create(contextId, "SDKInitResult");
		message.putProperty("sdkId",      sdkId);
		message.putProperty("success",      success);
		message.putProperty("extra",      extra);
		CISApiDispatcher.SendMessage(message);
	}

	public CISApiMessage Ret_GetSDKIdRet(String contextId, String id)
	{
		// The reply is labelled "ret", and the caller of processMessageCall gets it back directly
		// rather than through SendMessage.
		CISApiMessage message = CISApiMessage.create(contextId, "ret");
		message.putProperty("id",      id);
		return message;
	}

	abstract CISApiMessage Receive_GetSDKId();
	abstract void Receive_SDKInit(java.util.Hashtable data);
	abstract void Receive_ScheduleNotification(int delay, String title, String text, int notificationId, String sound);
	abstract void Receive_CleanAllNotifications();
}
