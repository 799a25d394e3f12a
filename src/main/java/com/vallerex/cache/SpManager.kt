/*
 * Exposes each stored setting as a property whose getter and setter go straight through SpUtlils
 * to the preference file, so every read goes to storage and a missing key gives the default
 * written in that getter.
 */
package com.vallerex.cache

internal object SpManager {
    var appid: String
        get() = SpUtlils.getString(SpKeys.appid, "")
        set(value) = SpUtlils.putString(SpKeys.appid, value)
    var token: String
        get() = SpUtlils.getString(SpKeys.token, "")
        set(value) = SpUtlils.putString(SpKeys.token, value)
    var lastTokenTime: Long
        get() = SpUtlils.getLong(SpKeys.lastTokenTime, 0)
        set(value) = SpUtlils.putLong(SpKeys.lastTokenTime, value)

    /**
     * This fallback address and the port below match the defaults held in Constant.
     */
    var serviceIp: String
        get() = SpUtlils.getString(SpKeys.serviceIp, "203.0.113.10")
        set(value) = SpUtlils.putString(SpKeys.serviceIp, value)

    var servicePort: Int
        get() = SpUtlils.getInt(SpKeys.servicePort, 9113)
        set(value) = SpUtlils.putInt(SpKeys.servicePort, value)

    var isLogSaveFile: Boolean
        get() = SpUtlils.getBoolean(SpKeys.isLogSaveFile, false)
        set(value) = SpUtlils.putBoolean(SpKeys.isLogSaveFile, value)

    var openSimCard: Boolean
        get() = SpUtlils.getBoolean(SpKeys.openSimCard, false)
        set(value) = SpUtlils.putBoolean(SpKeys.openSimCard, value)

    var SNH: String
        get() = SpUtlils.getString(SpKeys.SNH, "zrgk")
        set(value) = SpUtlils.putString(SpKeys.SNH, value)

    var deviceId: String
        get() = SpUtlils.getString(SpKeys.deviceId, "")
        set(value) = SpUtlils.putString(SpKeys.deviceId, value)

    /**
     * 退出清除
     */
    fun loginOut() {
        // Blank values are written rather than removed, so afterwards SNH reads as the empty
        // string, not the default zrgk; serviceIp and servicePort are kept.
        appid = ""
        token = ""
        deviceId = ""
        lastTokenTime = 0L
        isLogSaveFile = false
        openSimCard = false
        SNH = ""
    }
}
