/*
 * Drives an ID card read that combines a serial port card reader with a socket connection to a
 * decoding server. A scan task runs on a single background executor. It turns on auto-scan, reads
 * the card reply, and opens a socket. The socket callbacks then carry the flow on: registration, a
 * chain of decode stages that pair a serial port command with a socket exchange, and a final read
 * that yields IdCardData. Status and results are posted to a main-looper Handler, so listener
 * callbacks run on the main thread. Many failures retry only the socket part through
 * scheduleScan(true), and a finished card restarts scanning. Setting bDivCollection to true stops
 * the loop.
 */
package com.vallerex.local.serialport

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.vallerex.bean.IdCardData
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.local.INSdk
import com.vallerex.net.SocketManager
import com.vallerex.net.SocketSendData
import com.vallerex.utils.CodeUtil
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.ImageUtil
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Implements SocketDataListener so that SocketManager.SocketOpen(this) routes connection results
 * back into onSocketOK and the error callbacks below.
 */
class ReadCardSerialPort : SocketDataListener, INSdk {


    /**
     * Set by readCardStart. Every call on it goes through the handler, and serialPortOpenReadCard
     * does nothing while it is null.
     */
    var cardListener: ReadCardListener? = null
    /**
     * cmdData3 to cmdData6 hold the serial replies of decode steps 3 to 6. decodeCmdStep and
     * decodeFinal read them, and readCardNotify clears them after a successful read.
     */
    var cmdData3: ByteArray? = null
    var cmdData4: ByteArray? = null
    var cmdData5: ByteArray? = null
    var cmdData6: ByteArray? = null
    /**
     * Hex string of 32 bytes taken from the card reply or from decode step 0. It is copied into
     * idCardData.dn and cleared by restartScan.
     */
    var dnCode = ""
    var dnCommand = ""
    /**
     * Card identifier in hex, filled by scanCard for both ID cards and other card types.
     */
    var uuid = ""
    var cardType = 0
    /**
     * Counts socket attempts for the current card. It starts at 0 after restartScan, so sockets
     * open at counts 0, 1, 2 and 3, and the fifth attempt reports failure and rescans.
     */
    var loopCount = 0
    /**
     * Set when a card is found. readCardNotify subtracts it to fill distime.
     */
    var startTime: Long = 0

    // 是否发送dn指令
    var bDnEnable = true

    /**
     * 控制采集
     */
    var bDivCollection = true

    var writeThread: Future<*>? = null
    /**
     * Single thread, so queued scan tasks never overlap. scheduleScan cancels the previous future
     * before submitting a new one.
     */
    val executor = Executors.newSingleThreadExecutor()
    var scanFuture: Future<*>? = null

    /**
     * Marks the global read mode as serial port as soon as an instance exists.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.SERIALPORT
    }

    /**
     * Main-looper handler. 1002 and 1003 act as timeouts: they are posted with a delay before a
     * blocking socket read and removed right after it, so a read still running when the delay ends
     * has its socket closed.
     */
    val handler = Handler(Looper.getMainLooper()) { msg: Message ->
        when (msg.what) {
            // Delivers the idCardData that readCardNotify stored before sending 1001, then drops
            // the reference.
            1001 -> {
                notifyReadSuccess(idCardData)
                idCardData = null
            }

            // Timeout for the final card data reads in decodeFinal (3000 ms).
            1002 -> {
                LogUtils.i("readcard", "异常读卡关闭")
                SocketManager.SocketClose()
            }

            // Timeout for the reply to the dn command in sendDnCommand (2000 ms).
            1003 -> {
                SocketManager.SocketClose()
            }

            // Other card type: reports the uuid and cardType that scanCard set just before.
            1004 -> {
                cardListener?.onReadICCardSuccess(uuid, cardType)
            }

            // Status updates built by sendReadCardMsg, with the code and text carried in the
            // Bundle.
            1005 -> {
                val code = msg.data.getInt("code")
                val str = msg.data.getString("str")
                cardListener?.onReadCardState(code, str)
            }
        }
        // Returning false leaves the message unconsumed, so Handler.handleMessage still runs after
        // this callback.
        false
    }


