/*
 * Reads cards through a USB reader and decodes ID cards with a socket service, either in a loop or
 * once per start call. A start call clears the idle flag, and restartTask resets the per-card
 * state. startUsbTask then runs runUsbScan on a single worker thread to find a card and its uuid.
 * A card already decoded is reported again at once. Otherwise the socket callbacks drive a chain:
 * registration, readDnCode, sendSocketCmd, decodeStage2, decodeStage3, the block loop and
 * decodeLastBlock, ending in onCardDecoded. Any failure mid-chain calls startUsbTask(true), which
 * decodes the same uuid again without searching. Every listener callback goes through the
 * main-thread handler.
 */
package com.vallerex.local.usb

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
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
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Implements SocketDataListener because runUsbScan passes this object to SocketManager.SocketOpen.
 * The decode chain therefore continues from onSocketOK or stops in the socket error callbacks.
 */
class ReadCardUsb : INSdk, SocketDataListener {

    /**
     * Gets every status and result through the handler, so its methods run on the main looper. It
     * is set only by the two start methods. readCardStop and readCardDestory clear it.
     */
    private var listener: ReadCardListener? = null
    /**
     * Holds the last decoded card, written on the worker thread and read on the main thread when
     * MSG_NOTIFY_SUCCESS is handled. It also acts as a one-card cache: runUsbScan reports a card
     * whose uuid matches this without going to the server.
     */
    @Volatile
    private var cardData: IdCardData? = null
    /**
     * Counts socket opens for the current card; restartTask sets it to 0. runUsbScan checks it
     * before incrementing, so values 0 to 3 each open the socket. That gives four attempts, and
     * the fifth entry (value 4, which is > 3) reports failure.
     */
    private var socketRetries = 0
    /**
     * Hex of the 32 bytes taken from offset 2 of the step-0 local response; it is copied into the
     * decoded card's dn field.
     */
    private var dnCode = ""
    /**
     * Hex uuid of the card found by the last search. startUsbTask(true) keeps it, so retries
     * decode the same card, while restartTask empties it.
     */
    private var cardUuid = ""
    /**
     * Set only for cards that skip server decoding; it is delivered with the uuid through
     * MSG_IC_IDENTIFY.
     */
    private var cardType = 0

    /**
     * First-stage socket command built by readDnCode. sendSocketCmd does nothing when this is null
     * or empty, and restartTask clears it for each new card.
     */
    private var pendingSocketCmd: String? = ""
    /**
     * Set only when a card is freshly found, so time spent in resendLast retries is included in
     * the elapsed value stored in distime.
     */
    private var startTime = 0L
    /**
     * Counts consecutive failures to start auto scan or to get its first reply. Each failure
     * restarts the task, and from the fifth failure on (count > 3) the failure is also reported.
     * startRead and any first reply reset it.
     */
    private var findRetryCount = 0
    private var socketFuture: Future<*>? = null
    private val socketExecutor = Executors.newSingleThreadExecutor()
    /**
     * Has a single thread, so scans queue rather than overlap; startUsbTask also cancels the
     * previous one before submitting.
     */
    private val usbExecutor = Executors.newSingleThreadExecutor()
    /**
     * Handle to the latest runUsbScan job. startUsbTask, readCardStop and readCardDestory cancel
     * it with interruption so a blocked sleep or read can end early.
     */
    private var usbReadFuture: Future<*>? = null
    /**
     * True for readCardOnceStart. It selects the uid-command search path and makes each end point
     * set idle instead of calling restartTask.
     */
    private var onceMode = false

    /**
     * Gates the block loop: decodeStage3 sets it, while startUsbTask and a failed block clear it,
     * so readBlocks stops before its next block.
     */
    private var decodeActive = false
    /**
     * Raw local responses for blocks 3 to 6, filled by readBlocks and read by processBlock and
     * decodeLastBlock. onCardDecoded clears them after a decode.
     */
    private var block3Data: ByteArray? = null
    private var block4Data: ByteArray? = null
    private var block5Data: ByteArray? = null
    private var block6Data: ByteArray? = null
    /**
     * True while no session runs. The start methods proceed only from true, and the scan loop and
     * result paths check it so readCardStop can end a session from another thread.
     */
    @Volatile
    private var idle = true
    private var sendEnabled = true

