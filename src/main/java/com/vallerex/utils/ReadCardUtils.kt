/*
 * Turns card reader replies into socket messages and checks whether a reply reports success.
 * socketCmd wraps reply bytes in a header and footer and a tag chosen by step index, then hands
 * them to SocketSendData. localCmdUsb and localCmdSerialPort write a command, read the reply over
 * USB HID or the serial port, and pass it to localMsg. When localMsg rejects the reply, they retry
 * under a shared attempt counter.
 */
package com.vallerex.utils

import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.local.serialport.SerialPortManager
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.net.SocketSendData

/**
 * 读卡（身份证）
 */
object ReadCardUtils {

    /**
     * Index 2 and any unlisted index return an empty string without sending anything; replies
     * shorter than the ranges used make copyOfRange throw.
     */
    fun socketCmd(index: Int, usbReadMsg: ByteArray): String? {
        return when (index) {
            -1 -> {
                val bytes = LocalCmd.CMD_DnHeader + usbReadMsg + LocalCmd.CMD_DnFooter
                SocketSendData.cmdDn(bytes, Constant.decodeImageType.codeTypeName)
            }

            0 -> {
                // Takes 32 bytes from offset 2 to 33, skipping the two leading bytes that localMsg
                // compares, so the reply must be at least 34 bytes.
                val bytes = usbReadMsg.copyOfRange(2, 34)
                val readMsg = LocalCmd.CMD_DnHeader + bytes + LocalCmd.CMD_DnFooter
                SocketSendData.cmdDn(readMsg, Constant.decodeImageType.codeTypeName)
            }

            1 -> {
                // Two 8-byte slices, offsets 2 to 9 and 10 to 17, placed around CMD_Footer2.
                val RndA = usbReadMsg.copyOfRange(2, 10)
                val RndB = usbReadMsg.copyOfRange(10, 18)
                val bytes = LocalCmd.CMD_Header2 + RndA + LocalCmd.CMD_Footer2 + RndB + LocalCmd.CMD_DnFooter
                SocketSendData.cmdData(bytes, "BBB2")
            }

            3 -> {
                val bytes = LocalCmd.CMD_Header11 + usbReadMsg
                SocketSendData.cmdData(bytes, "BB11")
            }

            4 -> {
                val bytes = LocalCmd.CMD_Header12 + usbReadMsg
                SocketSendData.cmdData(bytes, "BB12")
            }

            5 -> {
                val bytes = LocalCmd.CMD_Header13 + usbReadMsg
                SocketSendData.cmdData(bytes, "BB13")
            }

            6 -> {
                val bytes = LocalCmd.CMD_Header21 + usbReadMsg
                SocketSendData.cmdData(bytes, "BB21")
            }

            7 -> {
                // Index 7 sends the reply unchanged, with no header added.
                SocketSendData.cmdData(usbReadMsg, "BB21_2")
            }

            else -> ""
        }
    }

    /**
     * For indices 0 to 2 it returns true only when the first two bytes equal the expected OK code.
     * Index 3 is inverted: it returns false only on a CMD_21ERROR match. Other indices always
     * pass.
     */
    fun localMsg(index: Int, readMsg: ByteArray): Boolean {
        return when (index) {
            0 -> { //-- 读取 DN
                if (readMsg[0] == LocalCmd.Cmd_FindDN_OK[0] && readMsg[1] == LocalCmd.Cmd_FindDN_OK[1]) {
                    true
                } else {
                    false
                }
            }

            1 -> {
                //-- 内核验签1
                if (readMsg[0] == LocalCmd.CMD_InternalAuthentic_OK[0] && readMsg[1] == LocalCmd.CMD_InternalAuthentic_OK[1]) {
                    true
                } else {
                    false
                }
            }

            2 -> {
                //--内核验签2
                if (readMsg[0] == LocalCmd.CMD_ExternalAuthentic_OK[0] && readMsg[1] == LocalCmd.CMD_ExternalAuthentic_OK[1]) {
                    true
                } else {
                    false
                }
            }

            3 -> {
                //--11
                if (readMsg[0] == LocalCmd.CMD_21ERROR[0] && readMsg[1] == LocalCmd.CMD_21ERROR[1]) {
                    false
                } else {
                    true
                }
            }

            else -> {
                true
            }
        }
    }

    fun localCmdUsb(localTime: Int, index: Int, cmdData: ByteArray): ByteArray? {
        var time = localTime
        // Runs only on a counter of exactly 1, before the write.
        if (index == 0 && time == 1) {
            UsbHidDevice.instance.usbReadOtherMsg()
        }
        // Counter example: starting at 0 allows two writes (0, then 1), and starting at 1 allows
        // one, since the retry then arrives with 2 and returns null.
        if (time > 1) {
            return null
        }
        time++
        if (UsbHidDevice.instance.usbWriteMsg(cmdData) == null) {
            LogUtils.i("readcard", "本地发送通信异常")
            return null
        }
        // 从索引 3 起按命令对应的长度读取
        val readMsgByte = if (index >= 3) {
            // CMD_READ_LENGTH is indexed by step, so it needs an entry for every index of 3 or
            // more that is used.
            UsbHidDevice.instance.usbReadSectorMsg(LocalCmd.CMD_READ_LENGTH[index])
        } else {
            UsbHidDevice.instance.usbReadMsg(64)
        }

        if (readMsgByte == null) {
            LogUtils.i("readcard", "本地接收通信异常")
            return null
        }
        // A rejected reply resends the same command with the incremented counter instead of
        // returning the reply.
        return if (!localMsg(index, readMsgByte)) {
            localCmdUsb(time, index, cmdData)
        } else {
            readMsgByte
        }
    }

    /**
     * Same sequence as localCmdUsb but over SerialPortManager, reading 60 bytes rather than 64 for
     * steps below 3.
     */
    fun localCmdSerialPort(localTime: Int, index: Int, cmdData: ByteArray): ByteArray? {
        var time = localTime
        if (index == 0 && time == 1) {
            SerialPortManager.readOtherMsg()
        }
        if (time > 1) {
            return null
        }
        time++
        if (SerialPortManager.writeMsg(cmdData) == null) {
            LogUtils.i("readcard", "本地发送通信异常")
            return null
        }
        val bytes =
            SerialPortManager.readMsg(if (index >= 3) LocalCmd.CMD_READ_LENGTH[index] else 60)
                ?: kotlin.run {
                    LogUtils.i("readcard", "本地接收通信异常")
                    return null
                }

        return if (!localMsg(index, bytes)) {
            localCmdSerialPort(time, index, cmdData)
        } else {
            bytes
        }
    }
}
