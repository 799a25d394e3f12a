/*
 * Wraps Android Base64: encoding never adds line breaks and can be URL-safe, and decoding trims
 * surrounding whitespace first.
 */
package com.vallerex.utils

import android.util.Base64

/**
 * Base64 编解码
 */
object Base64Helper {

    @JvmStatic
    fun encodeToString(bytes: ByteArray, urlSafe: Boolean): String {
        val flags = if (urlSafe) Base64.NO_WRAP or Base64.URL_SAFE else Base64.NO_WRAP
        return Base64.encodeToString(bytes, flags)
    }

    @JvmStatic
    fun decode(str: String): ByteArray {
        return Base64.decode(str.trim(), Base64.DEFAULT)
    }
}
