/*
 * Serves the verification protocol by echoing input. Each Receive_ handler passes its arguments
 * unchanged to the matching Ret_ builder, so the reply carries back exactly the values that were
 * decoded from the request.
 */
package com.gallaria.cisframework;

import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;

public class CISProtocolVerify extends CISProtocolVerifyProtocol {

	CISApiMessage Receive_VerifyPrimitive(int intValue,
			boolean boolValue,
			float floatValue,
			double doubleValue,
			long longValue,
			String s) {
		return Ret_VerifyPrimitiveRet(intValue, boolValue, floatValue, doubleValue, longValue, s);
	}


	/**
	 * The raw HashMap is forwarded without any check on the types of its entries.
	 */
	CISApiMessage Receive_VerifyComplex(int[] intArray,
			String[] stringArray,
			java.util.ArrayList<Integer> intList,
			java.util.ArrayList<String> stringList,
			java.util.HashMap map) {
		return Ret_VerifyComplexRet(intArray, stringArray, intList, stringList, map);
	}


	CISApiMessage Receive_VerifyDataModel(Defines.ProtoVerifyEnum verifyEnum,
			Defines.ProtoVerifyStruct verifyStruct,
			Defines.ProtoVerifyClass verifyClass) {
		return Ret_VerifyDataModelRet(verifyEnum, verifyStruct, verifyClass);
	}

}
