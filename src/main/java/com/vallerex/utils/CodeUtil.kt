/*
 * Converts between byte arrays and uppercase hex strings, and parses hex numbers.
 */
package com.vallerex.utils

import java.util.Locale

/**
 * 十六进制编码工具
 */
object CodeUtil {

    /**
     * 字节数组转十六进制字符串（大写），null 返回空串
     */
    fun bytesToHexString(bytes: ByteArray?): String {
        if (bytes == null) return ""
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, printed as FF.
            sb.append(String.format(Locale.ROOT, "%02X", b.toInt() and 0xFF))
        }
        return sb.toString()
    }

    /**
     * 十六进制字符串转字节数组
     */
    fun hexStringToBytes(hex: String): ByteArray {
        val clean = hex.trim()
        // An odd length drops the last digit: "ABC" gives the single byte 0xAB.
        val bytes = ByteArray(clean.length / 2)
        for (i in bytes.indices) {
            // toInt(16) then toByte wraps values above 127: "FF" gives 255, stored as -1.
            bytes[i] = clean.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return bytes
    }

    /**
     * 十六进制字符串转十进制
     */
    fun hexToDec(hex: String): Int {
        // Values above 7FFFFFFF, such as "80000000", throw NumberFormatException.
        return hex.toInt(16)
    }
}
