/*
 * Immutable holder for identity-card fields, all kept as unparsed strings except the image integer
 * list; Java-serializable as a whole.
 */
package com.vallerex.bean

import java.io.Serializable

data class IdCardDataResult(
    val id: String,
    val startDate: String,
    val birthday: String,
    val sex: String,
    val address: String,
    val name: String,
    val issue: String,
    val image: List<Int>,
    val endDate: String,
    val nation: String
) : Serializable
