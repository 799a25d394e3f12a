/*
 * Immutable socket reply holding a required idCard, with no byte payload or code.
 */
package com.vallerex.bean

data class RepLastSocketData(
    val dataType: String,
    val expireTime: Long,
    val flag: String,
    val idCard: IdCardData,
    val link: String,
    val msg: String,
    val msid: String,
    val sbm: String,
    val success: Boolean,
    val type: String
)
