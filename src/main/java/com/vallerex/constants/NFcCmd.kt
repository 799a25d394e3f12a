/*
 * Holds fixed byte sequences, shared as constants, that are sent to or compared with an NFC reader
 * and card. Many entries follow the ISO 7816-4 command layout: class, instruction, two parameter
 * bytes, then a length. CMD_READ_DATA groups each file select with the reads that follow it. Every
 * value is a val holding a mutable ByteArray, and the nested arrays reuse the same instances, so
 * writing into one changes it for every user; copy an array before editing it.
 */
package com.vallerex.constants

object NFcCmd {
    val Cmd_INIT1 = byteArrayOf(0x05.toByte(), 0x00.toByte(), 0x00.toByte())

    val CMD_INIT2 = byteArrayOf(
        0x1D.toByte(),
        0x00.toByte(),
        0x00.toByte(),
        0x00.toByte(),
        0x00.toByte(),
        0x00.toByte(),
        0x08.toByte(),
        0x01.toByte(),
        0x08.toByte()
    )

    val CMD_CloseAutoScan = byteArrayOf(0x01.toByte(), 0x00.toByte())

    val Cmd_FindDN = byteArrayOf(0x06.toByte())

    /**
     * Seven bytes; the 0xFF 0xFF tail matches the last two bytes of CMD_Footer2.
     */
    val CMD_DnHeader = byteArrayOf(
        0xBB.toByte(),
        0xAA.toByte(),
        0x01.toByte(),
        0xAA.toByte(),
        0xBB.toByte(),
        0xFF.toByte(),
        0xFF.toByte()
    )

    val CMD_InternalAuthenticNetHeader = byteArrayOf(0xBB.toByte(), 0xB2.toByte())

    val CMD_Header3 = byteArrayOf(0xBB.toByte(), 0xA3.toByte())

    /**
     * The second byte of CMD_Header11, 12, 13 and 21 matches the last byte of CMD_Sector11, 12, 13
     * and 21 respectively.
     */
    val CMD_Header11 = byteArrayOf(0xBB.toByte(), 0x11.toByte())

    val CMD_Header12 = byteArrayOf(0xBB.toByte(), 0x12.toByte())

    val CMD_Header13 = byteArrayOf(0xBB.toByte(), 0x13.toByte())

    val CMD_Header21 = byteArrayOf(0xBB.toByte(), 0x21.toByte())

    val CMD_Footer = byteArrayOf(0x90.toByte(), 0x00.toByte(), 0x00.toByte())

    /**
     * CMD_Footer followed by 0xFF 0xFF.
     */
    val CMD_Footer2 = byteArrayOf(0x90.toByte(), 0x00.toByte(), 0x00.toByte(), 0xFF.toByte(), 0xFF.toByte())

    val CMD_Footer3 = byteArrayOf(0x6D.toByte(), 0x00.toByte(), 0x00.toByte())

    val CMD_READ_UUID = byteArrayOf(0x00.toByte(), 0x36.toByte(), 0x00.toByte(), 0x00.toByte(), 0x08.toByte())

    /**
     * Select with length byte 0x02 and data 0x60 0x02; CMD_Sector11, 12, 13 and 21 differ only in
     * that final byte.
     */
    val CMD_SectorDN = byteArrayOf(0x00.toByte(), 0xA4.toByte(), 0x00.toByte(), 0x00.toByte(), 0x02.toByte(), 0x60.toByte(), 0x02.toByte())