    /**
     * All listener calls and socket timeouts pass through this main-looper handler. The close
     * messages are posted before a blocking socket read and removed after it. If the read has not
     * returned within the delay, the main thread closes the socket.
     */
    private val handler: Handler = Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            // Reads cardData when the message is handled, not when it was posted; if readCardStop
            // has already nulled it, notifyCardSuccess delivers nothing.
            MSG_NOTIFY_SUCCESS -> notifyCardSuccess(cardData)
            MSG_IC_IDENTIFY -> {
                LogUtils.i(TAG, "ic寻卡成功：$cardUuid")
                listener?.onReadICCardSuccess(cardUuid, cardType)
            }
            // Unpacks the code and text that sendReadCardMsg put in the bundle.
            MSG_READ_CARD_STATE -> {
                val code = msg.data.getInt("code")
                val str = msg.data.getString("str")
                listener?.onReadCardState(code, str)
            }
            MSG_SOCKET_CLOSE_DELAY -> SocketManager.SocketClose()
            MSG_SOCKET_CLOSE_LAST -> {
                LogUtils.i(TAG, "异常读卡关闭")
                SocketManager.SocketClose()
            }
        }
        true
    }

    init {
        // Marks the global read type as USB whenever an instance is created.
        Constant.READCARD_TYPE = ReadCardType.USB
    }

    override fun readCardInitNFCAndUSB(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener?
    ) {
        // The endpoint is replaced only when both values are usable; an empty ip or port 0 keeps
        // the previously configured server.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        // An empty token makes checkRegistered send a registration on the next socket session.
        SpManager.token = ""
        SpManager.appid = appid
        UsbHidDevice.getInstance().initDevice(context, appid, initListener)
    }

    /**
     * Synchronized with readCardOnceStart so two callers cannot both pass the idle check. A call
     * during an active session returns without replacing the listener.
     */
    @Synchronized
    override fun readCardStart(context: Context, readCardListener: ReadCardListener) {
        LogUtils.i(TAG, "开启读卡11")
        if (!idle) return
        idle = false
        onceMode = false
        this.listener = readCardListener
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        startRead()
    }

    @Synchronized
    override fun readCardOnceStart(context: Context, readCardListener: ReadCardListener) {
        LogUtils.i(TAG, "开启外部调用单次读卡")
        if (!idle) return
        idle = false
        onceMode = true
        this.listener = readCardListener
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        startRead()
    }

    /**
     * Restarts the search within an active session; when no session is running it only reports
     * failure.
     */
    override fun usbOpenReadCard() {
        if (idle) {
            sendReadCardMsg(StatusCode.READCARD_FAILE.code, "读卡未开启")
            return
        }
        startRead()
    }

    override fun onSocketError(type: Int) {
        sendReadCardMsg(
            StatusCode.READCARD_READING.code,
            "服务连接失败,重试中"
        )
        // Retries the same card, skipping the search; each retry costs one socketRetries step, so
        // repeated connection errors end in the count-based failure.
        startUsbTask(true)
    }

    override fun onSocketWriteError() {
        // socketFuture is cancelled only when present and unfinished, and with interruption.
        socketFuture?.let {
            if (!it.isDone) it.cancel(true)
        }
        sendReadCardMsg(
            StatusCode.READCARD_READING.code,
            "socket写入失败,重试中"
        )
        startUsbTask(true)
    }

    override fun onSocketReadError() {
        // Only reports the error; no retry starts from here.
        sendReadCardMsg(StatusCode.READCARD_READING.code, "socket读取失败")
    }

    override fun onSocketOK() {
        // Registration must succeed before the first decode stage. On failure the socket is closed
        // and the server's text is reported, without a retry.
        val pair = checkRegistered()
        if (pair.first) {
            readDnCode()
        } else {
            SocketManager.SocketClose()
            sendReadCardMsg(
                StatusCode.READCARD_FAILE.code,
                "读卡失败，" + pair.second
            )
        }
    }

    /**
     * Safe to call from any thread because it only posts to the main handler. States therefore
     * reach onReadCardState in the order they were sent.
     */
    fun sendReadCardMsg(code: Int, string: String) {
        LogUtils.i(TAG, "------------状态信息：$string")
        val mess = handler.obtainMessage()
        mess.what = MSG_READ_CARD_STATE
        val bundle = Bundle()
        bundle.putInt("code", code)
        bundle.putString("str", string)
        mess.data = bundle
        handler.sendMessage(mess)
    }

    override fun readCardStop() {
        LogUtils.i(TAG, "读卡关闭")
        // cardData is nulled first so a success message still queued delivers nothing, and idle is
        // set next so worker loops see the stop.
        cardData = null
        idle = true
        UsbHidDevice.getInstance().restartUsb()
        SocketManager.SocketClose()
        usbReadFuture?.let {
            if (!it.isDone) it.cancel(true)
        }
        // Posted before the runnable below, so the listener still receives this status. The idle
        // check leaves in place a listener set by a start call made in between.
        sendReadCardMsg(StatusCode.READCARD_READING.code, "读卡关闭成功")
        handler.post { if (idle) listener = null } // 关闭成功的状态送达后再清空监听
    }

    fun readCardDestory() {
        // Clearing OPEN_USB makes startUsbTask report a USB failure and ends the polling loop in
        // runUsbScan.
        cardData = null
        listener = null
        Constant.OPEN_USB = false
        usbReadFuture?.let {
            if (!it.isDone) it.cancel(true)
        }
        UsbHidDevice.getInstance().closeUsb()
        // After shutdown the executors reject new tasks, so this instance cannot run another scan.
        socketExecutor.shutdown()
        usbExecutor.shutdown()
    }

    private fun startRead() {
        LogUtils.i(TAG, "开启读卡")
        // In loop mode with USB open, a close-auto-scan command and a 64-byte read first stop any
        // auto scan still running.
        if (Constant.OPEN_USB && !onceMode) {
            UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
            UsbHidDevice.getInstance().usbReadMsg(64)
        }
        // Without a listener no status could be shown, so nothing starts.
        if (listener == null) return
        sendReadCardMsg(StatusCode.READCARD_READING.code, "开启读卡")
        findRetryCount = 0
        restartTask()
    }

    /**
     * Resets only per-card state; cardData and findRetryCount survive, so the cache check and
     * failure counting span cards.
     */
    private fun restartTask() {
        LogUtils.i(TAG, "开启任务")
        try {
            // Lets every path that loops back through here stop once readCardStop has set idle.
            if (idle) return
            pendingSocketCmd = ""
            socketRetries = 0
            dnCode = ""
            cardUuid = ""
            startUsbTask(false)
        } catch (e: Exception) {
            sendReadCardMsg(
                StatusCode.READCARD_FAILE.code,
                "未知异常" + StatusCode.UNKONW_ERROR.code
            )
            LogUtils.e(TAG, "寻卡未知异常" + e.message)
            restartTask()
        }
    }

    /**
     * Stops any earlier work before scheduling new work: it clears decodeActive so a block loop
     * quits, closes the socket and cancels the previous scan.
     */
    private fun startUsbTask(resendLast: Boolean) {
        decodeActive = false
        SocketManager.SocketClose()
        usbReadFuture?.let { if (!it.isDone) it.cancel(true) }
        // Without an open USB device it reports the failure and schedules nothing, which ends the
        // session's activity.
        if (!Constant.OPEN_USB) {
            sendReadCardMsg(
                StatusCode.READCARD_FAILE.code,
                "USB异常，请检查设备" + StatusCode.USB_NOINTERFACE_CODE.code
            )
            return
        }
        usbReadFuture = usbExecutor.submit {
            runUsbScan(resendLast)
        }
    }

    // resendLast skips the card search and decodes the card found before again
    private fun runUsbScan(resendLast: Boolean) {
        if (!resendLast) {
            UsbHidDevice.getInstance().usbReadOtherMsg()
            if (!onceMode) {
                sendReadCardMsg(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                // The open-auto-scan command is sent a second time only when the first write
                // returns null; both failing counts as one search failure.
                if (UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_OpenAutoScan) == null &&
                    UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_OpenAutoScan) == null
                ) {
                    // Early failures restart quietly; from the fifth consecutive failure each one
                    // is reported and followed by a 400 ms pause before restarting.
                    if (findRetryCount > 3) {
                        sendReadCardMsg(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                        sendReadCardMsg(
                            StatusCode.READCARD_FAILE.code,
                            "usb设备异常1,读卡失败" + StatusCode.USB_SYSYTEMREEOE_CODE.code
                        )
                        Thread.sleep(400)
                    }
                    findRetryCount++
                    restartTask()
                    return
                }
                LogUtils.i(TAG, "发送寻卡指令")
                var data = UsbHidDevice.getInstance().usbReadFirstMsg(64)
                if (data == null) {
                    if (findRetryCount > 3) {
                        sendReadCardMsg(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                        sendReadCardMsg(
                            StatusCode.READCARD_FAILE.code,
                            "usb设备异常2，读卡失败" + StatusCode.USB_SYSYTEMREEOE_CODE.code
                        )
                        Thread.sleep(400)
                    }
                    findRetryCount++
                    restartTask()
                    return
                }
                findRetryCount = 0
                // Only a reply whose first two bytes match CMD_AutoScan_OK starts polling; any
                // other reply goes to the restart at the end of this branch.
                if (data[0] == LocalCmd.CMD_AutoScan_OK[0] && data[1] == LocalCmd.CMD_AutoScan_OK[1]) {
                    LogUtils.i(TAG, "寻卡中")
                    // Polls every 50 ms until a reply arrives, the session stops or the USB device
                    // goes away.
                    while (true) {
                        data = UsbHidDevice.getInstance().usbReadFindCardMsg(64)
                        if (data != null) break
                        if (idle) return
                        if (!Constant.OPEN_USB) {
                            sendReadCardMsg(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                            sendReadCardMsg(
                                StatusCode.READCARD_FAILE.code,
                                "没有usb设备3，读卡失败" + StatusCode.USB_NODEVICE_CODE.code
                            )
                            return
                        }
                        SystemClock.sleep(50)
                    }
                    // Only byte 1 is compared here; a match means the uuid is the 8 bytes starting
                    // at offset 3 and the card goes on to socket decoding.
                    if (data[1] == LocalCmd.CMD_AutoScan_ID_OK[1]) {
                        val uuidBytes = ByteArray(8)
                        System.arraycopy(data, 3, uuidBytes, 0, 8)
                        cardUuid = CodeUtil.bytesToHexString(uuidBytes)
                        LogUtils.i(TAG, "寻卡成功")
                        sendReadCardMsg(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                        UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
                        UsbHidDevice.getInstance().usbReadMsg(64)
                    } else {
                        sendReadCardMsg(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                        if (idle) return
                        // Byte 1 equal to 1 selects CARD_SB, any other value CARD_IC.
                        cardType = if (data[1] == 1.toByte()) {
                            StatusCode.CARD_SB.code
                        } else {
                            StatusCode.CARD_IC.code
                        }
                        val hex = CodeUtil.bytesToHexString(data)
                        // Byte 2 gives the uuid length in bytes, and the uuid starts at byte 3.
                        // For example, byte 2 = 0x04 gives len 4 and substring(6, 14), which is
                        // bytes 3 to 6.
                        val len = CodeUtil.hexToDec(hex.subSequence(4, 6).toString())
                        cardUuid = hex.subSequence(6, len * 2 + 6).toString()
                        sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                        handler.sendEmptyMessage(MSG_IC_IDENTIFY)
                        // The voice command is written a second time only if the first write
                        // returns null.
                        if (Constant.OPEN_VOICE && UsbHidDevice.getInstance()
                                .usbWriteMsg(LocalCmd.cmd_voice) == null
                        ) {
                            UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.cmd_voice)
                        }
                        // These cards are finished locally: auto scan is closed and a new search
                        // starts without touching the socket.
                        UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
                        UsbHidDevice.getInstance().usbReadMsg(64)
                        Thread.sleep(50)
                        restartTask()
                        return
                    }
                } else {
                    restartTask()
                    return
                }
            } else {
                // Once mode uses no auto scan: the uid command is tried twice, then the cmd_ic
                // command as a last fallback.
                sendReadCardMsg(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.cmd_Uid)
                var data = UsbHidDevice.getInstance().usbReadUidMsg(64)
                if (data == null) {
                    UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.cmd_Uid)
                    data = UsbHidDevice.getInstance().usbReadUidMsg(64)
                    if (data == null) {
                        UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.cmd_ic)
                        data = UsbHidDevice.getInstance().usbReadMsg(64)
                        if (data == null) {
                            sendReadCardMsg(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                            sendReadCardMsg(StatusCode.READCARD_FAILE.code, "解码失败")
                            // Once mode ends here with idle set, without a restart.
                            idle = true
                            return
                        }
                        if (data[0] == LocalCmd.cmd_ic_OK[0] && data[1] == LocalCmd.cmd_ic_OK[1]) {
                            sendReadCardMsg(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                            val hex = CodeUtil.bytesToHexString(data)
                            // In this reply the length is byte 3 and the uuid starts at byte 4.
                            // For example, byte 3 = 0x04 gives substring(8, 16), which is bytes 4
                            // to 7.
                            val len = CodeUtil.hexToDec(hex.subSequence(6, 8).toString())
                            cardUuid = hex.subSequence(8, len * 2 + 8).toString()
                            cardType = StatusCode.CARD_IC.code
                            sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                            handler.sendEmptyMessage(MSG_IC_IDENTIFY)
                            idle = true
                            if (Constant.OPEN_VOICE && UsbHidDevice.getInstance()
                                    .usbWriteMsg(LocalCmd.cmd_voice) == null
                            ) {
                                UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.cmd_voice)
                            }
                        } else {
                            sendReadCardMsg(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                            sendReadCardMsg(StatusCode.READCARD_FAILE.code, "解码失败")
                            idle = true
                        }
                        return
                    }
                }
                sendReadCardMsg(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                val uuidBytes = ByteArray(8)
                // A uid reply carries the 8-byte uuid at offsets 2 to 9.
                System.arraycopy(data, 2, uuidBytes, 0, 8)
                cardUuid = CodeUtil.bytesToHexString(uuidBytes)
            }
            startTime = System.currentTimeMillis()
            sendReadCardMsg(StatusCode.READCARD_START.code, "读卡中...")
        }

        // The same card as the last decode is reported from cache, with no server round trip. When
        // cardData is null the uuids never match.
        if (cardData?.uuid == cardUuid) {
            if (Constant.OPEN_VOICE && UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.cmd_voice) == null) {
                UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.cmd_voice)
            }
            sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, "解码完成")
            handler.sendEmptyMessage(MSG_NOTIFY_SUCCESS)
            if (!onceMode) {
                restartTask()
            } else {
                idle = true
            }
            return
        }
        // A different card clears the cache so a failed decode cannot leave the previous card's
        // data to be reported.
        cardData = null
        if (socketRetries > 3) {
            LogUtils.i(TAG, "任务失败")
            sendReadCardMsg(
                StatusCode.READCARD_FAILE.code,
                "读卡失败" + StatusCode.SOCKET_SYS_CODE.code
            )
            if (!onceMode) {
                restartTask()
            } else {
                idle = true
            }
            return
        }
        socketRetries++
        LogUtils.i(TAG, "socket开启")
        // The chain continues only in onSocketOK or the socket error callbacks.
        SocketManager.SocketOpen(this)
    }

    /**
     * With no token it writes a registration and returns the pair read back; with a token it
     * returns true without socket traffic.
     */
    private fun checkRegistered(): Pair<Boolean, String> {
        return if (SpManager.token.isEmpty()) {
            SocketManager.SocketWriteMsg(SocketSendData.cmdRegist(SpManager.deviceId))
            SocketManager.socketRegistReadMsg()
        } else {
            Pair(true, "")
        }
    }

    private fun readDnCode() {
        try {
            val cmd = LocalCmd.CMD_USB_READ[0]
            // Runs local step 0; a null response is retried with the same card.
            val localCmd = ReadCardUtils.localCmdUsb(0, 0, cmd)
            if (localCmd == null) {
                sendReadCardMsg(
                    StatusCode.READCARD_READING.code,
                    "dn码失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                startUsbTask(true)
                return
            }
            val dnBytes = ByteArray(32)
            // Expects at least 34 bytes; a shorter response throws, and the catch below retries.
            System.arraycopy(localCmd, 2, dnBytes, 0, 32)
            dnCode = CodeUtil.bytesToHexString(dnBytes)
            pendingSocketCmd = ReadCardUtils.socketCmd(0, localCmd)
            LogUtils.e(TAG, "-------------------------socketDnCmd")
            sendSocketCmd()
        } catch (e: Exception) {
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器解码失败:1，重试中")
            startUsbTask(true)
        }
    }

    /**
     * Handles the first server reply. A null reply retries the same card. A reply with idCard is
     * already a full card and skips the later stages. A failure flagged as token expiry or busy
     * retries; any other failure closes the socket and ends the card. Success continues to
     * decodeStage2.
     */
    private fun sendSocketCmd() {
        try {
            LogUtils.i(TAG, "当前解码进度===========================0===========================")
            if (TextUtils.isEmpty(pendingSocketCmd)) return
            if (!sendEnabled) return
            LogUtils.i(TAG, "当前解码进度===========================1===========================")
            SocketManager.SocketWriteMsg(pendingSocketCmd!!)
            // The 2-second close timer bounds the blocking read and is removed as soon as the read
            // returns.
            handler.sendEmptyMessageDelayed(
                MSG_SOCKET_CLOSE_DELAY,
                2000L
            )
            val data = SocketManager.socketReadDnMsg()
            handler.removeMessages(MSG_SOCKET_CLOSE_DELAY)
            if (data == null) {
                LogUtils.i(TAG, "---------------------------服务器  解码异常:1")
                sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器解码异常，重试中")
                startUsbTask(true)
                return
            }
            if (data.idCard != null) {
                LogUtils.i(TAG, "缓存返回的信息")
                onCardDecoded(data.idCard)
                return
            }
            if (!data.success) {
                if (isTokenExpired(data.msg) || isBusy(data.msg)) {
                    startUsbTask(true)
                } else {
                    SocketManager.SocketClose()
                    sendReadCardMsg(
                        StatusCode.READCARD_FAILE.code,
                        "读卡失败，" + data.msg
                    )
                }
                return
            }
            decodeStage2(data)
        } catch (e: Exception) {
            LogUtils.e(TAG, "---------------------------服务器解码异常:1")
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            startUsbTask(true)
        }
    }

    /**
     * Copies 8 bytes from offset 10 of the server data, appends them to step 1's command and runs
     * it locally. It forwards the local response as socket command 1, then handles the reply with
     * the same retry-or-fail rules as sendSocketCmd.
     */
    private fun decodeStage2(data: RepSocketData?) {
        LogUtils.i(TAG, "当前解码进度===========================2===========================")
        try {
            val cmd = LocalCmd.CMD_USB_READ[1]
            val fp = ByteArray(8)
            System.arraycopy(data?.data, 10, fp, 0, 8)
            val body = cmd + fp
            val localCmd = ReadCardUtils.localCmdUsb(0, 1, body)
            if (localCmd == null) {
                sendReadCardMsg(StatusCode.READCARD_READING.code, "本地通信检查1失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                startUsbTask(true)
                return
            }
            val socketCmd = ReadCardUtils.socketCmd(1, localCmd)
            SocketManager.SocketWriteMsg(socketCmd!!)
            val secondData = SocketManager.socketReadMsg("BBB2")
            if (secondData == null) {
                sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器解码失败2，重试中")
                startUsbTask(true)
                return
            }
            if (!secondData.success) {
                if (isTokenExpired(secondData.msg) || isBusy(secondData.msg)) {
                    startUsbTask(true)
                } else {
                    SocketManager.SocketClose()
                    sendReadCardMsg(
                        StatusCode.READCARD_FAILE.code,
                        "读卡失败，" + secondData.msg
                    )
                }
                return
            }
            decodeStage3(secondData)
        } catch (e: Exception) {
            LogUtils.e(TAG, "---------------------------服务器解码异常:2")
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            startUsbTask(true)
        }
    }

    /**
     * Builds step 2 from 8 bytes at offset 10 of the stage-2 reply. Its local response is only
     * checked for null before decodeActive is set and block reading begins.
     */
    private fun decodeStage3(data: RepSocketData?) {
        LogUtils.i(TAG, "当前解码进度===========================3===========================")
        try {
            val cmd = LocalCmd.CMD_USB_READ[2]
            val fp = ByteArray(8)
            System.arraycopy(data?.data, 10, fp, 0, 8)
            val body = cmd + fp
            val localCmd = ReadCardUtils.localCmdUsb(0, 2, body)
            if (localCmd == null) {
                sendReadCardMsg(StatusCode.READCARD_READING.code, "本地通信检查2失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                startUsbTask(true)
                return
            }
            decodeActive = true
            readBlocks()
        } catch (e: Exception) {
            LogUtils.e(TAG, "---------------------------服务器解码异常:3")
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            startUsbTask(true)
        }
    }

    /**
     * Runs local steps 3 to 6 in order, storing each response before processBlock handles it. A
     * null local response ends this card with a restart or, in once mode, idle, rather than a
     * same-card retry.
     */
    private fun readBlocks() {
        var blockIndex = 3
        while (blockIndex < 7 && decodeActive) {
            val cmd = LocalCmd.CMD_USB_READ[blockIndex]
            val localCmd = ReadCardUtils.localCmdUsb(0, blockIndex, cmd)
            if (localCmd == null) {
                sendReadCardMsg(
                    StatusCode.READCARD_FAILE.code,
                    "本地通信异常，读卡结束" + StatusCode.LOCAL_DATA_ERROR.code
                )
                if (!onceMode) {
                    restartTask()
                } else {
                    idle = true
                }
                return
            }
            when (blockIndex) {
                3 -> block3Data = localCmd
                4 -> block4Data = localCmd
                5 -> block5Data = localCmd
                6 -> block6Data = localCmd
            }
            processBlock(blockIndex)
            blockIndex++
        }
    }

    /**
     * Blocks 3 to 5 are forwarded as socket commands with the same index and need a positive code
     * reply; a present block 6 goes to decodeLastBlock instead.
     */
    private fun processBlock(blockIndex: Int) {
        if (!decodeActive) return
        val stageNo = blockIndex + 1
        LogUtils.i(
            TAG,
            "当前解码进度===========================$stageNo==========================="
        )
        try {
            if (!decodeActive) return
            val localData = when (blockIndex) {
                3 -> block3Data
                4 -> block4Data
                5 -> block5Data
                6 -> block6Data
                else -> null
            }?.takeIf { it.isNotEmpty() }
            if (blockIndex == 6 && localData != null) {
                decodeLastBlock()
                return
            }
            // a missing or empty block ends up in the error path below
            val socketCmd = ReadCardUtils.socketCmd(blockIndex, localData!!)
            SocketManager.SocketWriteMsg(socketCmd!!)
            val result = SocketManager.socketReadCodeMsg()
            // A failed reply clears decodeActive so readBlocks stops, then retries the same card;
            // an empty server message falls back to a fixed text.
            if (!result.first) {
                decodeActive = false
                val msg = result.second
                val displayMsg = if (msg.isNotEmpty()) msg else "解码异常，重试中"
                sendReadCardMsg(StatusCode.READCARD_READING.code, displayMsg)
                if (socketFuture != null && !socketFuture!!.isDone) {
                    socketFuture!!.cancel(true)
                }
                startUsbTask(true)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "---------------------------服务器解码异常:$stageNo")
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            if (socketFuture != null && !socketFuture!!.isDone) {
                socketFuture!!.cancel(true)
            }
            startUsbTask(true)
        }
    }

    /**
     * Chooses one of two endings by whether block 6's hex starts with 21 zero digits. With the
     * prefix, socket command 7 is sent and the final reply is read directly. Without it, command 6
     * is sent, a code reply is awaited, and the final reply is read only if that succeeds. Each
     * blocking read has a 3-second close timer.
     */
    private fun decodeLastBlock() {
        try {
            val hex = CodeUtil.bytesToHexString(block6Data)
            if (hex.startsWith("000000000000000000000")) {
                LogUtils.i(TAG, "无指纹信息 -- ")
                val socketCmd = ReadCardUtils.socketCmd(7, block6Data!!)
                SocketManager.SocketLastWriteMsg(socketCmd!!)
                handler.sendEmptyMessageDelayed(
                    MSG_SOCKET_CLOSE_LAST,
                    3000L
                )
                val data = SocketManager.socketReadLastMsg()
                handler.removeMessages(MSG_SOCKET_CLOSE_LAST)
                onCardDecoded(data)
            } else {
                val socketCmd = ReadCardUtils.socketCmd(6, block6Data!!)
                SocketManager.SocketLastWriteMsg(socketCmd!!)
                handler.sendEmptyMessageDelayed(
                    MSG_SOCKET_CLOSE_LAST,
                    3000L
                )
                val result = SocketManager.socketReadCodeMsg()
                handler.removeMessages(MSG_SOCKET_CLOSE_LAST)
                if (result.first) {
                    handler.sendEmptyMessageDelayed(
                        MSG_SOCKET_CLOSE_LAST,
                        3000L
                    )
                    val data = SocketManager.socketReadLastMsg()
                    handler.removeMessages(MSG_SOCKET_CLOSE_LAST)
                    onCardDecoded(data)
                } else {
                    LogUtils.i(TAG, "---------------------------服务器  解码异常:7 ")
                    sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器解码异常，重试中")
                    startUsbTask(true)
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "---------------------------服务器解码异常: 7")
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            // Removes any pending close timer so it cannot close the socket opened by the retry.
            handler.removeMessages(MSG_SOCKET_CLOSE_LAST)
            startUsbTask(true)
        }
    }

    /**
     * Receives a card either from the first-stage reply or the final read. A null card retries the
     * same card. Otherwise it stamps the card, builds its bitmap, reports success and then loops
     * or goes idle.
     */
    private fun onCardDecoded(data: IdCardData?) {
        try {
            // Measured from startTime; for example, startTime 1000 and now 3500 give distime 2500
            // ms, retries included.
            val elapsed = System.currentTimeMillis() - startTime
            if (data == null) {
                LogUtils.i(TAG, "---------------------------服务器解码异常:")
                sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器解码异常,重试中")
                startUsbTask(true)
                return
            }
            block3Data = null
            block4Data = null
            block5Data = null
            block6Data = null
            cardData = data
            cardData?.let {
                it.dn = dnCode
                it.distime = elapsed
                it.uuid = cardUuid
            }
            if (cardData == null) {
                sendReadCardMsg(StatusCode.READCARD_FAILE.code, "读卡失败")
            } else {
                // A bitmap is built only from non-empty image bytes; a missing or empty image
                // leaves bitmap null.
                cardData?.image?.let { image ->
                    if (image.isNotEmpty()) {
                        cardData?.bitmap = ImageUtil.getBitmap(image)
                    } else {
                        cardData?.bitmap = null
                    }
                } ?: run {
                    cardData?.bitmap = null
                }
                sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                // Posted after the success status, so the listener sees the state before the card.
                handler.sendEmptyMessage(MSG_NOTIFY_SUCCESS)
                if (Constant.OPEN_VOICE && UsbHidDevice.getInstance()
                        .usbWriteMsg(LocalCmd.cmd_voice) == null
                ) {
                    UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.cmd_voice)
                }
                LogUtils.i(TAG, "解码完成：")
            }
            if (!onceMode) {
                restartTask()
            } else {
                idle = true
            }
        } catch (e: Exception) {
            sendReadCardMsg(StatusCode.READCARD_FAILE.code, "读卡失败" + StatusCode.SOCKET_SYS_CODE.code)
            if (!onceMode) {
                restartTask()
            } else {
                idle = true
            }
        }
    }

    /**
     * Runs on the main thread; a null card delivers nothing.
     */
    private fun notifyCardSuccess(idCardData: IdCardData?) {
        if (idCardData != null) {
            listener?.onReadIDCardSuccess(idCardData)
        }
    }

    /**
     * The message ids are distinct so the handler and removeMessages can tell the two close timers
     * from the other messages.
     */
    companion object {
        private const val TAG = "readcard"
        private const val MSG_NOTIFY_SUCCESS = 1001
        private const val MSG_IC_IDENTIFY = 1004
        private const val MSG_READ_CARD_STATE = 1005
        private const val MSG_SOCKET_CLOSE_DELAY = 1003
        private const val MSG_SOCKET_CLOSE_LAST = 1002
    }
}
