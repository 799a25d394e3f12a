/*
 * Holds one identity card's text fields and photo bytes as a Serializable value.
 */
package com.vallerex.bean

import android.graphics.Bitmap
import java.io.Serializable

data class IdCardData(
    val address: String,
    val birthday: String,
    var dn: String,
    val endDate: String,
    val flag: String,
    val id: String,
    val image: ByteArray,
    val issue: String,
    val msid: String,
    val name: String,
    val nation: String,
    val sex: String,
    val startDate: String,
    val type: String,
    var uuid: String
) : Serializable {
    /**
     * Declared in the body, so equals, hashCode, copy and toString ignore it; it starts at 0.
     */
    var distime: Long = 0
    /**
     * Not serialized, so it is null after deserialization.
     */
    @Transient
    var bitmap: Bitmap? = null
}
