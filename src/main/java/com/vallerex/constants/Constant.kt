/*
 * Holds process-wide SDK settings as plain in-memory fields; the var fields can change at runtime
 * but are not saved, while the const values are fixed at compile time.
 */
package com.vallerex.constants

import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType

object Constant {
    const val SDK_VERSION_NAME = "3.1.0"
    /**
     * 机构代码
     */
    var SNH = "zrgk"

    /**
     * APPID starts empty and is separate from the stored appid in SpManager, so setting one does
     * not change the other.
     */
    var APPID = ""

    /**
     * socket ip
     */
    var SOCKETIP = "203.0.113.10"
    /**
     * 端口
     */
    var PORT = 9113
    /**
     * 设备id (硬件id)
     */
    var hardwareNumber = ""
    /**
     * 设备类型
     */
    var READCARD_TYPE = ReadCardType.USB
    /**
     * 播报
     */
    var OPEN_VOICE = false
    /**
     * 是否开启SIM卡
     */
    const val openSimCard = false
    /**
     * 网络重试次数
     */
    const val maxretryCount = 3
    /**
     * 解码类型（默认本地解码）
     */
    var decodeImageType = DecodeImageType.LOCAL_DECODE
    /** 串口模式 */
    var OPEN_SERIALPORT = false
    /** USB模式 */
    var OPEN_USB = false
    /**
     * 设备vid
     */
    const val USB_VID = 0xC216

    /**
     * 设备pid
     */
    const val USB_PID = 0x0102

    /**
     * 配置接口
     */
    const val USB_PVN = 1
}
