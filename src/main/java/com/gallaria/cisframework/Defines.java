/*
 * Holds the shared constant sets and plain data holders used by the framework's message protocols.
 * Each enum gives its constants explicit ints exposed through getValue. Most also add a static
 * fromInteger that maps an int back with a switch and returns null for any int no constant
 * carries. The classes are containers of public fields with no methods. Values cross the wire as
 * these ints, as CISProtocolVerifyProtocol does with ProtoVerifyEnum, so changing an assigned
 * number breaks agreement with the other side.
 */
package com.gallaria.cisframework;

import java.util.HashMap;

/**
 * Serves only as a namespace with no members of its own; the nested classes are declared without
 * static.
 */
public class Defines {
	/**
	 * Failed carries -1 although it is third in declaration order, so getValue and the ordinal
	 * agree only for OK and Cancel. fromInteger maps the values back, not the ordinals.
	 */
	public enum ProtoVerifyEnum
	{
		OK(0),
		Cancel(1),
		Failed(-1),
		;
		/**
		 * Set once per constant and returned by getValue. fromInteger repeats the same numbers in
		 * its cases instead of reading this field, so both must change together.
		 */
		private final int value;
    	public int getValue() {return value;}
    	ProtoVerifyEnum(int value) {this.value=value;}
    	public static ProtoVerifyEnum fromInteger(int value) {
		    switch(value) {
		    case 0: return OK;
		    case 1: return Cancel;
		    case -1: return Failed;
		    }
		    // Reached for any int other than 0, 1 and -1, for example 2.
		    return null;
		}
	}

	/**
	 * Declared without static, so this is an inner class: creating one with new needs an enclosing
	 * Defines instance, as in defines.new ProtoVerifyStruct(). Its four fields match
	 * ProtoVerifyClass.
	 */
	public class ProtoVerifyStruct
	{
		public int fieldInt;
		public float[] vecary;
		public String fieldStr;
		@SuppressWarnings("rawtypes")
		public HashMap tbl;
	}

	/**
	 * An inner class with the same fields as ProtoVerifyStruct. processMessageCall reads each by
	 * its own Class, so the two remain separate types.
	 */
	public class ProtoVerifyClass
	{
		public int fieldInt;
		public float[] vecary;
		public String fieldStr;
		@SuppressWarnings("rawtypes")
		public HashMap tbl;
	}

	/**
	 * Values are neither contiguous nor in declaration order: Granted is declared first with 0,
	 * while Unknown and Cancel carry -1806 and -1805.
	 */
	public enum AndroidPermissionStatus
	{
		Granted(0),
		Unknown(-1806),
		Cancel(-1805),
		Denied(-1),
		;
		private final int value;
    	public int getValue() {return value;}
    	AndroidPermissionStatus(int value) {this.value=value;}
    	/**
    	 * Cases are matched by number, not by declaration position; fromInteger(-1805) returns
    	 * Cancel, while fromInteger(1) returns null because no constant holds 1.
    	 */
    	public static AndroidPermissionStatus fromInteger(int value) {
		    switch(value) {
		    case -1806: return Unknown;
		    case -1805: return Cancel;
		    case -1: return Denied;
		    case 0: return Granted;
		    }
		    return null;
		}
	}
	
	/**
	 * Values 0 to 2 follow declaration order, so fromInteger(2) gives Pending and any int outside
	 * 0..2 gives null.
	 */
	public enum CISNativeUnitTestStatus
	{
		Success(0),
		Failed(1),
		Pending(2),
		;
		private final int value;
    	public int getValue() {return value;}
    	CISNativeUnitTestStatus(int value) {this.value=value;}
    	public static CISNativeUnitTestStatus fromInteger(int value) {
		    switch(value) {
		    case 0: return Success;
		    case 1: return Failed;
		    case 2: return Pending;
		    }
		    return null;
		}
	}

	/**
	 * Values run 0 to 10 with no gaps; any new constant needs its own case in fromInteger, or its
	 * value will decode to null.
	 */
	public enum GASDKEnum
	{
		DummyGASDKInfo(0),
		GoogleGASDKInfo(1),
		UMengGASDKInfo(2),
		FirebaseGASDKInfo(3),
		AdjustGASDKInfo(4),
		GameGASDKInfo(5),
		CoconutGASDKInfo(6),
		FacebookGASDKInfo(7),
		TDMGASDKInfo(8),
		ToutiaoGASDKInfo(9),
		RangersAppLogGASDKInfo(10),
		;
		private final int value;
    	public int getValue() {return value;}
    	GASDKEnum(int value) {this.value=value;}
    	/**
    	 * Lookup goes through explicit cases rather than values() or ordinal(), so reordering
    	 * constants is harmless as long as their numbers stay.
    	 */
    	public static GASDKEnum fromInteger(int value) {
		    switch(value) {
		    case 0: return DummyGASDKInfo;
		    case 1: return GoogleGASDKInfo;
		    case 2: return UMengGASDKInfo;
		    case 3: return FirebaseGASDKInfo;
		    case 4: return AdjustGASDKInfo;
		    case 5: return GameGASDKInfo;
		    case 6: return CoconutGASDKInfo;
		    case 7: return FacebookGASDKInfo;
		    case 8: return TDMGASDKInfo;
		    case 9: return ToutiaoGASDKInfo;
		    case 10: return RangersAppLogGASDKInfo;
		    }
		    return null;
		}
	}

