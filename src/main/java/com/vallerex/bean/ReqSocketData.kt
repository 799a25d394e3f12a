/*
 * Outgoing socket request: optional byte payload tagged with dataType, sbm and type.
 */
package com.vallerex.bean

data class ReqSocketData(
    val data: ByteArray?,
    val dataType: String,
    val sbm: String,
    val type: String
)
