package com.vallerex.bean

import java.io.Serializable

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