	/**
	 * Unlike most enums here, this has no fromInteger, so getValue turns a constant into an int
	 * but nothing here turns it back.
	 */
	public enum AnalyticsSpecialEvent
	{
		None(0),
		AchieveLevel(1),
		AdClick(2),
		AdImpression(3),
		CompletedTutorial(4),
		UnlockedAchievement(5),
		;
		private final int value;
    	public int getValue() {return value;}
    	AnalyticsSpecialEvent(int value) {this.value=value;}
	}

	/**
	 * Success is 0 and the error codes sit in the 9001 to 9005 block; as with
	 * AnalyticsSpecialEvent, there is no fromInteger.
	 */
	public enum CISIAPRetCode
	{
		Success(0),
		ProductNotFound(9001),
		SDKNotSupported(9002),
		PurchaseFailed(9003),
		PurchaseCancel(9004),
		PurchasePending(9005),
		;
		private final int value;
    	public int getValue() {return value;}
    	CISIAPRetCode(int value) {this.value=value;}
	}

	/**
	 * Numbering starts at 1, so fromInteger(0) returns null rather than a default platform.
	 */
	public enum RatingPlatform
	{
		AppStore(1),
		GooglePlay(2),
		Taptap(3),
		;
		private final int value;
    	public int getValue() {return value;}
    	RatingPlatform(int value) {this.value=value;}
    	public static RatingPlatform fromInteger(int value) {
		    switch(value) {
		    case 1: return AppStore;
		    case 2: return GooglePlay;
		    case 3: return Taptap;
		    }
		    return null;
		}
	}

	/**
	 * Timeout is 4 here but 3 in LocationQueryStatus, so an int must be decoded with the same enum
	 * that encoded it.
	 */
	public enum RatingQueryStatus
	{
		Success(0),
		Failed(1),
		AppRequired(2),
		SystemUnavailable(3),
		Timeout(4),
		;
		private final int value;
    	public int getValue() {return value;}
    	RatingQueryStatus(int value) {this.value=value;}
    	public static RatingQueryStatus fromInteger(int value) {
		    switch(value) {
		    case 0: return Success;
		    case 1: return Failed;
		    case 2: return AppRequired;
		    case 3: return SystemUnavailable;
		    case 4: return Timeout;
		    }
		    return null;
		}
	}

	/**
	 * Values run 0 to 20 with one fromInteger case per constant; an unlisted int such as 21
	 * returns null.
	 */
	public enum AdSDKEnum
	{
		DummyAdSDKInfo(0),
		ChartboostAdSDKInfo(1),
		UnityAdsAdSDKInfo(2),
		VungleAdSDKInfo(3),
		AdMobAdSDKInfo(4),
		TapjoyAdSDKInfo(5),
		ChanceAdSDKInfo(6),
		MeiZuAdSDKInfo(7),
		WZAdSDKInfo(8),
		HeyzapAdSDKInfo(9),
		YoMobAdSDKInfo(10),
		MobvistaAdSDKInfo(11),
		ApplovinAdSDKInfo(12),
		ToutiaoAdSDKInfo(13),
		IronSourceAdSDKInfo(14),
		NGAdSDKInfo(15),
		OppoAdSDKInfo(16),
		VivoAdSDKInfo(17),
		GDTAdSDKInfo(18),
		BaiduAdSDKInfo(19),
		FacebookAdSDKInfo(20),
		;
		private final int value;
    	public int getValue() {return value;}
    	AdSDKEnum(int value) {this.value=value;}
    	public static AdSDKEnum fromInteger(int value) {
		    switch(value) {
		    case 0: return DummyAdSDKInfo;
		    case 1: return ChartboostAdSDKInfo;
		    case 2: return UnityAdsAdSDKInfo;
		    case 3: return VungleAdSDKInfo;
		    case 4: return AdMobAdSDKInfo;
		    case 5: return TapjoyAdSDKInfo;
		    case 6: return ChanceAdSDKInfo;
		    case 7: return MeiZuAdSDKInfo;
		    case 8: return WZAdSDKInfo;
		    case 9: return HeyzapAdSDKInfo;
		    case 10: return YoMobAdSDKInfo;
		    case 11: return MobvistaAdSDKInfo;
		    case 12: return ApplovinAdSDKInfo;
		    case 13: return ToutiaoAdSDKInfo;
		    case 14: return IronSourceAdSDKInfo;
		    case 15: return NGAdSDKInfo;
		    case 16: return OppoAdSDKInfo;
		    case 17: return VivoAdSDKInfo;
		    case 18: return GDTAdSDKInfo;
		    case 19: return BaiduAdSDKInfo;
		    case 20: return FacebookAdSDKInfo;
		    }
		    return null;
		}
	}

