/*
 * Produces a device identifier once and caches it in private preferences, so later calls return
 * the stored value. On a miss it tries the hardware serial, then a network interface MAC address
 * without colons, then 16 hex characters of a random UUID, treating empty or "unknown" as failure
 * at each step, and saves whichever value wins.
 */
package com.vallerex.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.UUID;

public class DeviceIdUtil {

    @SuppressLint("MissingPermission")
    public static String getDeviceId(Context context) {
        // getSavedDeviceId yields "" when nothing is stored and null if preferences cannot be
        // read; TextUtils.isEmpty covers both.
        String deviceId = getSavedDeviceId(context);
        if (!TextUtils.isEmpty(deviceId))
            return deviceId;
        try {
            // getSerial exists from API 26 and may throw without the needed permission; the
            // exception is only printed, so the fallbacks below still run.
            if (Build.VERSION.SDK_INT >= 26) {
                deviceId = Build.getSerial();
            } else {
                deviceId = Build.SERIAL;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // 获取 mac
            if (TextUtils.isEmpty(deviceId) || "unknown".equals(deviceId))
                deviceId = getMacAddress().replace(":", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 用随机字符串做设备唯一标识
        if (TextUtils.isEmpty(deviceId) || "unknown".equals(deviceId)) {
            // A dash-free UUID is 32 hex characters, cut here to the first 16.
            deviceId = UUID.randomUUID().toString().replace("-", "");
            if (!TextUtils.isEmpty(deviceId)) {
                if (deviceId.length() > 16) {
                    deviceId = deviceId.substring(0, 16);
                }
            }
        }
        saveDeviceId(deviceId, context);
        return deviceId;
    }

    public static String getSavedDeviceId(Context context) {
        String deviceId = null;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("deviceId", Context.MODE_PRIVATE);
            deviceId = sharedPreferences.getString("deviceId", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceId;
    }


    /**
     * Tries eth1, then wlan0, writing each byte as two uppercase hex digits plus a colon and
     * dropping the last colon, e.g. 00:1A:2B:3C:4D:5E; returns "" if neither interface exists.
     */
    public static String getMacAddress() {
        StringBuilder sb = new StringBuilder();
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName("eth1");
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName("wlan0");
            }
            if (networkInterface == null) {
                return "";
            }
            byte[] addr = networkInterface.getHardwareAddress();
            for (byte b : addr) {
                sb.append(String.format("%02X:", b));
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        } catch (SocketException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * apply() writes asynchronously, so the call returns before the value reaches disk.
     */
    public static void saveDeviceId(String deviceId, Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("deviceId", Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("deviceId", deviceId).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
