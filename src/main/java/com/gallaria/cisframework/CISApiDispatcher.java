/*
 * Carries JSON messages both ways between Java and Unity. Receivers register per protocol string,
 * and optionally under category names. Incoming JSON enters either one-way through
 * CISAPIProtocol_Receive, which reaches all receivers, or through CISAPIProtocol_Receive_Call,
 * which returns the first non-null reply as JSON. Outgoing messages are serialized and sent to the
 * Unity object "CIS.API.APIDispatcher", method "OnReceiveMsg". Each message is one flat JSON
 * object: the @PRTO, @MET and @MID header keys sit beside the data fields. Registry maps and the
 * id counter are static, so all callers share them.
 */
package com.gallaria.cisframework;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CISApiDispatcher
{
	public static final String TAG = "CISAPI";
	public static final String KEY_PROTOCOL = "@PRTO";
	public static final String KEY_METHOD = "@MET";
	public static final String KEY_MID = "@MID";

	public static <T> Type GetTypeToken(){
		return new TypeToken<T>(){}.getType();
	}

	private static Gson gson = new Gson();
	private static JsonParser jsonParser = new JsonParser();

	/**
	 * Maps each protocol to its receivers in registration order; nothing here ever removes an
	 * entry.
	 */
	private static Map<String, List<CISApiProtocol>> s_receiverDic = new HashMap<String, List<CISApiProtocol>>();
	/**
	 * Maps each category to the protocol names filed under it; CISAPIProtocol_QueryProtocols reads
	 * it.
	 */
	private static Map<String, List<String>> s_protocolCategories = new HashMap<String, List<String>>();
	/**
	 * A null messageId makes create assign a fresh negative id.
	 */
	public static long SendMessage(String protocol, String method, Map<String, Object> data, Long messageId)
	{
		CISApiMessage msg = CISApiMessage.create (protocol, method, data, messageId);

		return SendMessage(msg);
	}

	public static long SendMessage(CISApiMessage msg)
	{
        String msgJson = msg.convertToJson();
        UnityPlayer.UnitySendMessage("CIS.API.APIDispatcher", "OnReceiveMsg", msgJson);

		// The id is returned so the caller can match a later reply from Unity.
		return msg.MessageId;
	}

	public static void UnitySendMessage(String gameObject, String functionName, String message){
		UnityPlayer.UnitySendMessage(gameObject, functionName, message);
	}

	public static void RegistReceiver(String protocol, CISApiProtocol receiver)
	{
        RegistReceiver(protocol, receiver, null);
	}
	
	public static void RegistReceiver(String protocol, CISApiProtocol receiver, List<String> category)
	{
		// Invalid arguments are ignored silently rather than rejected.
		if(protocol == null || protocol.equals("") || receiver == null){
			return;
		}
		
		List<CISApiProtocol> receivers;
		if(s_receiverDic.containsKey(protocol)){
			receivers = s_receiverDic.get(protocol);
		}
		else{
			receivers = new ArrayList<CISApiProtocol>();
			s_receiverDic.put(protocol, receivers);
		}

		// List.contains uses equals, which is identity unless the receiver overrides it; a repeat
		// registration returns here before categories are touched.
		if(receivers.contains(receiver)){
			return;
		}
		Log.d("CIS", "APIProtocol regist:" + receiver);
		receivers.add(receiver);

		// 注册协议类别
		if(category != null && category.size() > 0){
			for(String cate : category){
				List<String> protocols;
				if(s_protocolCategories.containsKey(cate)){
					protocols = s_protocolCategories.get(cate);
				}
				else{
					protocols = new ArrayList<>();
					s_protocolCategories.put(cate, protocols);
				}
				if(!protocols.contains(protocol)){
					protocols.add(protocol);
				}
			}
		}
	}
	
	private static void DispatchMessage(String msgJson)
	{
		if (msgJson == null || msgJson.equals(""))
		{
			return;
		}

		// parsingFromJson returns null for malformed JSON or when any of the three header keys is
		// missing.
		CISApiMessage msg = CISApiMessage.parsingFromJson(msgJson);

		if (msg == null) {
			Log.e(TAG, "DispatchMessage: invalid msg josn");
			return;
		}

		String protocol = msg.Protocol;
		if (protocol == null) {
			return;
		}

		if (!s_receiverDic.containsKey(protocol)) {
			Log.e("CISProtocol", "Receive unregistered protocol: {" + protocol + "}");
			return;
		}

		List<CISApiProtocol> receivers = s_receiverDic.get(protocol);
		// Every receiver gets the message in registration order; an exception from one stops the
		// rest.
		for (CISApiProtocol p : receivers) {
			p.processMessage(msg.Method, msg);
		}
	}

	private static String DispatchMessageCall(String msgJson)
	{
		if (msgJson == null || msgJson.equals(""))
		{
			return null;
		}

		CISApiDispatcher.CISApiMessage msg = CISApiMessage.parsingFromJson(msgJson);

		if (msg == null) {
			Log.e(TAG, "DispatchMessage: invalid msg josn");
			return null;
		}

		String protocol = msg.Protocol;
		if (protocol == null) {
			return null;
		}

		if (!s_receiverDic.containsKey(protocol)) {
			return null;
		}

		List<CISApiProtocol> receivers = s_receiverDic.get(protocol);
		for (CISApiProtocol p : receivers) {
			// The first non-null reply wins, and later receivers are not asked.
			CISApiMessage respMsg = p.processMessageCall(msg.Method, msg);
			if(respMsg != null){
                return respMsg.convertToJson();
			}
		}
		return null;
	}

	
	public interface CISApiProtocol
	{
		void processMessage(String method, CISApiMessage msg);
		CISApiMessage processMessageCall(String method, CISApiMessage msg);
	}
	
	/**
	 * Pre-decrement from 0 gives ids counting down: the first call returns -1, the next -2.
	 */
	private static long GetMsgId()
	{
		return --msgid;
	}
	private static long msgid = 0;
	
	@SuppressWarnings({ "unused", "unchecked" })
	public static class CISApiMessage
	{
		public long MessageId;		
		public String Protocol;
		public String Method;
		// Holds the whole message object, so the header keys are stored here too and can be read
		// as ordinary properties.
		private JsonObject Data;
		public int SessionId;

		// Data fields go in first and the headers after them, so a data key named like a header is
		// overwritten. Example: data {str, int} with protocol "cis.test" yields {"str":…,
		// "int":11, "@PRTO":"cis.test", "@MET":…, "@MID":id}.
		public static CISApiMessage create(String protocol, String method, Map<String, Object> data, Long messageId)
		{
			CISApiMessage msg = new CISApiMessage();
			
			if (messageId == null)
			{
				messageId = GetMsgId();
			}

			msg.Protocol = protocol;
			msg.Method = method;
			msg.MessageId = messageId;

			if (data == null)
				msg.Data = new JsonObject();
			else
            {
                // Gson turns a Map into a JSON object tree, which is what this cast relies on.
                msg.Data = (JsonObject) gson.toJsonTree(data);
            }

			msg.putProperty(KEY_PROTOCOL, protocol);
			msg.putProperty(KEY_METHOD, method);
			msg.putProperty(KEY_MID, messageId);
			
			return msg;
		}

		// Same header layout as the other create, but with no payload and always a fresh id.
		public static CISApiMessage create(String protocol, String method)
		{
			CISApiMessage msg = new CISApiMessage();

			long messageId = GetMsgId();
			msg.Protocol = protocol;
			msg.Method = method;
			msg.MessageId = messageId;
			msg.Data = new JsonObject();

			msg.Data.addProperty(KEY_PROTOCOL, protocol);
			msg.Data.addProperty(KEY_METHOD, method);
			msg.Data.addProperty(KEY_MID, messageId);

			return msg;
		}

		// Used by the typed getters when a key is absent: logs the message protocol, the key and
		// the stack, then throws NullPointerException.
		private void ThrowMessageMismatchExcepetion(String key){
			Log.e(TAG, "Message {"+this.Protocol+"} with key: " +key +" is null. Contact Dana");
			Log.e(TAG, Log.getStackTraceString(new Throwable()));
			throw new NullPointerException();
		}

		// An absent key yields null; otherwise Gson converts the element to the given type.
		public <T> T getProperty(String key, Type t)
		{
			JsonElement obj = this.Data.get(key);
			if(obj == null){
				return null;
			}
			return gson.fromJson(obj, t);
		}

		public <T> T getProperty(String key, Class<?> t)
		{
			JsonElement obj = this.Data.get(key);
			if(obj == null){
				return null;
			}
			return (T)gson.fromJson(obj, t);
		}

		public String getPropertyString(String key){
			JsonElement obj = this.Data.get(key);
			// Both an absent key and an explicit JSON null give null here.
			if(obj == null || obj.isJsonNull()){
				return null;
			}else{
				return obj.getAsString();
			}
		}
		
		// The primitive getters have no null result, so an absent key throws through
		// ThrowMessageMismatchExcepetion instead.
		public boolean getPropertyBool(String key)
		{
			JsonElement obj = this.Data.get(key);
			if(obj == null){
				ThrowMessageMismatchExcepetion(key);
			}
			
			return obj.getAsBoolean();
		}

		public float getPropertyFloat(String key)
		{
			JsonElement obj = this.Data.get(key);
			if(obj == null){
				ThrowMessageMismatchExcepetion(key);
			}
			
			return obj.getAsFloat();
		}
		
		public int getPropertyInt(String key)
		{
			JsonElement obj = this.Data.get(key);
			if(obj == null){
				ThrowMessageMismatchExcepetion(key);
			}

			return obj.getAsInt();
		}

		public byte getPropertyByte(String key)
		{
			JsonElement obj = this.Data.get(key);
			if(obj == null){
				ThrowMessageMismatchExcepetion(key);
			}

			return obj.getAsByte();
		}


		public double getPropertyDouble(String key)
		{
			JsonElement obj = this.Data.get(key);
			if(obj == null){
				ThrowMessageMismatchExcepetion(key);
			}
			
			return obj.getAsDouble();
		}
		
		public long getPropertyLong(String key)
		{
			JsonElement obj = this.Data.get(key);
			if(obj == null){
				ThrowMessageMismatchExcepetion(key);
			}
			
			return obj.getAsLong();
		}
				
		public <T> List<T> getPropertyArray(String key, Class<T> cls)
		{
			// Builds List<cls> at runtime; for example getPropertyArray("ids", Integer.class)
			// turns [1,2] into a List of Integer.
			Type t = TypeToken.getParameterized(List.class, cls).getType();
			JsonElement obj = this.Data.get(key);
			if(obj == null){
				return null;
			}

			return gson.fromJson(obj, t);
		}
		
		public CISApiMessage putProperty(String key, Object value)
		{
			// A null value is stored as a JSON null under the key rather than removing the key.
			if(value==null){
				this.Data.add(key, null);
				return this;
			}
			
			if(value instanceof String){
				this.Data.addProperty(key, (String)value);	
			}else if(value instanceof Integer){
				this.Data.addProperty(key, (Number)value);
			}else if(value instanceof Boolean){
				this.Data.addProperty(key, (Boolean)value);	
			}else if(value instanceof Long){
				this.Data.addProperty(key, (Number)value);
			}else {
				this.Data.add(key, gson.toJsonTree(value));
			}
			
			return this;
		}
		
		private static CISApiMessage parsingFromJson(String msgJson)
		{
			try
			{
				JsonElement jele = jsonParser.parse(msgJson);
				JsonObject msgJsonObj=jele.getAsJsonObject();

				CISApiMessage message=new CISApiMessage();

				// A missing header key makes get return null, so the next call throws; the catch
				// below turns that into a null result.
				message.MessageId=msgJsonObj.get(KEY_MID).getAsLong();
				message.Method=msgJsonObj.get(KEY_METHOD).getAsString();
				message.Protocol=msgJsonObj.get(KEY_PROTOCOL).getAsString();
				// The parsed object is kept whole as Data, so headers and payload share one
				// object.
				message.Data=msgJsonObj;

				return message;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		
		// Because the headers live in Data, the output always carries protocol, method and id.
		public String convertToJson(){
			return gson.toJson(Data);
		}
		
		// Recursively copies an org.json object into plain Maps and Lists; nested objects and
		// arrays are converted the same way.
		private static Map<String, Object> toMap(JSONObject object) throws JSONException {
		    Map<String, Object> map = new HashMap<String, Object>();

		    @SuppressWarnings("unchecked")
		    Iterator<String> keysItr = object.keys();
		    while(keysItr.hasNext()) {
		        String key = keysItr.next();
		        Object value = object.get(key);

		        if(value instanceof JSONArray) {
		            value = toList((JSONArray) value);
		        }

		        else if(value instanceof JSONObject) {
		            value = toMap((JSONObject) value);
		        }
		        map.put(key, value);
		    }
		    return map;
		}

		private static List<Object> toList(JSONArray array) throws JSONException {
		    List<Object> list = new ArrayList<Object>();
		    for(int i = 0; i < array.length(); i++) {
		        Object value = array.get(i);
		        if(value instanceof JSONArray) {
		            value = toList((JSONArray) value);
		        }

		        else if(value instanceof JSONObject) {
		            value = toMap((JSONObject) value);
		        }
		        list.add(value);
		    }
		    return list;
		}
	}

    public static void CISAPIProtocol_Receive(String message){
        // Empty input is ignored before any parsing.
        if(message == null || message.equals("")){
            return;
        }

		DispatchMessage(message);
    }

	public static String CISAPIProtocol_QueryProtocols(String cate){
		// Returns the category's protocols as a JSON array, e.g. ["cis.test"]; an unknown category
		// gives "[]".
		if(s_protocolCategories.containsKey(cate)){
			List<String> protocols = s_protocolCategories.get(cate);
			JSONArray json = new JSONArray(protocols);
			return json.toString();
		}
		return "[]";
	}

	/**
	 * Returns the reply JSON, or null when the input is empty or unparsable, the protocol is
	 * unregistered, or no receiver answered.
	 */
	public static String CISAPIProtocol_Receive_Call(String msgJson)
	{
		if (msgJson == null || msgJson.equals(""))
		{
			return null;
		}

		return DispatchMessageCall(msgJson);
	}
}
