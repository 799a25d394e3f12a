package com.vallerex.constants

object LocalCmd {
    /**
     * 开始标志
     */
    val startArray = byteArrayOf(0x01, 0x02, 0x03)

    val CMD_Test = byteArrayOf(0x00, 0x00, 0x01, 0x02)

    val cmd_voice = byteArrayOf(0x65, 0x32) // 播放语音

    val cmd_ic = byteArrayOf(0x0d) // 扫描ic卡

    val cmd_Uid = byteArrayOf(0x0c) // 扫描Uid

    val CMD_OpenAutoScan = byteArrayOf(0x01, 0x01)//打开主动扫描

    val CMD_CloseAutoScan = byteArrayOf(0x01, 0x00)//关闭主动扫描

    /**
     * Same bytes as Cmd_READ_FAILE and CMD_AutoScan_FAILE, so a byte comparison cannot tell these
     * three apart.
     */
    val Cmd_FindDN_FAILE = byteArrayOf(0x00, 0x00) //扫描身份证结果 失败

    val Cmd_FindDN = byteArrayOf(0x06) //扫描身份证返回姓名和年龄

    val CMD_InternalAuthentic = byteArrayOf(0x07) //扫描身份证照片的某一部分

    val CMD_ExternalAuthentic = byteArrayOf(0x08)//扫描身份证照片的某一部分

    /**
     * The last two bytes, 0x00 0xD6, give 214, the length paired with this command in
     * CMD_READ_LENGTH.
     */
    val CMD_Sector11 = byteArrayOf(0x0b, 0x11, 0x00, 0xd6.toByte())//读取扇区1 0x0b 操作码

    val CMD_Sector12 = byteArrayOf(0x0b, 0x12, 0x01, 0x00)//读取扇区2

    val CMD_Sector13 = byteArrayOf(0x0b, 0x13, 0x04, 0x00)//读取扇区3

    val CMD_Sector21 = byteArrayOf(0x0b, 0x21, 0x04, 0x00)//读取扇区4

    val cmd_ic_OK = byteArrayOf(0x0d, 0x00) // 扫描ic卡 结果（成功）
    val cmd_Uid_OK = byteArrayOf(0x0c, 0x00) // 扫描Uid 结果 (成功)

    val Cmd_READ_FAILE = byteArrayOf(0x00, 0x00) // 扫描ic卡 结果 (失败)

    /**
     * Same bytes as CMD_CloseAutoScan; CMD_AutoScan_SB_OK likewise equals CMD_OpenAutoScan.
     */
    val CMD_AutoScan_OK = byteArrayOf(0x01, 0x00) //扫描IC卡UID结果成功

    val CMD_AutoScan_FAILE = byteArrayOf(0x00, 0x00) //扫描IC卡UID结果失败

    val CMD_AutoScan_ID_OK = byteArrayOf(0x01, 0x10) //扫描身份证UID成功

    val CMD_AutoScan_SB_OK = byteArrayOf(0x01, 0x01)//gui张扫描成功

    val Cmd_FindDN_OK = byteArrayOf(0x06, 0x00) //扫描身份证数据成功

    val CMD_InternalAuthentic_OK = byteArrayOf(0x07, 0x00) //扫描身份证照片数据成功

    val CMD_ExternalAuthentic_OK = byteArrayOf(0x08, 0x00) //扫描身份证照片数据成功

    val CMD_21ERROR = byteArrayOf(0x45, 0x52)//0x2 1命令后 什么都扫描不到会返回

    val CMD_SB_NUMBER = byteArrayOf(0x14)//回身份证的张数

    val CMD_FirmwareVersion = byteArrayOf(100)

    val CMD_ReadSerialNumber = byteArrayOf(0x30) //读取机身串号 需要跟0x00进行拼接

    val CMD_CheckSerialNumber = byteArrayOf(0x30, 0x00)

    val CMD_WriteSerialNumber = byteArrayOf(0x99.toByte()) //写入机身串号 需要跟随串号字条

    /**
     * Bytes above 0x7F need toByte() because Kotlin Byte is signed.
     */
    val CMD_DnHeader = byteArrayOf(
        0xBB.toByte(), 0xAA.toByte(), 0x01, 0xAA.toByte(), 0xBB.toByte(),
        0xFF.toByte(), 0xFF.toByte()
    )//身份证头部 校验数据是否正确

    val CMD_DnFooter = byteArrayOf(0x90.toByte(), 0x00, 0x00) //身份证底部 校验数据是否正确

    val CMD_Header1 = byteArrayOf(0xBB.toByte(), 0xA2.toByte())//扇区1 校验数据是否正确

    val CMD_Header2 = byteArrayOf(0xBB.toByte(), 0xB2.toByte())//扇区2 校验数据是否正确

    val CMD_Header3 = byteArrayOf(0xBB.toByte(), 0xA3.toByte())//扇区3 校验数据是否正确

    val CMD_Header11 = byteArrayOf(0xBB.toByte(), 0x11.toByte())//扇区11 校验数据是否正确

    val CMD_Header12 = byteArrayOf(0xBB.toByte(), 0x12.toByte())//扇区12 校验数据是否正确

    val CMD_Header13 = byteArrayOf(0xBB.toByte(), 0x13.toByte())//扇区13 校验数据是否正确

    val CMD_Header21 = byteArrayOf(0xBB.toByte(), 0x21.toByte())//扇区21 校验数据是否正确

    val CMD_Footer = byteArrayOf(0x90.toByte(), 0x00, 0x00)//扇区 底部 校验数据是否正确

    val CMD_Footer2 = byteArrayOf(0x90.toByte(), 0x00, 0x00, 0xFF.toByte(), 0xFF.toByte())//扇区 底部 校验数据是否正确

    /**
     * Holds the same array objects as the fields above, so changing a field's bytes also changes
     * this list; val does not stop that.
     */
    val CMD_USB_READ = arrayOf(Cmd_FindDN, CMD_InternalAuthentic, CMD_ExternalAuthentic, CMD_Sector11, CMD_Sector12, CMD_Sector13, CMD_Sector21)

    /**
     * Parallel to CMD_USB_READ: entry i is the length for command i, so both arrays must keep the
     * same order and size (seven). For sector commands it equals their last two bytes read
     * big-endian, e.g. 0x04 0x00 gives 1024.
     */
    val CMD_READ_LENGTH = arrayOf(34, 18, 2, 214, 256, 1024, 1024)

    // 每项读取对应命令后返回固定值
    val CMD_USB_AUTOREAD = arrayOf(CMD_OpenAutoScan to 2, CMD_CloseAutoScan to 2)

    val CMD_USB = arrayOf(cmd_ic to 2, cmd_Uid to 10, CMD_OpenAutoScan to 2, CMD_CloseAutoScan to 2, CMD_FirmwareVersion to 2, CMD_ReadSerialNumber to 2, CMD_WriteSerialNumber to 2)

}
