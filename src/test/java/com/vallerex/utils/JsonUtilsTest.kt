/*
 * Checks how Gson reads a decode result. A null msg reads as an empty string, and data [7, "",
 * null] reads as [7, 0, 0]. The idCard has no name, and its name reads as an empty string.
 */
package com.vallerex.utils

import com.vallerex.bean.ResultSocketData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonUtilsTest {

    @Test
    fun nullOrMissingTextReadsEmptyAndEmptyOrNullNumbersReadZero() {
        val result = JsonUtils.fromJsonForGson<ResultSocketData>(
            "{\"code\":\"00\",\"msg\":null,\"data\":[7,\"\",null],\"idCard\":{\"id\":\"110101199001011234\",\"image\":[]}}"
        )!!
        assertEquals("", result.msg)
        assertEquals(listOf(7, 0, 0), result.data)
        assertEquals("110101199001011234" to "", result.idCard!!.id to result.idCard!!.name)
    }
}