	/**
	 * Failed is 1 here as in RatingQueryStatus, but 2 means PermissionRequired here and
	 * AppRequired there.
	 */
	public enum LocationQueryStatus
	{
		Success(0),
		Failed(1),
		PermissionRequired(2),
		Timeout(3),
		;
		private final int value;
    	public int getValue() {return value;}
    	LocationQueryStatus(int value) {this.value=value;}
    	public static LocationQueryStatus fromInteger(int value) {
		    switch(value) {
		    case 0: return Success;
		    case 1: return Failed;
		    case 2: return PermissionRequired;
		    case 3: return Timeout;
		    }
		    return null;
		}
	}

	/**
	 * Values 0 to 6; fromInteger(7) or any negative int returns null.
	 */
	public enum SocialSDKEnum
	{
		DummySocialSDKInfo(0),
		ShareSocialSDKInfo(1),
		FacebookSocialSDKInfo(2),
		CoconutForumSocialSDKInfo(3),
		WeChatSocialSDKInfo(4),
		MSDKSocialSDKInfo(5),
		InstagramSocialSDKInfo(6),
		;
		private final int value;
    	public int getValue() {return value;}
    	SocialSDKEnum(int value) {this.value=value;}
    	public static SocialSDKEnum fromInteger(int value) {
		    switch(value) {
		    case 0: return DummySocialSDKInfo;
		    case 1: return ShareSocialSDKInfo;
		    case 2: return FacebookSocialSDKInfo;
		    case 3: return CoconutForumSocialSDKInfo;
		    case 4: return WeChatSocialSDKInfo;
		    case 5: return MSDKSocialSDKInfo;
		    case 6: return InstagramSocialSDKInfo;
		    }
		    return null;
		}
	}

	/**
	 * The largest set, 0 to 30, with each fromInteger case mirroring one constant; a constant
	 * added at 31 needs a matching case 31.
	 */
	public enum IAPSDKEnum
	{
		DummyIAPSDKInfo(0),
		HuaWeiIAPSDKInfo(1),
		YiJieIAPSDKInfo(2),
		UnityIAPSDKInfo(3),
		JinLiIAPSDKInfo(4),
		OppoIAPSDKInfo(5),
		VivoIAPSDKInfo(6),
		MeiZuIAPSDKInfo(7),
		UCIAPSDKInfo(8),
		WDJIAPSDKInfo(9),
		MidasIAPSDKInfo(10),
		ZSYIAPSDKInfo(11),
		YSDKIAPSDKInfo(12),
		DangLeIAPSDKInfo(13),
		AlipayIAPSDKInfo(14),
		Unity2017IAPSDKInfo(15),
		OppoOLIAPSDKInfo(16),
		XiaoMiIAPSDKInfo(17),
		UCOLIAPSDKInfo(18),
		M4399IAPSDKInfo(19),
		TaptapDLCIAPSDKInfo(20),
		BilibiliIAPSDKInfo(21),
		MeiZuOLIAPSDKInfo(22),
		VivoOLIAPSDKInfo(23),
		M4399OLIAPSDKInfo(24),
		WXPayIAPSDKInfo(25),
		ToutiaoIAPSDKInfo(26),
		GuoPanIAPSDKInfo(27),
		WeGameIAPSDKInfo(28),
		SteamIAPSDKInfo(29),
		GoogleIAPSDKInfo(30),
		;
		private final int value;
    	public int getValue() {return value;}
    	IAPSDKEnum(int value) {this.value=value;}
    	public static IAPSDKEnum fromInteger(int value) {
		    switch(value) {
		    case 0: return DummyIAPSDKInfo;
		    case 1: return HuaWeiIAPSDKInfo;
		    case 2: return YiJieIAPSDKInfo;
		    case 3: return UnityIAPSDKInfo;
		    case 4: return JinLiIAPSDKInfo;
		    case 5: return OppoIAPSDKInfo;
		    case 6: return VivoIAPSDKInfo;
		    case 7: return MeiZuIAPSDKInfo;
		    case 8: return UCIAPSDKInfo;
		    case 9: return WDJIAPSDKInfo;
		    case 10: return MidasIAPSDKInfo;
		    case 11: return ZSYIAPSDKInfo;
		    case 12: return YSDKIAPSDKInfo;
		    case 13: return DangLeIAPSDKInfo;
		    case 14: return AlipayIAPSDKInfo;
		    case 15: return Unity2017IAPSDKInfo;
		    case 16: return OppoOLIAPSDKInfo;
		    case 17: return XiaoMiIAPSDKInfo;
		    case 18: return UCOLIAPSDKInfo;
		    case 19: return M4399IAPSDKInfo;
		    case 20: return TaptapDLCIAPSDKInfo;
		    case 21: return BilibiliIAPSDKInfo;
		    case 22: return MeiZuOLIAPSDKInfo;
		    case 23: return VivoOLIAPSDKInfo;
		    case 24: return M4399OLIAPSDKInfo;
		    case 25: return WXPayIAPSDKInfo;
		    case 26: return ToutiaoIAPSDKInfo;
		    case 27: return GuoPanIAPSDKInfo;
		    case 28: return WeGameIAPSDKInfo;
		    case 29: return SteamIAPSDKInfo;
		    case 30: return GoogleIAPSDKInfo;
		    }
		    return null;
		}
	}

