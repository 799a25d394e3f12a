/*
 * Turns the bytes read over USB into a socket command for one step of a card read, and checks the
 * reader's two-byte status reply for a step. socketCmd picks the header and tag for SocketSendData
 * from the index. localMsg compares the first two reply bytes with that step's expected status.
 */
package com.vallerex.utils

import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.net.SocketSendData

object ReadCardNfcUtils {
    /**
     * 发送socket 命令组合
     */
     fun socketCmd(index: Int, usbReadMsg: ByteArray):String? {
        // Indexes 1, 2 and any outside 0 to 7 give an empty string, never null.
        return when (index) {
            0 -> {
                SocketSendData.cmdDn(
                    LocalCmd.CMD_DnHeader + usbReadMsg + LocalCmd.CMD_Footer,
                    Constant.decodeImageType.codeTypeName
                )
            }
            1 -> {
                ""
            }
            2 -> {
                ""
            }
            3 -> {
                // Indexes 3 to 6 add a fixed header and send a matching tag, while index 7 sends
                // the bytes unchanged.
                SocketSendData.cmdData(LocalCmd.CMD_Header11 + usbReadMsg, "BB11")
            }
            4 -> {
                SocketSendData.cmdData(LocalCmd.CMD_Header12 + usbReadMsg, "BB12")
            }
            5 -> {
                SocketSendData.cmdData(LocalCmd.CMD_Header13 + usbReadMsg, "BB13")
            }
            6 -> {
                SocketSendData.cmdData(LocalCmd.CMD_Header21 + usbReadMsg, "BB21")
            }
            7 -> {
                SocketSendData.cmdData(usbReadMsg, "BB21_2")

            }
            else -> {""}
        }

    }

    /**
     * 根据index判断读卡返回的命令状态
     */
    fun localMsg(index: Int, usbReadMsg: ByteArray):Boolean {
        // Indexes 0 to 3 read bytes 0 and 1, so a reply shorter than two bytes throws here.
        return when (index) {
            0 -> {
                usbReadMsg[0] == LocalCmd.Cmd_FindDN_OK[0] && usbReadMsg[1] == LocalCmd.Cmd_FindDN_OK[1]
            }
            1 -> {
                usbReadMsg[0] == LocalCmd.CMD_InternalAuthentic_OK[0] && usbReadMsg[1] == LocalCmd.CMD_InternalAuthentic_OK[1]
            }
            2 -> {
                usbReadMsg[0] == LocalCmd.CMD_ExternalAuthentic_OK[0] && usbReadMsg[1] == LocalCmd.CMD_ExternalAuthentic_OK[1]
            }
            3 -> {
                // Success here means the reply does not match the error status.
                !(usbReadMsg[0] == LocalCmd.CMD_21ERROR[0] && usbReadMsg[1] == LocalCmd.CMD_21ERROR[1])
            }
            else -> {
                // Any other index accepts the reply without reading it.
                true
            }
        }

    }
}
