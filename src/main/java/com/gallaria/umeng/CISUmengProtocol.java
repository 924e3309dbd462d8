/*
 * Unpacks analytics messages from CISApiDispatcher into typed Receive_ hook calls, reading each
 * field by a fixed property key. It also builds the reply for the one synchronous query.
 * processMessage covers the fire-and-forget events and never replies, while processMessageCall
 * answers GetSDKId with a returned message. Both entry points are final and log and swallow
 * exceptions, so a malformed message or a failing hook loses only that one event.
 */
package com.gallaria.umeng;

import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.CISApiDispatcher.CISApiProtocol;
import com.gallaria.cisframework.Defines;

import java.util.HashMap;

abstract class CISUmengProtocol implements CISApiProtocol {
    public static String PROTOCOL = "com.gallaria.umeng";
    public static String PROTOCOL_ANALYTICS = "com.gallaria.analytics";

    public void Log(String msg) {
        Log.d("CISUmeng", msg);
    }

    @Override
    public final void processMessage(String msgType, CISApiMessage msg) {
        try {
            switch (msgType) {
                case "SDKInit":
                    Receive_SDKInit(msg.getProperty("data", HashMap.class));
                    break;
                case "LogEvent":
                    Receive_LogEvent(msg.getPropertyString("name"),
                            msg.getProperty("data", HashMap.class));
                    break;
                case "LogTransection":
                    // Wire keys differ from the hook's parameter names: item becomes itemName and
                    // price becomes amount.
                    Receive_LogTransection(msg.getPropertyString("item"),
                            msg.getPropertyString("transId"),
                            msg.getPropertyString("sku"), msg.getPropertyDouble("price"),
                            msg.getPropertyString("currencyCode"),
                            msg.getProperty("data", HashMap.class));
                    break;
                case "LogException":
                    // isFatal is passed as the hook's tracking flag, exceptType as exType and
                    // stackTrace as stack.
                    Receive_LogException(msg.getPropertyString("desc"),
                            msg.getPropertyBool("isFatal"),
                            msg.getPropertyString("exceptType"),
                            msg.getPropertyString("stackTrace"),
                            msg.getProperty("data", HashMap.class));
                    break;
                case "LogSpecialEvent":
                    Receive_LogSpecialEvent(
                            Defines.AnalyticsSpecialEvent.values()[msg.getPropertyInt("eventType")],
                            msg.getProperty("data", HashMap.class));
                    break;
                case "LogUserData":
                    Receive_LogUserData(msg.getPropertyString("userId"),
                            msg.getPropertyString("gender"), msg.getPropertyInt("age"),
                            msg.getPropertyString("version"));
                    break;
                case "StartSession":
                    Receive_StartSession(msg.getPropertyString("userId"));
                    break;
                case "EndSession":
                    Receive_EndSession(msg.getPropertyString("userId"));
                    break;
                case "RegistSuperProperty":
                    Receive_RegistSuperProperty(msg.getProperty("data", HashMap.class));
                    break;
                case "UnregisterSuperProperty":
                    // keys is read as a String array and handed over whole.
                    Receive_UnregisterSuperProperty(msg.getProperty("keys", String[].class));
                    break;

            }
        } catch (Exception e) {
            // No reply is sent for any type handled here, failure included, and unknown types fall
            // through the switch silently.
            Log.e(PROTOCOL, "ProcessMsg - " + msgType + "error: " + e.getMessage());
        }
    }

    @Override
    public final CISApiMessage processMessageCall(String msgType, CISApiMessage msg) {
        try {
            switch (msgType) {
                case "GetSDKId":
                    return Receive_GetSDKId();
            }
            // Unknown queries return null, the same as a failure.
            return null;
        } catch (Exception e) {
            Log.e(PROTOCOL, "ProcessMsg - " + msgType + "error: " + e.getMessage());
            return null;
        }
    }

    public CISApiMessage Ret_GetSDKIdRet(String id) {
        CISApiMessage rsp = CISApiMessage.create(PROTOCOL, "ret");
        // A null id leaves the id property out instead of storing a null value.
        if (id != null) {
            rsp.putProperty("id", id);
        }
        return rsp;
    }

    public CISApiMessage Ret_GetSDKIdRet(String target, String id) {
        // Same as above, but addressed to target instead of PROTOCOL.
        CISApiMessage rsp = CISApiMessage.create(target, "ret");
        if (id != null) {
            rsp.putProperty("id", id);
        }
        return rsp;
    }

    abstract void Receive_SDKInit(HashMap data);

    abstract void Receive_LogEvent(String name, HashMap args);

    abstract void Receive_LogTransection(String itemName, String transId, String sku,
            double amount, String currencyCode, HashMap data);

    abstract void Receive_LogUserData(String id, String gender, int age, String level);

    abstract void Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent evt, HashMap data);

    abstract void Receive_LogException(String desc, boolean tracking, String exType, String stack,
            HashMap data);

    abstract CISApiMessage Receive_GetSDKId();

    abstract void Receive_StartSession(String userId);
    abstract void Receive_EndSession(String userId);

    abstract void Receive_RegistSuperProperty(HashMap prop);
    abstract void Receive_UnregisterSuperProperty(String[] keyList);

}
