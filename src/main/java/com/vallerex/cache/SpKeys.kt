/*
 * Gathers the key strings that SpManager uses to store settings; the internal keys stay inside
 * this module, while the public ones can be used by callers.
 */
package com.vallerex.cache

object SpKeys {
    internal const val appid = "read_card_appid"
    internal const val token = "read_card_token"
    internal const val lastTokenTime = "lastTokenTime"
    const val isLogSaveFile = "isLogSaveFile"
    internal const val serviceIp = "serviceIp"
    internal const val servicePort = "servicePort"
    const val openSimCard = "openSimCard"
    const val SNH = "SNH"
    internal const val deviceId = "deviceId"
}
