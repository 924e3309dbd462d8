/*
 * Routes dispatcher messages by id to abstract Receive_ methods and builds the outgoing messages
 * for a subclass. processMessage handles one-way messages, while processMessageCall handles those
 * needing a reply and returns the subclass's message, or null for an unknown id or a thrown
 * exception. Each Send_ and Ret_ helper has a short form that fills in PROTOCOL and a long form
 * that takes the protocol name. Send_ helpers hand their message to CISApiDispatcher.SendMessage,
 * whereas Ret_ helpers return it to the caller of processMessageCall.
 */
package com.gallaria.admob;

import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;

import java.util.HashMap;

abstract class CISAdMobProtocol implements CISApiDispatcher.CISApiProtocol {

    /**
     * The short-form helpers read this field at each call; a subclass field with the same name
     * hides it only within that subclass's own code.
     */
    public static String PROTOCOL = "com.gallaria.admob";
    public static String PROTOCOL_AD = "com.gallaria.admanager";

    @Override
    final public void processMessage(String messageId, CISApiDispatcher.CISApiMessage message){
        try{
            // Ids are matched exactly and case-sensitively, and an unrecognized id does nothing; a
            // null id throws NullPointerException, which is caught below.
            switch (messageId)
            {
                case "SDKInit": {
                    Receive_SDKInit(message.getProperty("data", HashMap.class));
                    break;
                }

                case "InitPlacements": {
                    Receive_InitPlacements(message.getProperty("videoPlacements", String[].class));
                    break;
                }

                case "LoadVideoAd": {
                    Receive_LoadVideoAd(message.getPropertyString("placement"));
                    break;
                }

                case "ShowVideoAd": {
                    Receive_ShowVideoAd(message.getPropertyString("placement"));
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception from a Receive_ method is logged with its message and swallowed, so
            // nothing is sent back for that request.
            Log.e(PROTOCOL, "ProcessMsg - " + messageId + "error: " + ex.getMessage());
        }
    }

    @Override
    final public CISApiDispatcher.CISApiMessage processMessageCall(String messageId, CISApiDispatcher.CISApiMessage message) {
        try{
            switch (messageId)
            {
                case "IsVideoAdReady": {
                    // The subclass's message goes straight back to the dispatcher's caller as the
                    // reply.
                    return Receive_IsVideoAdReady(message.getPropertyString("placement"));
                }

                case "GetSDKId": {
                    return Receive_GetSDKId();
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(PROTOCOL, "ProcessMsg - " + messageId + "error: " + ex.getMessage());

        }
        // Reached for an unknown id or after an exception, so callers must handle a null reply.
        return null;
    }
    /**
     * sdkId is the value reported in the message, not its address; the message is addressed under
     * this class's PROTOCOL.
     */
    public void Send_SDKInitResult(String sdkId, boolean success, HashMap extra) {
        Send_SDKInitResult(PROTOCOL, sdkId, success, extra);
    }

    public void Send_SDKInitResult(String protocolName, String sdkId, boolean success, HashMap extra) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(protocolName, "SDKInitResult");
        // A null sdkId or extra leaves its key out rather than storing null.
        if (sdkId != null) msg.putProperty("sdkId", sdkId);

        msg.putProperty("success", success);
        if (extra != null) msg.putProperty("extra", extra);
        CISApiDispatcher.SendMessage(msg);
    }

    public void Send_OnVideoAdFinish(boolean success, String placement) {
        Send_OnVideoAdFinish(PROTOCOL, success, placement);
    }

    public void Send_OnVideoAdFinish(String protocolName, boolean success, String placement) {
        // success is always present, and placement only when it is not null.
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(protocolName, "OnVideoAdFinish");
        msg.putProperty("success", success);
        if (placement != null) msg.putProperty("placement", placement);
        CISApiDispatcher.SendMessage(msg);
    }

    public void Send_OnVideoAdLoad(boolean success, String placement) {
        Send_OnVideoAdLoad(PROTOCOL, success, placement);
    }

    public void Send_OnVideoAdLoad(String protocolName, boolean success, String placement) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(protocolName, "OnVideoAdLoad");
        msg.putProperty("success", success);
        if (placement != null) msg.putProperty("placement", placement);
        CISApiDispatcher.SendMessage(msg);
    }

    public void Send_OnVideoAdShow(String placement) {
        Send_OnVideoAdShow(PROTOCOL,placement);
    }

    public void Send_OnVideoAdShow(String protocolName, String placement) {
        // Carries no success flag, only the optional placement.
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(protocolName, "OnVideoAdShow");
        if (placement != null) msg.putProperty("placement", placement);
        CISApiDispatcher.SendMessage(msg);
    }

    abstract void Receive_SDKInit(HashMap extra);

    abstract void Receive_InitPlacements(String[] videoPlacements);

    abstract void Receive_LoadVideoAd(String placement);

    abstract void Receive_ShowVideoAd(String placement);

    abstract CISApiDispatcher.CISApiMessage Receive_IsVideoAdReady(String placement);

    abstract CISApiDispatcher.CISApiMessage Receive_GetSDKId();

    public CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String id) {
        return Ret_GetSDKIdRet(PROTOCOL, id);
    }

    public CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String protocolName, String id) {
        // Both Ret_ helpers use message id "ret", so a reply is told apart only by the request
        // that produced it and its key: "id" here, "ready" for readiness.
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(protocolName, "ret");
        if (id != null) msg.putProperty("id", id);
        return msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_IsVideoAdReadyRet(boolean isAdReady) {
        return Ret_IsVideoAdReadyRet(PROTOCOL, isAdReady);
    }

    public CISApiDispatcher.CISApiMessage Ret_IsVideoAdReadyRet(String protocolName, boolean isAdReady) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(protocolName, "ret");
        msg.putProperty("ready", isAdReady);
        return msg;
    }

    /**
     * Logs at debug level under the fixed tag CISAdMob, whatever PROTOCOL holds.
     */
    public void Log(String message) {
        Log.d("CISAdMob", message);
    }
}