	/**
	 * Values 0 to 22 in declaration order. Names that resemble the IAP set do not share its ints:
	 * GoogleLoginSDKInfo is 18 while GoogleIAPSDKInfo is 30.
	 */
	public enum LoginSDKEnum
	{
		DummyLoginSDKInfo(0),
		HuaWeiLoginSDKInfo(1),
		DouYuLoginSDKInfo(2),
		WeChatLoginSDKInfo(3),
		YiJieLoginSDKInfo(4),
		SMSLoginSDKInfo(5),
		MsdkLoginSDKInfo(6),
		DeviceLoginSDKInfo(7),
		FacebookLoginSDKInfo(8),
		YsdkLoginSDKInfo(9),
		OppoOLLoginSDKInfo(10),
		XiaoMiLoginSDKInfo(11),
		UCOLLoginSDKInfo(12),
		BilibiliLoginSDKInfo(13),
		MeiZuOLLoginSDKInfo(14),
		M4399OLLoginSDKInfo(15),
		VivoOLLoginSDKInfo(16),
		ToutiaoLoginSDKInfo(17),
		GoogleLoginSDKInfo(18),
		GuoPanLoginSDKInfo(19),
		WeGameLoginSDKInfo(20),
		SteamLoginSDKInfo(21),
		AppleLoginSDKInfo(22),
		;
		private final int value;
    	public int getValue() {return value;}
    	LoginSDKEnum(int value) {this.value=value;}
    	public static LoginSDKEnum fromInteger(int value) {
		    switch(value) {
		    case 0: return DummyLoginSDKInfo;
		    case 1: return HuaWeiLoginSDKInfo;
		    case 2: return DouYuLoginSDKInfo;
		    case 3: return WeChatLoginSDKInfo;
		    case 4: return YiJieLoginSDKInfo;
		    case 5: return SMSLoginSDKInfo;
		    case 6: return MsdkLoginSDKInfo;
		    case 7: return DeviceLoginSDKInfo;
		    case 8: return FacebookLoginSDKInfo;
		    case 9: return YsdkLoginSDKInfo;
		    case 10: return OppoOLLoginSDKInfo;
		    case 11: return XiaoMiLoginSDKInfo;
		    case 12: return UCOLLoginSDKInfo;
		    case 13: return BilibiliLoginSDKInfo;
		    case 14: return MeiZuOLLoginSDKInfo;
		    case 15: return M4399OLLoginSDKInfo;
		    case 16: return VivoOLLoginSDKInfo;
		    case 17: return ToutiaoLoginSDKInfo;
		    case 18: return GoogleLoginSDKInfo;
		    case 19: return GuoPanLoginSDKInfo;
		    case 20: return WeGameLoginSDKInfo;
		    case 21: return SteamLoginSDKInfo;
		    case 22: return AppleLoginSDKInfo;
		    }
		    return null;
		}
	}

	/**
	 * An inner class of five String fields with no methods; like the ProtoVerify holders, it needs
	 * an enclosing Defines instance to be created with new.
	 */
	public class CISNativeDeviceInfo
	{
		public String IDFA;
		public String IDFV;
		public String IMEI;
		public String SSAID;
		public String AdID;
	}

}
