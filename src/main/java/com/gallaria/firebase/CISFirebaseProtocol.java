/*
 * Decodes named dispatcher messages into typed arguments and hands them to the abstract Receive_
 * handlers that CISFirebase implements. processMessage covers one-way messages and reads each
 * argument from the message's properties by key. processMessageCall answers the single
 * request-style message, GetSDKId, by returning the handler's message. Both catch any Exception
 * thrown while decoding or handling, log it with the message name and return normally, so such an
 * exception is not thrown on to the dispatcher. The Ret_GetSDKIdRet helpers build a reply message
 * for that call.
 */
package com.gallaria.firebase;

import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.Defines;

import java.util.HashMap;

abstract class CISFirebaseProtocol implements CISApiDispatcher.CISApiProtocol{
    /**
     * Receiver name used when registering, when addressing reply messages and as the error log
     * tag.
     */
    public static String PROTOCOL = "com.gallaria.firebase";
    public static String PROTOCOL_ANALYTICS = "com.gallaria.analytics";

    abstract void Receive_SDKInit(HashMap properties);
    abstract void Receive_LogEvent(String eventName, HashMap properties);
    abstract void Receive_LogTransection(String item, String transID, String sku, double price, String currencyCode, HashMap properties);
    abstract void Receive_LogException(String description, boolean fatal, String exceptionType, String stackTrace, HashMap properties);
    abstract void Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent eventType, HashMap specailData);
    abstract void Receive_LogUserData(String userId, String gender, int age, String version);
    abstract void Receive_StartSession(String userId);
    abstract void Receive_EndSession(String userId);
    abstract void Receive_RegistSuperProperty(HashMap properties);
    abstract void Receive_UnregisterSuperProperty(String[] keys);
    abstract CISApiMessage Receive_GetSDKId();

    /**
     * Writes to the debug log under the same tag that CISFirebase uses.
     */
    public void Log(String logStr) {
        Log.d("CISFirebase", logStr);
    }


    @Override
    public final void processMessage(String name, CISApiMessage msg) {
        try {
            // Names that are not listed fall through the switch and are ignored without logging.
            switch (name) {
                case "SDKInit": {
                    Receive_SDKInit(msg.getProperty("data", HashMap.class));                
                    break;
                }
                case "LogEvent": {
                    Receive_LogEvent(
                        msg.getPropertyString("name"), 
                        msg.getProperty("data", HashMap.class));                
                    break;
                }
                case "LogTransection": {
                    Receive_LogTransection(
                        msg.getPropertyString("item"),
                        msg.getPropertyString("transId"), 
                        msg.getPropertyString("sku"), 
                        msg.getPropertyDouble("price"),
                        msg.getPropertyString("currencyCode"), 
                        msg.getProperty("data", HashMap.class));                
                    break;
                }
                case "LogException": {
                    Receive_LogException(
                        msg.getPropertyString("desc"), 
                        msg.getPropertyBool("isFatal"), 
                        msg.getPropertyString("exceptType"), 
                        msg.getPropertyString("stackTrace"), 
                        msg.getProperty("data", HashMap.class));                    
                    break;
                }
                case "LogSpecialEvent": {
                    // The integer is used as an ordinal into the enum's values array, so 0 selects
                    // the first constant. An out-of-range number throws
                    // ArrayIndexOutOfBoundsException, which the catch below logs, and no handler
                    // runs.
                    Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent.values()[msg.getPropertyInt("eventType")], msg.getProperty("data", HashMap.class));
                    break;
                }
                case "LogUserData": {
                    Receive_LogUserData(msg.getPropertyString("userId"), msg.getPropertyString("gender"), msg.getPropertyInt("age"), msg.getPropertyString("version"));
                    break;
                }
                case "StartSession": {
                    Receive_StartSession(msg.getPropertyString("userId"));
                    break;
                }
                case "EndSession": {
                    Receive_EndSession(msg.getPropertyString("userId"));
                    break;
                }
                case "RegistSuperProperty":{
                    Receive_RegistSuperProperty(msg.getProperty("data", HashMap.class));
                    break;
                }
                case "UnregisterSuperProperty":{
                    // The keys arrive as a String array under "keys", not under "data" like the
                    // other map-valued messages.
                    Receive_UnregisterSuperProperty(msg.getProperty("keys", String[].class));
                    break;
                }
            }
        } catch (Exception e) {
            // Any Exception from reading properties or from the handler ends up here and is only
            // logged; no error goes back to the sender.
            Log.e(PROTOCOL, "ProcessMsg - " + name + "error: " + e.getMessage());
        }
    }
    
    /**
     * Builds a "ret" reply addressed to the given protocol. The id property is left out when id is
     * null, so the receiver sees no id rather than a null one.
     */
    public CISApiMessage Ret_GetSDKIdRet(String receiverProtocol, String id) {
        CISApiMessage m = CISApiMessage.create(receiverProtocol, "ret");
        if (id != null) {
            m.putProperty("id", id);
        }

        return m;
    }
    
    /**
     * Builds the same reply as the overload above, but addresses it to this module's own PROTOCOL.
     */
    public CISApiMessage Ret_GetSDKIdRet(String id) {
        CISApiMessage m = CISApiMessage.create(PROTOCOL, "ret");
        if (id != null) {
            m.putProperty("id", id);
        }

        return m;
    }

    @Override
    public final CISApiMessage processMessageCall(String name, CISApiMessage msg) {
        try {
            switch (name) {
                case "GetSDKId": {
                    // Returns the subclass's message unchanged, which may be null.
                    return Receive_GetSDKId();                
                }
            }
        } catch (Exception e) {
            Log.e(PROTOCOL, "ProcessMsg - " + name + "error: " + e.getMessage());
        }

        // Reached for any other name or after a caught exception, so callers see null in both
        // cases.
        return null;
    }

}
