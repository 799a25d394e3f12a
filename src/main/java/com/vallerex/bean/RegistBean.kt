/*
 * Immutable data class carrying four string fields, with generated equals, copy and toString.
 */
package com.vallerex.bean

data class RegistBean(
    val appId: String,
    val deviceNumber: String,
    val hardwareNumber: String,
    val type: String
)
