/*
 * Defines the message protocol between the framework dispatcher and the billing implementation.
 * processMessage maps incoming message names to abstract Receive_ handlers, pulling their
 * arguments from message properties. The Send_ methods build outgoing messages under fixed names
 * and dispatch them. Each Send_ method comes in two forms, one tagged with PROTOCOL and one with a
 * protocol the caller chooses, and null arguments are left out of the message rather than sent.
 * Exceptions thrown while handling a message are caught and logged, so a failing handler produces
 * no reply.
 */
package com.gallaria.google.iab;

import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.Defines;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

//=================================================================
// Nativecsharp <---> CustomScript
//=================================================================
abstract class CISGoogleIABProtocol implements CISApiDispatcher.CISApiProtocol{
	/**
	 * Serves both as the registration key with the dispatcher and as the protocol name on outgoing
	 * messages; it is a mutable static, so changing it affects both.
	 */
	public static String PROTOCOL = "com.gallaria.google.iab";

	/**
	 * Logs under the same tag as the implementation class.
	 */
	public void Log(String msg)
	{
		Log.d("CISGoogleIAB", msg);
	}

	/////////////////////////////////////////////
	// Receive  send by csbcallnativecode
	/////////////////////////////////////////////
	@Override
	public final void processMessage(String name,CISApiDispatcher.CISApiMessage msg) {
		// Any exception from a handler or from reading a property is logged here instead of
		// reaching the dispatcher.
		try
		{
			// Names not listed fall through without effect or log.
			switch (name)
			{
				case "InitSDK":
				{
					Receive_InitSDK();
				}break;
				case "PurchaseItem":
				{
					String sku = msg.getPropertyString("sku");
					Receive_PurchaseItem(sku);
				}break;
				case "RefreshProducts":
				{
					// TypeToken keeps the generic element type that erasure would lose, so the
					// property can be read as a list of strings; the cast is unchecked.
					Type type = new TypeToken<ArrayList<String>>() {}.getType();
					ArrayList<String> skus = (ArrayList<String>) msg.getProperty("skus",type);
					Receive_RefreshProducts(skus);
				}break;
				case "QueryPurchase":
				{
					Receive_QueryPurchase();
				}break;
				case "ConfirmPurchase":
				{
					String transId = msg.getPropertyString("transId");
					String userId = msg.getPropertyString("userId");
					// The userId property becomes the handler's second argument, which the
					// implementation passes on to the consume step as the developer payload.
					Receive_ConfirmPurchase(transId, userId);
				}break;
			}
		}
		catch(Exception e)
		{
			// No separator comes before "error", so name PurchaseItem with message x logs
			// "ProcessMsg - PurchaseItemerror: x".
			Log.e(PROTOCOL, "ProcessMsg - " + name+"error: "+e.getMessage());
		}
	}

	@Override
	public final CISApiDispatcher.CISApiMessage processMessageCall(String name, CISApiDispatcher.CISApiMessage msg) {
		try
		{
			// No synchronous calls are defined, so every name falls through and the method returns
			// null.
			switch (name)
			{
			}
		}
		catch(Exception e)
		{
			Log.e(PROTOCOL, "ProcessMsg - " + name+"error: "+e.getMessage());
		}

		// 没有定义则返回null
		return null;
	}

	//-------------------------------------------------------------
	// Nativecsharp-->Customscript
	//-------------------------------------------------------------
	abstract void Receive_InitSDK();
	abstract void Receive_PurchaseItem(String sku);
	abstract void Receive_RefreshProducts(ArrayList<String> skus);
	abstract void Receive_QueryPurchase();
	abstract void Receive_ConfirmPurchase(String transId, String userId);

	//-------------------------------------------------------------
	// Customscript-->Nativecsharp
	//-------------------------------------------------------------
	public void Send_OnTransectionResult(boolean success, String transId, String sku, String receipt)
	{
		// Builds and sends in one step; success is always present, while transId, sku and receipt
		// are added only when non-null.
		CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnTransectionResult");
		msg.putProperty("success", success);
		if (transId != null)
			msg.putProperty("transId", transId);
		if (sku != null)
			msg.putProperty("sku", sku);
		if (receipt != null)
			msg.putProperty("receipt", receipt);
		CISApiDispatcher.SendMessage(msg);
	}

	public void Send_OnTransectionResult(String protocol, boolean success, String transId, String sku, String receipt)
	{
		// Sends the same message as the overload above, but addressed under the given protocol
		// instead of PROTOCOL.
		CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(protocol, "OnTransectionResult");
		msg.putProperty("success", success);
		if (transId != null)
			msg.putProperty("transId", transId);
		if (sku != null)
			msg.putProperty("sku", sku);
		if (receipt != null)
			msg.putProperty("receipt", receipt);
		CISApiDispatcher.SendMessage(msg);
	}