    /**
     * Class byte 0x80 rather than 0x00; asks for 0x20 = 32 bytes from offset 0.
     */
    val CMD_READ_DN = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x00.toByte(), 0x00.toByte(), 0x20.toByte())

    val CMD_InternalAuthentic = byteArrayOf(0x00.toByte(), 0x84.toByte(), 0x00.toByte(), 0x00.toByte(), 0x08.toByte())

    val CMD_Sector11 = byteArrayOf(0x00.toByte(), 0xA4.toByte(), 0x00.toByte(), 0x00.toByte(), 0x02.toByte(), 0x60.toByte(), 0x11.toByte())

    /**
     * Reads 0xD6 = 214 bytes from offset 0 of the file chosen by CMD_Sector11.
     */
    val CMD_Read11 = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x00.toByte(), 0x00.toByte(), 0xD6.toByte())

    val CMD_Sector12 = byteArrayOf(0x00.toByte(), 0xA4.toByte(), 0x00.toByte(), 0x00.toByte(), 0x02.toByte(), 0x60.toByte(), 0x12.toByte())

    /**
     * Bytes three and four give the offset and the last byte the length: 0xA0 = 160 bytes from 0,
     * then CMD_SecondRead12 reads 0x60 = 96 from 0xA0, 256 in all.
     */
    val CMD_FirstRead12 = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x00.toByte(), 0x00.toByte(), 0xA0.toByte())

    val CMD_SecondRead12 = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x00.toByte(), 0xA0.toByte(), 0x60.toByte())

    val CMD_Sector13 = byteArrayOf(0x00.toByte(), 0xA4.toByte(), 0x00.toByte(), 0x00.toByte(), 0x02.toByte(), 0x60.toByte(), 0x13.toByte())

    val CMD_Sector21 = byteArrayOf(0x00.toByte(), 0xA4.toByte(), 0x00.toByte(), 0x00.toByte(), 0x02.toByte(), 0x60.toByte(), 0x21.toByte())

    /**
     * These five reads cover one file without gaps: offsets 0x000, 0x0F0, 0x1E0, 0x2D0 and 0x3C0
     * step by 0xF0 = 240, the first four read 240 bytes, the last 0x40 = 64, ending at 0x400 =
     * 1024.
     */
    val CMD_OneRead = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x00.toByte(), 0x00.toByte(), 0xF0.toByte())

    val CMD_TwoRead = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x00.toByte(), 0xF0.toByte(), 0xF0.toByte())

    val CMD_ThreeRead = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x01.toByte(), 0xE0.toByte(), 0xF0.toByte())

    val CMD_FourRead = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x02.toByte(), 0xD0.toByte(), 0xF0.toByte())

    val CMD_FiveRead = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x03.toByte(), 0xC0.toByte(), 0x40.toByte())

    /**
     * Each group's first entry selects the file and must be sent before the reads after it, since
     * the reads carry no file id.
     */
    val CMD_READ_DATA11 = arrayOf(CMD_Sector11, CMD_Read11)
    val CMD_READ_DATA12 = arrayOf(CMD_Sector12, CMD_FirstRead12, CMD_SecondRead12)
    val CMD_READ_DATA13 = arrayOf(CMD_Sector13, CMD_OneRead, CMD_TwoRead, CMD_ThreeRead, CMD_FourRead, CMD_FiveRead)
    /**
     * Reuses CMD_READ_DATA13's five read arrays; only the select differs.
     */
    val CMD_READ_DATA21 = arrayOf(CMD_Sector21, CMD_OneRead, CMD_TwoRead, CMD_ThreeRead, CMD_FourRead, CMD_FiveRead)
    /**
     * Indexes 0 to 3 map to files 11, 12, 13 and 21.
     */
    val CMD_READ_DATA = arrayOf(CMD_READ_DATA11, CMD_READ_DATA12, CMD_READ_DATA13, CMD_READ_DATA21)

    val Cmd_FindDN_OK = byteArrayOf(0x06.toByte(), 0x00.toByte())

    val CMD_InternalAuthentic_OK = byteArrayOf(0x07.toByte(), 0x00.toByte())

    val CMD_ExternalAuthentic_OK = byteArrayOf(0x08.toByte(), 0x00.toByte())

    val CMD_21ERROR = byteArrayOf(0x45.toByte(), 0x52.toByte())

    val CMD_FirmwareVersion = byteArrayOf(0x64.toByte())

    val CMD_ReadSerialNumber = byteArrayOf(0x30.toByte())

    /**
     * Same bytes as CMD_8; CMD_ReadSerialNumber is its first byte alone.
     */
    val CMD_CheckSerialNumber = byteArrayOf(0x30.toByte(), 0x00.toByte())

    val CMD_1 = byteArrayOf(0x26.toByte())

    val CMD_2 = byteArrayOf(0x5D.toByte(), 0x20.toByte())

    val CMD_3 = byteArrayOf(0x5F.toByte(), 0x20.toByte())

    val CMD_4 = byteArrayOf(0x61.toByte(), 0x20.toByte())

    val CMD_5 = byteArrayOf(0x5D.toByte(), 0x70.toByte())

    val CMD_6 = byteArrayOf(0x00.toByte(), 0xA4.toByte(), 0x00.toByte(), 0x00.toByte(), 0x02.toByte(), 0x3F.toByte(), 0x00.toByte())

    /**
     * Differs from CMD_10 only in the third byte, 0x85 versus 0x86.
     */
    val CMD_7 = byteArrayOf(0x00.toByte(), 0xB0.toByte(), 0x85.toByte(), 0x00.toByte(), 0x00.toByte())

    val CMD_10 = byteArrayOf(0x00.toByte(), 0xB0.toByte(), 0x86.toByte(), 0x00.toByte(), 0x00.toByte())

    /**
     * Select with P1 0x04; the length byte 0x0F counts the fifteen data bytes after it, twenty
     * bytes in all, so data and length must change together.
     */
    val CMD_16 = byteArrayOf(
        0x00.toByte(),
        0xA4.toByte(),
        0x04.toByte(),
        0x00.toByte(),
        0x0F.toByte(),
        0x73.toByte(),
        0x78.toByte(),
        0x31.toByte(),
        0x2E.toByte(),
        0x73.toByte(),
        0x68.toByte(),
        0x2E.toByte(),
        0xC9.toByte(),
        0xE7.toByte(),
        0xBB.toByte(),
        0xE1.toByte(),
        0xB1.toByte(),
        0xA3.toByte(),
        0xD5.toByte(),
        0xCF.toByte()
    )

    /**
     * Reads 0x1E = 30 bytes; CMD_15 reads 0x0E = 14.
     */
    val CMD_11 = byteArrayOf(0x00.toByte(), 0xB0.toByte(), 0x55.toByte(), 0x00.toByte(), 0x1E.toByte())

    val CMD_15 = byteArrayOf(0x00.toByte(), 0xB0.toByte(), 0x5F.toByte(), 0x00.toByte(), 0x0E.toByte())

    val CMD_8 = byteArrayOf(0x30.toByte(), 0x00.toByte())

    val CMD_9 = byteArrayOf(0x5A.toByte())

    /**
     * The first four bytes of CMD_16, with no length or data.
     */
    val CMD_21 = byteArrayOf(0x00.toByte(), 0xA4.toByte(), 0x04.toByte(), 0x00.toByte())
}