    /**
     * Holds the decoded card between readCardNotify on the worker side and message 1001 on the
     * main thread.
     */
    var idCardData: IdCardData? = null

    /**
     * The server address is stored only when ip is non-empty and port is non-zero; otherwise the
     * saved address stays in use. Clearing the token makes ensureRegistered register again on the
     * first connection.
     */
    override fun readCardInitSerialPort(
        context: Context,
        appid: String,
        device: File,
        baudrate: Int,
        ip: String,
        port: Int,
        initListener: InitListener?
    ) {
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        Constant.SNH = appid
        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        SpManager.token = ""
        SpManager.appid = appid

        SerialPortManager.initSerialPort(context, device, baudrate, 0, initListener)
    }

    /**
     * Acts only while collection is stopped, so repeated starts are ignored. It clears
     * bDivCollection before calling serialPortOpenReadCard, which requires it to be false.
     */
    override fun readCardStart(context: Context, readCardListener: ReadCardListener) {
        if (!bDivCollection) {
            return
        }
        cardListener = readCardListener
        bDivCollection = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        serialPortOpenReadCard()
    }

    /**
     * Turns auto-scan off and drains pending serial data before restartScan, so the new scan
     * starts from a quiet port. If the port is not open, it only reports an error.
     */
    override fun serialPortOpenReadCard() {
        if (bDivCollection) {
            return
        }
        if (cardListener == null) {
            return
        }
        LogUtils.i("readcard", "开启读卡")

        if (Constant.OPEN_SERIALPORT) {
            SerialPortManager.writeMsg(LocalCmd.CMD_CloseAutoScan)
            SerialPortManager.readOtherMsg()
            sendReadCardMsg(StatusCode.READCARD_READING.code, "读卡开启中")
            restartScan()
        } else {
            sendReadCardMsg(StatusCode.SERIALPORT_DATA_ERROR.code, "串口异常")
        }
    }

    /**
     * Retries only the socket phase (bSocket = true), keeping the card data already scanned.
     * loopCount in runScanTask caps these retries.
     */
    override fun onSocketError(type: Int) {
        sendReadCardMsg(StatusCode.READCARD_READING.code, "socket异常,重试中")
        scheduleScan(true)
    }

    /**
     * Clearing bDecode makes runCmdSteps stop at its next check before the socket phase is
     * retried.
     */
    override fun onSocketWriteError() {
        bDecode = false
        if (writeThread != null && !writeThread!!.isDone) {
            writeThread!!.cancel(true)
        }
        sendReadCardMsg(StatusCode.READCARD_READING.code, "socket写入异常,重试中")
        scheduleScan(true)
    }

    /**
     * Only reports the error; no retry is scheduled here.
     */
    override fun onSocketReadError() {
        sendReadCardMsg(StatusCode.READCARD_READING.code, "socket读取异常")
    }

    /**
     * Decoding starts only after registration succeeds. On failure the socket is closed and no
     * retry or rescan is scheduled, so reading halts until it is started again.
     */
    override fun onSocketOK() {
        val result = ensureRegistered()
        if (result.first) {
            startDecode()
        } else {
            SocketManager.SocketClose()
            sendReadCardMsg(StatusCode.READCARD_FAILE.code, "读卡失败，" + result.second)
        }
    }

    /**
     * Safe to call from the worker thread because it only posts message 1005 to the main-looper
     * handler.
     */
    fun sendReadCardMsg(code: Int, string: String) {
        LogUtils.i("readcard", "------------状态信息：$string")
        val message = Message.obtain()
        message.what = 1005
        val bundle = Bundle()
        bundle.putInt("code", code)
        bundle.putString("str", string)
        message.data = bundle
        handler.sendMessage(message)
    }

    /**
     * Reports the port failure with the no-interface code, then stops collection.
     */
    override fun serialPortError() {
        sendReadCardMsg(
            StatusCode.READCARD_FAILE.code,
            "串口异常,读卡失败" + StatusCode.SERIALPORT_NOINTERFACE_CODE.code
        )
        readCardStop()
    }

