/*
 * Byte helpers for SIM reading; @JvmStatic makes each one a plain static method, so Java callers
 * need no INSTANCE.
 */
package com.vallerex.utils

/**
 * 字节工具（SIM卡读取使用），十六进制转换交给 CodeUtil
 */
object BytesUtils {

    @JvmStatic
    fun hexStringToBytes(hex: String): ByteArray = CodeUtil.hexStringToBytes(hex)

    @JvmStatic
    fun bytesToHex(bytes: ByteArray): String = CodeUtil.bytesToHexString(bytes)

    /**
     * 截取 [begin, end) 的字节
     */
    @JvmStatic
    fun subBytesFromBeginToEnd(bytes: ByteArray, begin: Int, end: Int): ByteArray = bytes.copyOfRange(begin, end)

    /**
     * Kotlin's plus returns a new array holding first's bytes and then second's, and leaves both
     * inputs unchanged.
     */
    @JvmStatic
    fun concatByteArray(first: ByteArray, second: ByteArray): ByteArray = first + second
}
