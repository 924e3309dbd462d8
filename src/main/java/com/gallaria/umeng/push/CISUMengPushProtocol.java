/*
 * Defines the command protocol between the CIS dispatcher and the push module. processMessage
 * switches on command names, pulls arguments out of message properties and calls the abstract
 * Receive_* hooks a subclass implements. processMessageCall handles the single synchronous query
 * "GetSDKId" and returns its reply. The Send_* helpers build outgoing messages under PROTOCOL, or
 * under a caller-given protocol in the overloads. They post those messages through
 * CISApiDispatcher.SendMessage and leave out any property whose value is null.
 */
package com.gallaria.umeng.push;

import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;

import java.util.ArrayList;
import java.util.HashMap;

abstract class CISUMengPushProtocol implements CISApiDispatcher.CISApiProtocol {
    /**
     * This is the receiver name the subclass registers with the dispatcher, and the default
     * protocol for every outgoing message built here.
     */
    public static String PROTOCOL = "com.gallaria.umeng.push";
    public static String PROTOCOL_NOTIFICATION = "com.gallaria.notification";
    public void Log(String msg) { Log.d("CISUMengPush", msg); }
    abstract CISApiDispatcher.CISApiMessage Receive_GetSDKId ();
    abstract void Receive_SDKInit(HashMap data);
    abstract void Receive_AddTags(ArrayList<String> tags);
    abstract void Receive_DeleteTags(ArrayList<String> tags);
    abstract void Receive_GetTags();
    abstract void Receive_AddAlias(String alias, String type);
    abstract void Receive_SetAlias(String alias, String type);
    abstract void Receive_DeleteAlias(String alias, String type);
    abstract void Receive_Enable();
    abstract void Receive_Disable();
    abstract void Receive_SetLogEnabled(boolean bEnable);
    /**
     * sdkId and extra are optional and are left out of the message when null; "success" is always
     * set.
     */
    public void Send_SDKInitResult (String sdkId, boolean bSuccess, HashMap extra) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "SDKInitResult");
        if (sdkId != null) {
            msg.putProperty("sdkId", sdkId);
        }
        msg.putProperty("success", bSuccess);
        if (extra != null) {
            msg.putProperty("extra", extra);
        }
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * Same message as the overload above, but addressed to the protocol the caller names.
     */
    public void Send_SDKInitResult (String protocol, String sdkId, boolean bSuccess, HashMap extra) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(protocol, "SDKInitResult");
        if (sdkId != null) {
            msg.putProperty("sdkId", sdkId);
        }
        msg.putProperty("success", bSuccess);
        if (extra != null) {
            msg.putProperty("extra", extra);
        }
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * The function name is stored under the "method" key, letting receivers tell replies apart,
     * for example "AddTags" from "DeleteTags".
     */
    public void Send_OnReturnMessage (boolean isSuccess, String message, String functionName) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnReturnMessage");
        msg.putProperty("isSuccess", isSuccess);
        if (message != null) {
            msg.putProperty("message", message);
        }
        if (functionName != null) {
            msg.putProperty("method", functionName);
        }
        CISApiDispatcher.SendMessage(msg);
    }

    public void Send_OnReturnMessage (String protocol, boolean isSuccess, String message, String functionName) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(protocol, "OnReturnMessage");
        msg.putProperty("isSuccess", isSuccess);
        if (message != null) {
            msg.putProperty("message", message);
        }
        if (functionName != null) {
            msg.putProperty("method", functionName);
        }
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * When tags is null the "tags" key is omitted, so receivers must handle its absence.
     */
    public void Send_OnGetTags (boolean isSuccess, ArrayList<String> tags) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnGetTags");
        msg.putProperty("isSuccess", isSuccess);
        if (tags != null) {
            msg.putProperty("tags", tags);
        }
        CISApiDispatcher.SendMessage(msg);
    }

    public void Send_OnGetTags (String protocol, boolean isSuccess, ArrayList<String> tags) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(protocol, "OnGetTags");
        msg.putProperty("isSuccess", isSuccess);
        if (tags != null) {
            msg.putProperty("tags", tags);
        }
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * Builds a "ret" reply meant to be returned from processMessageCall rather than sent through
     * the dispatcher.
     */
    public CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet (String id) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if (id != null) {
            msg.putProperty("id", id);
        }
        return msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet (String protocol, String id) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(protocol, "ret");
        if (id != null) {
            msg.putProperty("id", id);
        }
        return msg;
    }
    /**
     * Final, so subclasses change behaviour only through the Receive_* hooks. Unknown commands
     * match no case and are ignored. Any exception from reading a property or from a handler is
     * logged with the command name and swallowed, so the sender gets no error reply.
     */
    @Override
    public final void processMessage(final String cmd, CISApiDispatcher.CISApiMessage msg) {
        try {

            switch (cmd) {
                case "SDKInit": {
                    // The "data" property is read as a raw HashMap.
                    Receive_SDKInit(msg.getProperty("data", HashMap.class));
                    break;
                }
                case "AddTags": {
                    // The element type of the list is not verified here.
                    Receive_AddTags(msg.getProperty("tags", CISApiDispatcher.GetTypeToken()));
                    break;
                }
                case "DeleteTags": {
                    Receive_DeleteTags(msg.getProperty("tags", CISApiDispatcher.GetTypeToken()));
                    break;
                }
                case "GetTags": {
                    Receive_GetTags();
                    break;
                }
                case "AddAlias": {
                    // Alias and alias type come from the "alias" and "aliasType" properties; the
                    // same keys are used by SetAlias and DeleteAlias.
                    Receive_AddAlias(msg.getPropertyString("alias"), msg.getPropertyString("aliasType"));
                    break;
                }
                case "SetAlias": {
                    Receive_SetAlias(msg.getPropertyString("alias"), msg.getPropertyString("aliasType"));
                    break;
                }
                case "DeleteAlias": {
                    Receive_DeleteAlias(msg.getPropertyString("alias"), msg.getPropertyString("aliasType"));
                    break;
                }
                case "Enable": {
                    Receive_Enable();
                    break;
                }
                case "Disable": {
                    Receive_Disable();
                    break;
                }
                case "SetLogEnabled": {
                    // The flag is read from the "enabled" property.
                    Receive_SetLogEnabled(msg.getPropertyBool("enabled"));
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(PROTOCOL, "ProcessMsg - " + cmd + "error: " + e.getMessage());
        }
    }

    @Override
    public final CISApiDispatcher.CISApiMessage processMessageCall(final String cmd, CISApiDispatcher.CISApiMessage msg) {
        CISApiDispatcher.CISApiMessage ret = null;

        try {
            switch (cmd) {
                case "GetSDKId": {
                    ret = Receive_GetSDKId();
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(PROTOCOL, "ProcessMsg - " + cmd + "error: " + e.getMessage());
        }
        return ret;
    }
}
