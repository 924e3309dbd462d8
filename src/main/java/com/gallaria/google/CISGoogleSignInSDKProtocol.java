/*
 * Maps the two Google sign-in message names to abstract handlers and provides the senders for the
 * OnSigninResult message. Unknown names are ignored, and exceptions thrown by a handler are caught
 * and logged under PROTOCOL.
 */
package com.gallaria.google;

import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;

abstract class CISGoogleSignInSDKProtocol implements CISApiDispatcher.CISApiProtocol{
    public static String PROTOCOL = "com.gallaria.google";

    /**
     * Debug-logs under its own tag, separate from the Tag used by CISGoogleSignIn.
     */
    public void Log(String logStr) {
        android.util.Log.d("CISGoogleSignInSDK", logStr);
    }

    @Override
    public final void processMessage(String name, CISApiMessage msg) {
        try {
            switch (name) {
                case "StartGoogleSingin": {
                    Receive_StartGoogleSingin();
                    break;
                }
                case "GoogleSignOut": {
                    Receive_GoogleSignOut();
                    break;
                }
            }
        } catch (Exception e) {
            // The sender is not told of the failure; it only reaches the log.
            Log.e(PROTOCOL, "ProcessMsg - " + name + "error: " + e.getMessage());
        }
    }

    @Override
    public final CISApiMessage processMessageCall(String name, CISApiMessage msg) {
        try {
            // No call-style messages are handled, so processMessageCall always returns null.
            switch (name) {
            }
        } catch (Exception e) {
            Log.e(PROTOCOL, "ProcessMsg - " + name + "error: " + e.getMessage());
        }

        return null;
    }

    abstract void Receive_StartGoogleSingin();
    abstract void Receive_GoogleSignOut();
    /**
     * Always sets success, while id, token and mail are added only when non-null, so a failed
     * sign-in carries just success=false. The message is addressed to this module's PROTOCOL.
     */
    public void Send_OnSigninResult(final boolean isSuccece, final String id, final String token, final String mail) {
        CISApiMessage _msg = CISApiMessage.create(PROTOCOL, "OnSigninResult");
        _msg.putProperty("success", isSuccece);
        if (id != null) {
            _msg.putProperty("id", id);
        }
        if(token != null){
            _msg.putProperty("token", token);
        }
        if(mail != null){
            _msg.putProperty("mail", mail);
        }
        CISApiDispatcher.SendMessage(_msg);
    }

    /**
     * Sends the same message as above, addressed to the given receiver protocol instead.
     */
    public void Send_OnSigninResult(String receiverProtocol, final boolean isSuccece, final String id, final String token, final String mail) {
        CISApiMessage _msg = CISApiMessage.create(receiverProtocol, "OnSigninResult");
        _msg.putProperty("success", isSuccece);
        if (id != null) {
            _msg.putProperty("id", id);
        }
        if(token != null){
            _msg.putProperty("token", token);
        }
        if(mail != null){
            _msg.putProperty("mail", mail);
        }
        CISApiDispatcher.SendMessage(_msg);
    }
}
