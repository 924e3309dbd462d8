/*
 * Forwards analytics messages to the UMGameAgent SDK and, when the enableDPlus config flag is on,
 * also mirrors events, transactions and super properties to UMADplus. onCreate reads its config,
 * initialises the SDK and only then registers under PROTOCOL. The Application it stores is the
 * context later SDK calls use. Hooks with nothing to forward leave their bodies empty.
 */
package com.gallaria.umeng;

import android.app.Activity;
import android.app.Application;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.dplus.UMADplus;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.statistics.common.DeviceConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CISUmeng extends CISUmengProtocol implements ICIScustomSDK {

    private Application m_app;
    /**
     * Set once in onCreate; gates every UMADplus call in the handlers below.
     */
    private boolean m_enableDplus = false;

    @Override
    void Receive_SDKInit(HashMap data) {
        Log("SDKInit");
    }

    @Override
    void Receive_LogEvent(String name, HashMap args) {
        UMGameAgent.onEvent(this.m_app, name, args);
        if (this.m_enableDplus) {
            UMADplus.track(this.m_app, name, args);
        }
    }

    @Override
    void Receive_LogTransection(String itemName, String transId, String sku, double amount, String currencyCode, HashMap data) {
        // sku is passed as the item with a quantity of 1, and amount appears twice; itemName and
        // data are not forwarded.
        UMGameAgent.pay(amount, sku, 1, amount, 20);
        if (this.m_enableDplus) {
            // Dplus gets the transaction as a property map under the event name Transaction, with
            // price holding the same amount.
            Map<String, Object> properties = new HashMap<>();
            properties.put("transID", transId);
            properties.put("sku", sku);
            properties.put("price", amount);
            properties.put("currencycode", currencyCode);
            UMADplus.track(this.m_app, "Transaction", properties);
        }
    }

    @Override
    void Receive_LogUserData(String id, String gender, int age, String level) {
    }

    @Override
    void Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent evt, HashMap data) {
    }

    @Override
    void Receive_LogException(String desc, boolean tracking, String exType, String stack, HashMap data) {
        // Only desc and stack are reported, joined by a newline; the fatal flag, exception type
        // and extra data are dropped.
        UMGameAgent.reportError(this.m_app, desc + "\n" + stack);
    }
    @Override
    void Receive_StartSession(String userId) {
        UMGameAgent.onProfileSignIn(userId);
    }

    @Override
    void Receive_EndSession(String userId) {
        // The userId is not used, because the sign-off call takes no profile.
        UMGameAgent.onProfileSignOff();
    }

    @Override
    void Receive_RegistSuperProperty(HashMap prop) {
        if (!m_enableDplus) {
            return;
        }
        if (prop == null) {
            return;
        }

        // Each key is sent in its toString() form and each value as is, with one
        // registerSuperProperty call per entry. A null key throws, which processMessage catches
        // and logs, skipping the remaining entries.
        Set<Map.Entry<Object, Object>> entries = prop.entrySet();
        for (Map.Entry entry : entries) {
            String key = entry.getKey().toString();
            Log("register super prop:" + key);
            UMADplus.registerSuperProperty(this.m_app, key, entry.getValue());
        }
    }

    @Override
    void Receive_UnregisterSuperProperty(String[] keyList) {
        if (keyList == null) {
            return;
        }

        if (!m_enableDplus) {
            return;
        }

        for (String key : keyList) {
            Log("unregister super prop:" + key);
            UMADplus.unregisterSuperProperty(this.m_app, key);
        }
    }

    @Override
    public void onCreate(Application app) {
        this.m_app = app;
        Log("init");

        // 初始化Dplus组件
        String value_dplus = CISApplication.GetConfigData("com.gallaria.umeng.CISUmeng", "enableDPlus");
        String value_appid = CISApplication.GetConfigData("com.gallaria.umeng.CISUmeng", "appid_Android");
        String value_channel = CISApplication.GetConfigData("com.gallaria.umeng.CISUmeng", "channelid");
        Log("init dplus:" + value_dplus + " appkey:" + value_appid + " channel:" + value_channel);
        // Dplus is on only for the exact, case-sensitive string true; any other value, such as
        // True, leaves it off.
        m_enableDplus = value_dplus.equals("true");
        // Initialised with the configured appid as app key and with the configured channel, before
        // the scenario type and game agent are set up.
        UMConfigure.init(this.m_app, value_appid, value_channel, UMConfigure.DEVICE_TYPE_PHONE, "");

        /*
         * 设置场景类型
         */
        UMGameAgent.setScenarioType(app, MobclickAgent.EScenarioType.E_DUM_GAME);
        UMConfigure.setLogEnabled(true);
        UMGameAgent.init(app);

        PrintUmengDeviceId();

        CISApiDispatcher.RegistReceiver(PROTOCOL, this);
    }

    /**
     * Logs the device id and MAC that the SDK reports, through Log at debug level.
     */
    private void PrintUmengDeviceId() {
        String deviceId = DeviceConfig.getDeviceIdForGeneral(this.m_app);
        String deviceMac = DeviceConfig.getMac(this.m_app);
        Log("TestDeviceId:" + deviceId + " deviceMac:" + deviceMac);

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume and pause are passed to UMGameAgent for every activity; the other lifecycle
        // callbacks are left empty.
        UMGameAgent.onResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        UMGameAgent.onPause(activity);
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetSDKId() {
        // No SDK id is provided, so processMessageCall returns null for GetSDKId.
        return null;
    }
}