    /**
     * Sets bDivCollection first, so restartScan returns at once and scanCard returns -2 for any
     * task still running. The scan future is cancelled with interruption.
     */
    override fun readCardStop() {
        LogUtils.i("readcard", "读卡关闭")
        bDivCollection = true
        SerialPortManager.writeMsg(LocalCmd.CMD_CloseAutoScan)
        if (scanFuture != null && !scanFuture!!.isDone) {
            scanFuture!!.cancel(true)
        }
        SocketManager.SocketClose()
        sendReadCardMsg(StatusCode.READCARD_READING.code, "读卡关闭成功")
    }

    /**
     * Clearing OPEN_SERIALPORT makes any later scheduleScan return before it submits to the
     * executor that is shut down here.
     */
    fun readCardDestory() {
        Constant.OPEN_SERIALPORT = false
        readCardStop()
        SerialPortManager.closeSerialPort()
        executor.shutdown()
    }

    /**
     * Starts a full card scan for a new card by resetting loopCount and the dn values. It does
     * nothing once collection has stopped.
     */
    fun restartScan() {
        LogUtils.i("readcard", "串口开启任务")
        try {
            if (bDivCollection) {
                return
            }
            loopCount = 0
            dnCode = ""
            dnCommand = ""
            scheduleScan(false)
        } catch (e: Exception) {
            LogUtils.e("readcard", "寻卡未知异常" + e.message)
            sendReadCardMsg(
                StatusCode.READCARD_FAILE.code,
                "未知异常" + StatusCode.UNKONW_ERROR.code
            )
            restartScan()
        }
    }

    /**
     * bSocket true skips the card scan and reopens only the socket with the uuid and dn values
     * already held. Closing the socket and cancelling the old future first leaves one attempt in
     * progress.
     */
    fun scheduleScan(bSocket: Boolean) {
        SocketManager.SocketClose()
        if (scanFuture != null && !scanFuture!!.isDone) {
            scanFuture!!.cancel(true)
        }
        if (!Constant.OPEN_SERIALPORT) {
            sendReadCardMsg(
                StatusCode.READCARD_FAILE.code,
                "串口异常，读卡失败" + StatusCode.SERIALPORT_NOINTERFACE_CODE.code
            )
            return
        }
        scanFuture = executor.submit { runScanTask(bSocket) }
    }

    /**
     * scanCard results: 0 means an ID card was found and the socket phase proceeds; -1 means
     * rescan; -2 means collection was stopped, so the task ends without rescheduling.
     */
    private fun runScanTask(bSocket: Boolean) {
        if (!bSocket) {
            SerialPortManager.readOtherMsg()
            val scanResult = scanCard()
            if (scanResult == -2) {
                return
            }
            if (scanResult == -1) {
                restartScan()
                return
            }
            LogUtils.i("readcard", "寻卡成功")
            startTime = System.currentTimeMillis()
            sendReadCardMsg(StatusCode.READCARD_START.code, "读卡中...")
        }
        // With loopCount at 4, this attempt fails the card and rescans instead of opening a fifth
        // socket.
        if (loopCount > 3) {
            LogUtils.e("readcard", "任务失败")
            sendReadCardMsg(
                StatusCode.READCARD_FAILE.code,
                "读卡失败" + StatusCode.SOCKET_SYS_CODE.code
            )
            restartScan()
            return
        }
        loopCount++
        LogUtils.e("readcard", "socket开启")
        // The outcome arrives through onSocketOK or onSocketError.
        SocketManager.SocketOpen(this)
    }

    /**
     * Gate for the step loop. decodeStage3 sets it true, and write errors and failed steps set it
     * false so runCmdSteps exits.
     */
    var bDecode = false

