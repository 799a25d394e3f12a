package com.vallerex.bean

/** 判断token是否已过期 */
internal fun isTokenExpired(msg: String): Boolean {
    return msg == "token已过期"
}

/** 判断设备是否繁忙 */
internal fun isBusy(msg: String): Boolean {
    return msg.contains("繁忙")
}
