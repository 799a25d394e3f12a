/*
 * Builds raw command byte arrays: a select command carrying a fixed data block, and a read
 * addressed by a short file identifier.
 */
package com.vallerex.utils

import com.vallerex.constants.NFcCmd

object IcCardUtils {

    fun selectByID() : ByteArray{
        val data = byteArrayOf(0x31, 0x50, 0x41, 0x59, 0x2E, 0x53, 0x59, 0x53, 0x2E, 0x44, 0x44, 0x46, 0x30, 0x31) // AID 数据
        val head = NFcCmd.CMD_21

        // The layout is the header, one length byte (14), the data, then a trailing zero.
        return head + data.size.toByte() + data + 0x00.toByte()
    }

    fun readBinary(sfi:Int) : ByteArray{
        // Only the low five bits of sfi are kept and the high bit is set, so sfi 1 and sfi 33 both
        // give 0x81.
        val p1 = ((sfi and 0x1F) or 0x80).toByte()
        val p2 = 0x00.toByte()

        return byteArrayOf(0x00, 0xB0.toByte(), p1, p2, 0x00)
    }
}