	public void Send_OnInitSDK(boolean success, int code, String message)
	{
		CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnInitSDK");
		msg.putProperty("success", success);
		// code is always included, even on success, where the implementation passes 0.
		msg.putProperty("code", code);
		if (message != null)
			msg.putProperty("message", message);
		CISApiDispatcher.SendMessage(msg);
	}

	public void Send_OnInitSDK(String protocol, boolean success, int code, String message)
	{
		CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(protocol, "OnInitSDK");
		msg.putProperty("success", success);
		msg.putProperty("code", code);
		if (message != null)
			msg.putProperty("message", message);
		CISApiDispatcher.SendMessage(msg);
	}

	public void Send_OnPurchaseResult(boolean success, Defines.CISIAPRetCode code, String errmsg, String purchase, String signature)
	{
		CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnPurchaseResult");
		msg.putProperty("success", success);
		// code must be non-null because its numeric value is read; only that number is sent, not
		// the enum.
		msg.putProperty("code", code.getValue());
		if (errmsg != null)
			msg.putProperty("errmsg", errmsg);
		if (purchase != null)
			msg.putProperty("purchase", purchase);
		if (signature != null)
			msg.putProperty("signature", signature);
		CISApiDispatcher.SendMessage(msg);
	}

	public void Send_OnPurchaseResult(String protocol, boolean success, Defines.CISIAPRetCode code, String errmsg, String purchase, String signature)
	{
		CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(protocol, "OnPurchaseResult");
		msg.putProperty("success", success);
		msg.putProperty("code", code.getValue());
		if (errmsg != null)
			msg.putProperty("errmsg", errmsg);
		if (purchase != null)
			msg.putProperty("purchase", purchase);
		if (signature != null)
			msg.putProperty("signature", signature);
		CISApiDispatcher.SendMessage(msg);
	}



	public void Send_OnProductsResult(ArrayList<String> products)
	{
		// A null list omits the products property, while an empty list still sends it.
		CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnProductsResult");
		//types 泛型类型为 array - string, object, number, boolean。
		if (products!=null)
			msg.putProperty("products", products);
		CISApiDispatcher.SendMessage(msg);
	}

	public void Send_OnProductsResult(String protocol,ArrayList<String> products)
	{
		CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(protocol, "OnProductsResult");
		//types 泛型类型为 array - string, object, number, boolean。
		if (products!=null)
			msg.putProperty("products", products);
		CISApiDispatcher.SendMessage(msg);
	}

	public void Send_OnQueryPurchase(String purchase, String signature)
	{
		// OnQueryPurchase carries no success flag; purchase and signature appear only when
		// non-null.
		CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnQueryPurchase");
		if (purchase != null)
			msg.putProperty("purchase", purchase);
		if (signature != null)
			msg.putProperty("signature", signature);
		CISApiDispatcher.SendMessage(msg);
	}

	public void Send_OnQueryPurchase(String protocol,String purchase, String signature)
	{
		CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(protocol, "OnQueryPurchase");
		if (purchase != null)
			msg.putProperty("purchase", purchase);
		if (signature != null)
			msg.putProperty("signature", signature);
		CISApiDispatcher.SendMessage(msg);
	}

	public void Send_OnQueryPurchaseAcknowledged(String purchase, String signature)
	{
		// Has the same shape as OnQueryPurchase and differs only in the message name, so the
		// receiver tells the two cases apart by name.
		CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnQueryPurchaseAcknowledged");
		if (purchase != null)
			msg.putProperty("purchase", purchase);
		if (signature != null)
			msg.putProperty("signature", signature);
		CISApiDispatcher.SendMessage(msg);
	}
	public void Send_OnQueryPurchaseAcknowledged(String protocol,String purchase, String signature)
	{
		CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(protocol, "OnQueryPurchaseAcknowledged");
		if (purchase != null)
			msg.putProperty("purchase", purchase);
		if (signature != null)
			msg.putProperty("signature", signature);
		CISApiDispatcher.SendMessage(msg);
	}

    public void Send_OnConfirmPurchaseResult(boolean success, String transId, String msgStr)
	{
		CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnConfirmPurchaseResult");
		msg.putProperty("success", success);
		if (transId != null)
			msg.putProperty("transId", transId);
		// The text goes under the errmsg key even when success is true.
		if (msgStr != null)
			msg.putProperty("errmsg", msgStr);
		CISApiDispatcher.SendMessage(msg);
	}

    public void Send_OnConfirmPurchaseResult(String protocol,boolean success, String transId, String msgStr)
	{
		CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(protocol, "OnConfirmPurchaseResult");
		msg.putProperty("success", success);
		if (transId != null)
			msg.putProperty("transId", transId);
		if (msgStr != null)
			msg.putProperty("errmsg", msgStr);
		CISApiDispatcher.SendMessage(msg);
	}

}
