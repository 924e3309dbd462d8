// Stand-in for the Umeng common SDK's device info: the device's own ANDROID_ID (or, on a device
// without one, an id made once and kept), and the hardware address of its first network interface
// that has one.
package com.umeng.commonsdk.statistics.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.UUID;

public class DeviceConfig {
    public static String getDeviceIdForGeneral(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) {
            SharedPreferences prefs = context.getSharedPreferences("umeng_common", Context.MODE_PRIVATE);
            id = prefs.getString("deviceId", UUID.randomUUID().toString());
            prefs.edit().putString("deviceId", id).apply();
        }
        return id;
    }

    public static String getMac(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (mac != null && mac.length == 6 && !nif.isLoopback()) {
                    return String.format("%02x:%02x:%02x:%02x:%02x:%02x", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
                }
            }
        } catch (SocketException e) {
            return "";
        }
        return "";
    }
}
