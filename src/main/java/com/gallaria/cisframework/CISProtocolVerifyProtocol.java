/*
 * Routes incoming calls of the verify protocol to the abstract Receive_ handlers, and builds the
 * matching reply messages. processMessageCall switches on the method name and pulls each argument
 * out of the CISApiMessage by property name and type. It returns whatever the subclass handler
 * returns, or null when the name is unknown or any step throws. The Ret_ builders go the other
 * way: they pack values under the same property names into a message whose method is "ret".
 * Subclasses supply the three Receive_ methods, and the two dispatch methods are final, so the
 * name-to-handler mapping stays fixed.
 */
package com.gallaria.cisframework;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

abstract class CISProtocolVerifyProtocol implements CISApiDispatcher.CISApiProtocol {
	/**
	 * Used as the log tag for dispatch errors and as the first argument to CISApiMessage.create in
	 * the Ret_ overloads that take no instanceID.
	 */
	static public String PROTOCOL = "com.gallaria.protocol.verify";
	
	/**
	 * Debug-logs under the fixed tag CISProtocolVerify, not under PROTOCOL as the error paths do.
	 */
	public void Log(String message)
	{
		Log.d("CISProtocolVerify", message);
	}

	abstract CISApiDispatcher.CISApiMessage Receive_VerifyPrimitive(int intval, boolean boolval, float floatval, double doubleval, long longval, String strval);

	abstract CISApiDispatcher.CISApiMessage Receive_VerifyComplex(int[] intary, String[] strary, ArrayList<Integer> intlist, ArrayList<String> strlist, @SuppressWarnings("rawtypes") HashMap hashtbl);

	abstract CISApiDispatcher.CISApiMessage Receive_VerifyDataModel(Defines.ProtoVerifyEnum enumval, Defines.ProtoVerifyStruct structval, Defines.ProtoVerifyClass classval);


	@Override
	public final void processMessage(String method, CISApiDispatcher.CISApiMessage msg)
    {
        try
        {
            // No one-way messages in this protocol; a null method is still logged.
            switch(method)
            {
            }
        }
		catch(Exception e)
		{
			Log.e(PROTOCOL, "ProcessMsg - " + method + "error: " + e.getMessage());
		}
    }

	/**
	 * Returns null when the name matches no case, when the handler returns null, or when reading a
	 * property or running the handler throws; that exception is logged and swallowed. A null
	 * method also lands in the catch, because switching on a null String throws
	 * NullPointerException.
	 */
	@Override
	public final CISApiDispatcher.CISApiMessage processMessageCall(String method, CISApiDispatcher.CISApiMessage msg)
    {
		try
		{
			switch(method)
			{
				case "VerifyPrimitive":
					return Receive_VerifyPrimitive(
						msg.getPropertyInt("intval"),
						msg.getPropertyBool("boolval"),
						msg.getPropertyFloat("floatval"),
						msg.getPropertyDouble("doubleval"),
						msg.getPropertyLong("longval"),
						msg.getPropertyString("strval")
						);
				case "VerifyComplex":
					// intlist passes a Gson TypeToken built from an anonymous subclass, so the
					// full generic type ArrayList<Integer> reaches getProperty rather than the raw
					// ArrayList class; the arrays and the map pass plain Class objects.
					return Receive_VerifyComplex(
						msg.getProperty("intary", int[].class),
						msg.getProperty("strary", String[].class),
						msg.getProperty("intlist", new com.google.gson.reflect.TypeToken<ArrayList<Integer>>(){}.getType()),
						msg.getProperty("strlist", CISApiDispatcher.GetTypeToken()),
						msg.getProperty("hashtbl", HashMap.class)
						);
				case "VerifyDataModel":
					// enumval travels as its int value and is turned back by fromInteger. So -1
					// becomes Failed, while an int with no constant, such as 5, reaches the
					// handler as null instead of throwing.
					return Receive_VerifyDataModel(
						com.gallaria.cisframework.Defines.ProtoVerifyEnum.fromInteger(msg.getPropertyInt("enumval")),
                        msg.getProperty("structval", com.gallaria.cisframework.Defines.ProtoVerifyStruct.class),
                        msg.getProperty("classval", com.gallaria.cisframework.Defines.ProtoVerifyClass.class)
						);
            }
        }
		catch(Exception e)
		{
			Log.e(PROTOCOL, "ProcessMsg - " + method + "error: " + e.getMessage());
		}
        return null;
    }
		
	
	/**
	 * The primitives are always written, but strval only when non-null, so a receiver sees the key
	 * missing rather than a null value. This overload addresses the message to PROTOCOL; the next
	 * one addresses it to a caller-given instanceID.
	 */
	public CISApiDispatcher.CISApiMessage Ret_VerifyPrimitiveRet(int intval, boolean boolval, float floatval, double doubleval, long longval, String strval)
	{
		CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
		msg.putProperty("intval", intval);
		msg.putProperty("boolval", boolval);
		msg.putProperty("floatval", floatval);
		msg.putProperty("doubleval", doubleval);
		msg.putProperty("longval", longval);
		if (strval != null)
			msg.putProperty("strval", strval);
		return msg;
	}
	