    /**
     * Counts empty serial reads and keeps its value across calls until a reply arrives. If a call
     * gives up at 6, the next call returns -1 after its first empty read.
     */
    var nReadCount = 0
    /**
     * Returns 0 for an ID card, -1 to rescan (including after an IC card is reported), and -2 when
     * collection stopped mid-scan. Any exception is reported as an unknown card and gives -1.
     */
    fun scanCard(): Int {
        try {
            SerialPortManager.writeMsg(LocalCmd.CMD_OpenAutoScan)
            LogUtils.i("readcard", "发送寻卡指令")
            var data = SerialPortManager.readMsg(60)
            // 如果串口返回信息则证明串口连接稳定 则把返回错误信息重置
            while (data == null) {
                // nReadCount 0 to 5 each allow one retry, so at most seven reads of up to 60 each
                // are made before giving up.
                if (nReadCount > 5) {
                    sendReadCardMsg(
                        StatusCode.READCARD_FAILE.code,
                        "串口异常，请检查设备" + StatusCode.SERIALPORT_NOINTERFACE_CODE.code
                    )
                    return -1
                }
                nReadCount++
                SerialPortManager.writeMsg(LocalCmd.CMD_OpenAutoScan)
                data = SerialPortManager.readMsg(60)
            }
            // 重置读取计数器
            if (nReadCount > 3) {
                sendReadCardMsg(StatusCode.READCARD_READING.code, "设备初始化完成")
            }
            nReadCount = 0
            // 返回结果与CMD_AutoScan_OK一致则寻卡成功,其他原因失败
            if (data[0] != LocalCmd.CMD_AutoScan_OK[0]) {
                return -1
            }
            if (data[1] != LocalCmd.CMD_AutoScan_OK[1]) {
                return -1
            }
            LogUtils.i("readcard", "寻卡中")
            val serialPortId = SerialPortManager.readFindCardMsg(60)
            if (serialPortId == null) {
                return -1
            }
            uuid = ""
            // 与CMD_AutoScan_ID_OK不一致则为其他类型卡
            if (serialPortId[1] != LocalCmd.CMD_AutoScan_ID_OK[1]) {
                if (bDivCollection) {
                    return -2
                }
                val id = CodeUtil.bytesToHexString(serialPortId)
                val len = id.subSequence(4, 6).toString()
                val nlen = CodeUtil.hexToDec(len)
                uuid = id.subSequence(6, nlen * 2 + 6).toString()
                cardType = StatusCode.CARD_IC.code
                sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                handler.sendEmptyMessage(1004)
                // Returns -1 so that scanning resumes for the next card after the IC card has been
                // reported.
                return -1
            }
            val cardid = CodeUtil.bytesToHexString(serialPortId)
            // uuid is hex chars 6 to 22, the eight bytes 3 to 10. When bytes 11 and 12 are 0x40
            // 0x40, bytes 14 to 45 become dnCode and dnCommand is built with step -1.
            uuid = cardid.substring(6, 22)
            if ("4040" == cardid.substring(22, 26)) {
                dnCode = cardid.substring(28, 92)
                val dnData = CodeUtil.hexStringToBytes(dnCode)
                dnCommand = ReadCardUtils.socketCmd(-1, dnData)!!
                LogUtils.i("readcard", "dnData$dnCode")
                LogUtils.i("readcard", "dnData$dnCommand")
            }
            return 0
        } catch (e: Exception) {
            sendReadCardMsg(
                StatusCode.READCARD_FAILE.code,
                "未识别卡类型，解码失败$e"
            )
            return -1
        }
    }

    /**
     * Registers only when no token is stored. The returned pair is success and a message, and the
     * message becomes the failure text in onSocketOK.
     */
    fun ensureRegistered(): Pair<Boolean, String?> {
        if (SpManager.token.isEmpty()) {
            SocketManager.SocketWriteMsg(SocketSendData.cmdRegist(SpManager.deviceId))
            return SocketManager.socketRegistReadMsg()
        }
        return Pair(true, "")
    }

