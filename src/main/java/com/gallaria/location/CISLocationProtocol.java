/*
 * Base class for the location receiver. It maps incoming message names to abstract Receive_
 * handlers and builds the outgoing messages. processMessage handles fire-and-forget messages, and
 * processMessageCall handles calls that return a reply; both catch and log any handler exception
 * so it does not propagate to the caller. Send_ helpers deliver a message through
 * CISApiDispatcher.SendMessage, while Ret_ helpers only build a message named "ret" for the caller
 * to return. Each helper has an overload that takes a protocol name in place of PROTOCOL.
 */
package com.gallaria.location;

import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.Defines;

abstract class CISLocationProtocol implements CISApiDispatcher.CISApiProtocol
{
    /**
     * The key CISLocation registers under in onCreate, stamped on every message built without an
     * explicit protocol.
     */
    public static String PROTOCOL = "com.gallaria.location";

    /**
     * Logs at debug level under the "CISLocation" tag, while handler errors below are logged under
     * the PROTOCOL tag.
     */
    public void Log(String message)
    {
        Log.d("CISLocation", message);
    }
    
    /**
     * Final, so subclasses cannot change the routing. Only "RequestLocation" is handled; any other
     * name is ignored without a log line.
     */
    @Override
    public final void processMessage(String msgName, CISApiDispatcher.CISApiMessage msg) {
        try {
			switch (msgName) {
		        case "RequestLocation": {
		            Receive_RequestLocation();
                } break;
			}
		} catch (Exception ex) {
            Log.e(PROTOCOL, "ProcessMsg - " + msgName + "error: " + ex.getMessage());
        }
    }

    /**
     * Returns the handler's reply for "InitLocation" or "GetTelephonyCountryCode". An unknown name
     * or a thrown exception yields null, so callers must handle a null reply.
     */
    @Override
    public final CISApiDispatcher.CISApiMessage processMessageCall(String msgName, CISApiDispatcher.CISApiMessage msg) {
        try {
            switch (msgName) {
                case "InitLocation": {
                    return Receive_InitLocation();
                }
                case "GetTelephonyCountryCode": {
                    return Receive_GetTelephonyCountryCode();
                }
            }
        } catch (Exception ex) {
            Log.e(PROTOCOL, "ProcessMsg - " + msgName + "error: " + ex.getMessage());
        }
		return null;
}
    
    /**
     * Sends at once rather than returning, unlike Ret_InitLocationRet, which builds the same
     * "success" property under the name "ret".
     */
    public void Send_InitLocationRet(boolean success)
    {
        CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "InitLocationRet");
        message.putProperty("success", success);
        CISApiDispatcher.SendMessage(message);
    }

    public void Send_InitLocationRet(String protocol, boolean success)
    {
        CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(protocol, "InitLocationRet");
        message.putProperty("success", success);
        CISApiDispatcher.SendMessage(message);
    }

    /**
     * Null strings are omitted rather than sent, while status, longitude and latitude are always
     * present; status is sent as the value of status.getValue().
     */
    public void Send_RequestLocationRet(Defines.LocationQueryStatus status, String isoCountry, String locality, String subLocality, double longitude, double latitude)
    {
        CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "RequestLocationRet");
        message.putProperty("status", status.getValue());
        if (isoCountry != null)
            message.putProperty("isoCountry", isoCountry);
        if (locality != null)
            message.putProperty("locality", locality);
        if (subLocality != null)
            message.putProperty("subLocality", subLocality);
        message.putProperty("longitude", longitude);
        message.putProperty("latitude", latitude);
        CISApiDispatcher.SendMessage(message);
    }

    /**
     * Identical to the overload above except that the message is created under the given protocol
     * instead of PROTOCOL.
     */
    public void Send_RequestLocationRet(String protocol, Defines.LocationQueryStatus status, String isoCountry, String locality, String subLocality, double longitude, double latitude)
    {
        CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(protocol, "RequestLocationRet");
        message.putProperty("status", status.getValue());
        if (isoCountry != null)
            message.putProperty("isoCountry", isoCountry);
        if (locality != null)
            message.putProperty("locality", locality);
        if (subLocality != null)
            message.putProperty("subLocality", subLocality);
        message.putProperty("longitude", longitude);
        message.putProperty("latitude", latitude);
        CISApiDispatcher.SendMessage(message);
    }

    /**
     * Every Ret_ helper names its message "ret"; the message is handed back to
     * processMessageCall's caller, not sent.
     */
    public CISApiDispatcher.CISApiMessage Ret_InitLocationRet(boolean success)
    {
        CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        message.putProperty("success", success);
        return message;
    }

    public CISApiDispatcher.CISApiMessage Ret_InitLocationRet(String protocol, boolean success)
    {
        CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(protocol, "ret");
        message.putProperty("success", success);
        return message;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetTelephonyCountryCodeRet(Defines.LocationQueryStatus status, String isoCountry)
    {
        CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        message.putProperty("status", status.getValue());
        if (isoCountry != null)
            message.putProperty("isoCountry", isoCountry);
        return message;
    }

    /**
     * Same fields as the overload above, created under the given protocol name.
     */
    public CISApiDispatcher.CISApiMessage Ret_GetTelephonyCountryCodeRet(String protocol, Defines.LocationQueryStatus status, String isoCountry)
    {
        CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(protocol, "ret");
        message.putProperty("status", status.getValue());
        if (isoCountry != null)
            message.putProperty("isoCountry", isoCountry);
        return message;
    }

    /**
     * Implemented by CISLocation; the return values of the two call handlers become the reply of
     * processMessageCall.
     */
    abstract CISApiDispatcher.CISApiMessage Receive_InitLocation();

    abstract void Receive_RequestLocation();

    abstract CISApiDispatcher.CISApiMessage Receive_GetTelephonyCountryCode();
}