	public CISApiDispatcher.CISApiMessage Ret_VerifyPrimitiveRet(String instanceID, int intval, boolean boolval, float floatval, double doubleval, long longval, String strval)
	{
		CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(instanceID, "ret");
		msg.putProperty("intval", intval);
		msg.putProperty("boolval", boolval);
		msg.putProperty("floatval", floatval);
		msg.putProperty("doubleval", doubleval);
		msg.putProperty("longval", longval);
		if (strval != null)
			msg.putProperty("strval", strval);
		return msg;
	}
	
	/**
	 * Every argument is optional and any null one is left out, so a reply carrying only strlist
	 * holds a single property.
	 */
	public CISApiDispatcher.CISApiMessage Ret_VerifyComplexRet(int[] intary, String[] strary, ArrayList<Integer> intlist, ArrayList<String> strlist, @SuppressWarnings("rawtypes") HashMap hashtbl)
	{
		CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
		if (intary != null)
			msg.putProperty("intary", intary);
		if (strary != null)
			msg.putProperty("strary", strary);
		if (intlist != null)
			msg.putProperty("intlist", intlist);
		if (strlist != null)
			msg.putProperty("strlist", strlist);
		if (hashtbl != null)
			msg.putProperty("hashtbl", hashtbl);
		return msg;
	}
	
	public CISApiDispatcher.CISApiMessage Ret_VerifyComplexRet(String instanceID, int[] intary, String[] strary, ArrayList<Integer> intlist, ArrayList<String> strlist, @SuppressWarnings("rawtypes") HashMap hashtbl)
	{
		CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(instanceID, "ret");
		if (intary != null)
			msg.putProperty("intary", intary);
		if (strary != null)
			msg.putProperty("strary", strary);
		if (intlist != null)
			msg.putProperty("intlist", intlist);
		if (strlist != null)
			msg.putProperty("strlist", strlist);
		if (hashtbl != null)
			msg.putProperty("hashtbl", hashtbl);
		return msg;
	}
	
	public CISApiDispatcher.CISApiMessage Ret_VerifyDataModelRet(com.gallaria.cisframework.Defines.ProtoVerifyEnum enumval, com.gallaria.cisframework.Defines.ProtoVerifyStruct structval, com.gallaria.cisframework.Defines.ProtoVerifyClass classval)
	{
		CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
		// Written as getValue(), the form processMessageCall reads back through getPropertyInt and
		// fromInteger. There is no null check, so enumval must be non-null or this line throws
		// NullPointerException.
		msg.putProperty("enumval", enumval.getValue());
		if (structval != null)
			msg.putProperty("structval", structval);
		if (classval != null)
			msg.putProperty("classval", classval);
		return msg;
	}
	
	public CISApiDispatcher.CISApiMessage Ret_VerifyDataModelRet(String instanceID, com.gallaria.cisframework.Defines.ProtoVerifyEnum enumval, com.gallaria.cisframework.Defines.ProtoVerifyStruct structval, com.gallaria.cisframework.Defines.ProtoVerifyClass classval)
	{
		CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(instanceID, "ret");
		msg.putProperty("enumval", enumval.getValue());
		if (structval != null)
			msg.putProperty("structval", structval);
		if (classval != null)
			msg.putProperty("classval", classval);
		return msg;
	}
}