    /**
     * Step 0: bytes 2 to 33 of the serial reply become dnCode, replacing any value from scanCard,
     * and the whole reply is wrapped as the socket dn command.
     */
    fun startDecode() {
        try {
            // 选择并发送解码指令
            val cmdSerialPortData = LocalCmd.CMD_USB_READ[0]
            val serialportdata = ReadCardUtils.localCmdSerialPort(0, 0, cmdSerialPortData)
            if (serialportdata == null) {
                sendReadCardMsg(
                    StatusCode.READCARD_READING.code,
                    "dn码失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                scheduleScan(true)
                return
            }
            val dnBytes = ByteArray(32)
            System.arraycopy(serialportdata, 2, dnBytes, 0, 32)
            dnCode = CodeUtil.bytesToHexString(dnBytes)
            dnCommand = ReadCardUtils.socketCmd(0, serialportdata)!!
            LogUtils.i("readcard", "-------------------------socketDnCmd$dnCommand")
            sendDnCommand()
        } catch (e: Exception) {
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器解码失败:1，重试中")
            scheduleScan(true)
            return
        }
    }

    /**
     * Returns without retrying when dnCommand is empty or bDnEnable is false. Reply handling: null
     * retries the socket, a cached idCard finishes the read, success goes to stage 2, and a
     * token-expired or busy message retries. Any other message fails the read without a retry.
     */
    fun sendDnCommand() {
        try {
            LogUtils.i("readcard", "当前解码进度===========================0===========================")
            if (TextUtils.isEmpty(dnCommand)) return
            if (bDnEnable) {
                LogUtils.i("readcard", "当前解码进度===========================1===========================")
                SocketManager.SocketWriteMsg(dnCommand)
                handler.sendEmptyMessageDelayed(1003, 2000)
                val data = SocketManager.socketReadDnMsg()
                handler.removeMessages(1003)
                if (data == null) {
                    LogUtils.i(
                        "readcard",
                        "---------------------------服务器  解码异常:1"
                    )
                    sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器解码异常，重试中")
                    scheduleScan(true)
                } else if (data.idCard != null) {
                    LogUtils.i("readcard", "缓存返回的信息")
                    readCardNotify(data.idCard)
                } else {
                    if (data.success) {
                        decodeStage2(data)
                    } else {
                        if (isTokenExpired(data.msg) || isBusy(data.msg)) {
                            scheduleScan(true)
                        } else {
                            SocketManager.SocketClose()
                            sendReadCardMsg(
                                StatusCode.READCARD_FAILE.code,
                                "读卡失败，" + data.msg
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e(
                "readcard",
                "---------------------------服务器解码异常:1"
            )
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            scheduleScan(true)
        }
    }

    /**
     * Stage 2 appends bytes 10 to 17 of the server reply to CMD_USB_READ[1]. If the reply data is
     * null, arraycopy throws and the catch retries the socket phase. The next reply is read with
     * the "BBB2" argument.
     */
    fun decodeStage2(data: RepSocketData?) {
        LogUtils.i(
            "readcard",
            "当前解码进度===========================2==========================="
        )
        try {
            // 选择并发送解码指令
            var cmdSerialPortData = LocalCmd.CMD_USB_READ[1]
            val socketRand = data?.data
            val rand = ByteArray(8)
            System.arraycopy(socketRand, 10, rand, 0, 8)
            cmdSerialPortData = cmdSerialPortData + rand
            val serialportdata = ReadCardUtils.localCmdSerialPort(0, 1, cmdSerialPortData)
            if (serialportdata == null) {
                sendReadCardMsg(
                    StatusCode.READCARD_READING.code,
                    "本地通信内部检查失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                scheduleScan(true)
                return
            }
            val socketDnCmd = ReadCardUtils.socketCmd(1, serialportdata)!!
            SocketManager.SocketWriteMsg(socketDnCmd)
            val data = SocketManager.socketReadMsg("BBB2")
            if (data == null) {
                sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器解码失败2，重试中")
                scheduleScan(true)
                return
            }
            if (!data.success) {
                // A token-expired or busy reply retries the socket phase; any other error closes
                // the socket and ends the attempt.
                if (isTokenExpired(data.msg) || isBusy(data.msg)) {
                    scheduleScan(true)
                } else {
                    SocketManager.SocketClose()
                    sendReadCardMsg(
                        StatusCode.READCARD_FAILE.code,
                        "读卡失败，" + data.msg
                    )
                }
                return
            }
            decodeStage3(data)
        } catch (e: Exception) {
            LogUtils.e(
                "readcard",
                "---------------------------服务器解码异常:2"
            )
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            scheduleScan(true)
        }
    }

    /**
     * Same pattern with the stage 2 reply feeding CMD_USB_READ[2]. Here the serial reply is only
     * checked for null and is not sent to the server before steps 3 to 6 begin.
     */
    fun decodeStage3(data: RepSocketData?) {
        LogUtils.i(
            "readcard",
            "当前解码进度===========================3==========================="
        )
        try {
            // 选择3号指令 发送3号数据
            var cmdSerialPortData = LocalCmd.CMD_USB_READ[2]
            val socketRand = data?.data
            val rand = ByteArray(8)
            System.arraycopy(socketRand, 10, rand, 0, 8)
            cmdSerialPortData = cmdSerialPortData + rand
            val serialportdata = ReadCardUtils.localCmdSerialPort(0, 2, cmdSerialPortData)
            if (serialportdata == null) {
                sendReadCardMsg(
                    StatusCode.READCARD_READING.code,
                    "本地通信外部检查失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                scheduleScan(true)
                return
            }
            bDecode = true
            runCmdSteps()
        } catch (e: Exception) {
            LogUtils.e(
                "readcard",
                "---------------------------服务器解码异常:3"
            )
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            scheduleScan(true)
        }
    }

    /**
     * For i from 3 to 6, sends CMD_USB_READ[i] to the serial port, stores the reply and hands it
     * to decodeCmdStep. From step 5 on, pending serial data is drained first. A null serial reply
     * triggers a full rescan, not a socket retry.
     */
    fun runCmdSteps() {
        // 循环解码步骤 3-6
        var i = 3
        while (i < 7) {
            // decodeCmdStep clears bDecode on failure, so the loop stops before the next serial
            // command.
            if (!bDecode) {
                return
            }
            if (i > 4) {
                SerialPortManager.readOtherMsg()
            }
            val cmdSerialPortData = LocalCmd.CMD_USB_READ[i]
            val serialportdata = ReadCardUtils.localCmdSerialPort(0, i, cmdSerialPortData)
            if (serialportdata == null) {
                sendReadCardMsg(
                    StatusCode.READCARD_FAILE.code,
                    "本地通信异常" + StatusCode.LOCAL_DATA_ERROR.code
                )
                restartScan()
                return
            }
            when (i) {
                3 -> {
                    cmdData3 = serialportdata
                    decodeCmdStep(3)
                }

                4 -> {
                    cmdData4 = serialportdata
                    decodeCmdStep(4)
                }

                5 -> {
                    cmdData5 = serialportdata
                    decodeCmdStep(5)
                }

                6 -> {
                    cmdData6 = serialportdata
                    decodeCmdStep(6)
                }
            }
            i++
        }
    }

    /**
     * Steps 3 to 5 send their serial reply to the server and wait for an acknowledgement, while
     * step 6 hands off to decodeFinal. The logged progress number is step + 1.
     */
    fun decodeCmdStep(step: Int) {
        // step: 3, 4, 5, 6
        val displayStep = step + 1
        LogUtils.i(
            "readcard",
            "当前解码进度===========================" + displayStep + "==========================="
        )
        try {
            if (!bDecode) return
            val cmdData = when (step) {
                3 -> cmdData3
                4 -> cmdData4
                5 -> cmdData5
                6 -> cmdData6
                else -> null
            }
            val isFinalStep = (step == 6)
            if (cmdData == null || cmdData.isEmpty()) {
                // 无数据时按解码异常处理
                throw NullPointerException()
            }
            if (isFinalStep) {
                decodeFinal()
                return
            }
            val socketDnCmd = ReadCardUtils.socketCmd(step, cmdData)!!
            SocketManager.SocketWriteMsg(socketDnCmd)
            val codeResult = SocketManager.socketReadCodeMsg()
            // A failed acknowledgement clears bDecode so runCmdSteps stops, then only the socket
            // phase is retried.
            if (!codeResult.first) {
                bDecode = false
                val errMsg: String = if (codeResult.second.isEmpty()) "解码异常，重试中" else codeResult.second
                sendReadCardMsg(StatusCode.READCARD_READING.code, errMsg)
                if (writeThread != null && !writeThread!!.isDone) {
                    writeThread!!.cancel(true)
                }
                scheduleScan(true)
            }
        } catch (e: Exception) {
            LogUtils.e(
                "readcard",
                "---------------------------服务器解码异常:$displayStep"
            )
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            bDecode = false
            if (writeThread != null && !writeThread!!.isDone) {
                writeThread!!.cancel(true)
            }
            scheduleScan(true)
        }
    }


    /**
     * A hex string starting with 21 '0' characters, which covers the first ten bytes and the high
     * half of the eleventh, is treated as having no fingerprint. It is sent as step 7 and the card
     * data is read directly. Otherwise step 6 is sent and its acknowledgement awaited first. Each
     * read is guarded by the 3000 ms 1002 timeout.
     */
    fun decodeFinal() {
        try {
            val data6 = CodeUtil.bytesToHexString(cmdData6)
            // 无指纹信息
            if (data6.startsWith("000000000000000000000")) {
                LogUtils.i("readcard", "无指纹信息 -- ")
                val socketDnCmd = ReadCardUtils.socketCmd(7, cmdData6!!)!!
                SocketManager.SocketLastWriteMsg(socketDnCmd)
                handler.sendEmptyMessageDelayed(1002, 3000)
                val cardData = SocketManager.socketReadLastMsg()
                handler.removeMessages(1002)
                readCardNotify(cardData)
            } else {
                val socketDnCmd = ReadCardUtils.socketCmd(6, cmdData6!!)!!
                SocketManager.SocketLastWriteMsg(socketDnCmd)
                handler.sendEmptyMessageDelayed(1002, 3000)

                val codeResult = SocketManager.socketReadCodeMsg()
                handler.removeMessages(1002)
                if (codeResult.first) {
                    handler.sendEmptyMessageDelayed(1002, 3000)
                    val cardData = SocketManager.socketReadLastMsg()
                    handler.removeMessages(1002)
                    readCardNotify(cardData)
                } else {
                    LogUtils.e(
                        "readcard",
                        "---------------------------服务器  解码异常:7 "
                    )
                    sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器解码异常，重试中")
                    scheduleScan(true)
                }
            }
        } catch (e: Exception) {
            LogUtils.e(
                "readcard",
                "---------------------------服务器解码异常: 7"
            )
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            // Removes a pending 1002 so that a timeout from the failed attempt cannot close the
            // socket of the retry.
            handler.removeMessages(1002)
            scheduleScan(true)
        }
    }

    /**
     * A null result retries the socket phase. Otherwise the step buffers are cleared and dn,
     * distime, uuid and the decoded bitmap are attached. The success status goes out before 1001,
     * and restartScan then resets the scan state and begins looking for the next card.
     */
    fun readCardNotify(cardData: IdCardData?) {
        val useTime = (System.currentTimeMillis() - startTime)
        if (cardData == null) {
            LogUtils.i("readcard",
                "---------------------------服务器解码异常:"
            )
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器解码异常,重试中")
            scheduleScan(true)
            return
        }
        cmdData3 = null
        cmdData4 = null
        cmdData5 = null
        cmdData6 = null
        this.idCardData = cardData
        this.idCardData?.dn = dnCode
        this.idCardData?.distime = useTime
        this.idCardData?.uuid = uuid
        val image = this.idCardData?.image
        if (image != null && image.isNotEmpty()) {
            this.idCardData?.bitmap = ImageUtil.getBitmap(image)
        } else {
            this.idCardData?.bitmap = null
        }
        sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, "解码完成")
        handler.sendEmptyMessage(1001)
        LogUtils.i("readcard", "解码完成：")
        restartScan()
    }

    /**
     * A null result is ignored, so the listener is called only with real card data.
     */
    fun notifyReadSuccess(data: IdCardData?) {
        if (data != null) {
            cardListener?.onReadIDCardSuccess(data)
        }
    }
}
