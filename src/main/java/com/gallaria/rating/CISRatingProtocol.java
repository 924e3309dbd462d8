/*
 * Decodes rating messages from CISApiDispatcher into typed calls on abstract Receive_ hooks, and
 * builds the replies those hooks send back. processMessage handles the fire-and-forget requests,
 * whose answers go out later as separate ...Ret messages through SendMessage. processMessageCall
 * handles the one synchronous query and returns its reply directly. A subclass supplies the hooks
 * and registers under PROTOCOL, and both entry points are final.
 */
package com.gallaria.rating;

import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.CISApiDispatcher.CISApiProtocol;
import com.gallaria.cisframework.Defines;

import static com.gallaria.cisframework.CISApiDispatcher.SendMessage;

abstract class CISRatingProtocol implements CISApiProtocol
{
	/**
	 * This is both the registration key and the default target of every reply built below; the
	 * overloads that take a target address another receiver instead.
	 */
	public static String PROTOCOL = "com.gallaria.rating";

	public void Log(String msg)
	{
		Log.d("CISRating", msg);
	}

	@Override
	public final void processMessage(String msgType, CISApiDispatcher.CISApiMessage msg)
	{
		try
		{
			// Unknown message types are ignored without a reply. Any exception from a handler is
			// logged; a platform rating request then gets a Failed status.
			switch (msgType)
			{
				case "LaunchPlatformRating":
					// platform arrives as an integer and is mapped by
					// Defines.RatingPlatform.fromInteger. If reading either property fails,
					// control also lands in the catch, so the request still gets a Failed reply.
					Receive_LaunchPlatformRating(msg.getPropertyString("appId"), Defines.RatingPlatform.fromInteger(msg.getPropertyInt("platform")));
					break;
				case "LaunchInGameRating":
					Receive_LaunchInGameRating();
					break;
				case "LaunchInGameReview":
					Receive_LaunchInGameReview(msg.getPropertyString("appId"));
					break;
			}
		}
		catch (Exception e)
		{
			Log.e(PROTOCOL, "ProcessMsg - " + msgType + "error: " + e.getMessage());
			// Only the platform request is answered on failure; in-game rating and review requests
			// that throw get no reply at all.
			if (msgType.equals("LaunchPlatformRating"))
				Send_LaunchPlatformRatingRet(Defines.RatingQueryStatus.Failed);
		}
	}

	@Override
	public final CISApiDispatcher.CISApiMessage processMessageCall(String msgType, CISApiDispatcher.CISApiMessage msg)
	{
		try
		{
			switch (msgType)
			{
				case "IsSupportInGameRating":
					return Receive_IsSupportInGameRating();
			}
			// Any query other than IsSupportInGameRating yields null, the same result as a handler
			// exception.
			return null;
        }
		catch (Exception e)
		{
			Log.e(PROTOCOL, "ProcessMsg - " + msgType + "error: " + e.getMessage());
			return null;
		}
	}

	public void Send_LaunchPlatformRatingRet(Defines.RatingQueryStatus status)
	{
		// The status is sent as a separate LaunchPlatformRatingRet message through SendMessage
		// rather than returned, reduced to its getValue() form under the key status.
		CISApiMessage rsp = CISApiMessage.create(PROTOCOL, "LaunchPlatformRatingRet");
		rsp.putProperty("status", status.getValue());
		SendMessage(rsp);
	}

	public void Send_LaunchPlatformRatingRet(String target, Defines.RatingQueryStatus status)
	{
		CISApiMessage rsp = CISApiMessage.create(target, "LaunchPlatformRatingRet");
		rsp.putProperty("status", status.getValue());
		SendMessage(rsp);
	}

	public void Send_LaunchInGameRatingRet(Defines.RatingQueryStatus status)
	{
		CISApiMessage rsp = CISApiMessage.create(PROTOCOL, "LaunchInGameRatingRet");
		rsp.putProperty("status", status.getValue());
		SendMessage(rsp);
	}

	public void Send_LaunchInGameRatingRet(String target, Defines.RatingQueryStatus status)
	{
		CISApiMessage rsp = CISApiMessage.create(target, "LaunchInGameRatingRet");
		rsp.putProperty("status", status.getValue());
		SendMessage(rsp);
	}

	public void Send_LaunchInGameReviewRet(Defines.RatingQueryStatus status)
	{
		CISApiMessage rsp = CISApiMessage.create(PROTOCOL, "LaunchInGameReviewRet");
		rsp.putProperty("status", status.getValue());
		SendMessage(rsp);
	}

	public void Send_LaunchInGameReviewRet(String target, Defines.RatingQueryStatus status)
	{
		CISApiMessage rsp = CISApiMessage.create(target, "LaunchInGameReviewRet");
		rsp.putProperty("status", status.getValue());
		SendMessage(rsp);
	}

	public CISApiMessage Ret_IsSupportInGameRatingRet(boolean res)
	{
		// Synchronous answers use the type ret and are returned to processMessageCall, which hands
		// them back to the caller, instead of being sent.
		CISApiMessage rsp = CISApiMessage.create(PROTOCOL, "ret");
		rsp.putProperty("res", res);
		return rsp;
	}

	public CISApiMessage Ret_IsSupportInGameRatingRet(String target, boolean res)
	{
		CISApiMessage rsp = CISApiMessage.create(target, "ret");
		rsp.putProperty("res", res);
		return rsp;
	}

	/**
	 * In CISRating each void hook answers with the matching Send_ method, while
	 * Receive_IsSupportInGameRating returns its reply built with Ret_IsSupportInGameRatingRet.
	 */
	abstract void Receive_LaunchPlatformRating(String appId, Defines.RatingPlatform platform);
	abstract void Receive_LaunchInGameRating();
	abstract CISApiMessage Receive_IsSupportInGameRating();
	abstract void Receive_LaunchInGameReview(String appId);

}
