/*
 * Serializable socket result whose success and token-expiry flags are derived from code and msg;
 * top-level helpers classify the message text.
 */
package com.vallerex.bean

import java.io.Serializable

/**
 * Optional fields default to null, so a result can be built from code and msg alone.
 */
data class ResultSocketData(
    val code: String,
    val msg: String,
    var type: String? = null,
    var token: String? = null,
    var idCard: IdCardDataResult? = null,
    var data: List<Int>? = null
) : Serializable {
    /**
     * 是否成功
     */
    val isSuccess: Boolean
        get() = code == "00"

    /**
     * Token是否过期
     */
    val isTokenExpired: Boolean
        get() = isTokenExpired(msg)
}

/** 判断token是否已过期 */
internal fun isTokenExpired(msg: String): Boolean {
    // Exact equality only, so any extra text or whitespace yields false.
    return msg == "token已过期"
}

/** 判断设备是否繁忙 */
internal fun isBusy(msg: String): Boolean {
    // Substring match, so the marker anywhere in msg counts as busy.
    return msg.contains("繁忙")
}
