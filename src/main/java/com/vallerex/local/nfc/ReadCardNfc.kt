/*
 * Reads an ID card over NFC by relaying card commands through a socket server, and handles IsoDep
 * and other non-NfcB tags locally without the server. readCardStart routes the tag by its tech
 * list. For the relayed path, a task on a single-thread executor initialises the card, reads uuid
 * and opens the socket; the onSocketOK callback then drives a fixed chain of registration, dn
 * read, two authentication round trips, sectors 3 to 6 sent one at a time, and a final reply that
 * becomes the IdCardData. Failures reported as retrying resubmit the task in reconnect mode, which
 * reopens the socket and resumes from onSocketOK, capped by retryCount. Status and the final
 * result reach the listener through a main-looper Handler, and dn, uuid, startTime and the sector
 * arrays are state shared across the steps of one read.
 */
package com.vallerex.local.nfc

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcB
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
import com.vallerex.constants.NFcCmd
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
import com.vallerex.utils.IcCardUtils
import com.vallerex.utils.ImageUtil
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Acts as its own socket listener: SocketManager.SocketOpen receives this instance, so the
 * onSocket overrides below are where each connection attempt continues or fails.
 */
class ReadCardNfc : SocketDataListener, INSdk {


    /**
     * Set only by the IC-card and relayed branches of readCardStart; the IsoDep branch hands its
     * listener to NfcManager instead. The handler uses a null-safe call, so status messages sent
     * before assignment are dropped.
     */
    private var readCardListener: ReadCardListener? = null
    /**
     * Written by finishReadCard on the worker side and held until the main handler delivers it
     * under MSG_READ_OK and clears it.
     */
    private var idCardData: IdCardData? = null
    /**
     * startReadCard resets this to 0 and readCardTask increments it before each SocketOpen,
     * failing once it exceeds 3. Attempts therefore run at counts 0, 1, 2 and 3 (four socket
     * opens), and a fifth task reports SOCKET_SYS_CODE.
     */
    private var retryCount = 0                 // 当前重试次数
    /**
     * Hex of the CMD_READ_DN reply, copied into the result by finishReadCard; reset to empty at
     * each startReadCard.
     */
    private var dn: String = ""
    /**
     * Hex of the CMD_READ_UUID reply, read only by the non-reconnect task, so the value survives
     * later reconnects within the same read.
     */
    private var uuid: String = ""

    /**
     * Socket command built from the dn reply; sendDnCommand does nothing when it is null or empty.
     */
    private var pendingCmd: String? = ""

    /**
     * Runs on the main looper, so listener callbacks and the timeout alarms execute there while
     * the card and socket work runs on the executor thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            MSG_READ_OK -> {
                notifyIdCardSuccess(idCardData)
                idCardData = null
            }
            // Both messages are posted with a SOCKET_TIMEOUT_MS delay before a blocking socket
            // read and removed right after it; if the read outlasts the delay, this closes the
            // socket from the main thread.
            MSG_READ_LAST_ERR, MSG_RECONNECT_ALARM -> {
                LogUtils.i("readcard", "读卡关闭")
                SocketManager.SocketClose()
            }
            MSG_STATUS_INFO -> {
                val code = msg.data.getInt("code")
                val str = msg.data.getString("str")
                readCardListener?.onReadCardState(code, str)
            }
        }
        // Returning false lets the Handler's own handleMessage run after this callback, per the
        // Android Handler.Callback contract.
        false
    }

    /**
     * Set once per readCardStart; finishReadCard stores the elapsed milliseconds as distime, so
     * time spent on every retry is included.
     */
    private var startTime: Long = 0L
    private var writeFuture: Future<*>? = null

    /**
     * With one thread only one readCardTask executes at a time; submitReadTask cancels the
     * previous future before queueing the next.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var taskFuture: Future<*>? = null


    /**
     * Concatenated card replies for sectors 3 to 6, excluding each sector's first command reply;
     * finishReadCard clears all four on success.
     */
    private var sector3Data: ByteArray? = null
    private var sector4Data: ByteArray? = null
    private var sector5Data: ByteArray? = null
    private var sector6Data: ByteArray? = null

    /**
     * Becomes true once the card accepts the second server APDU; readSectors and processSectorStep
     * stop when it is false, which sector failures and onSocketWriteError set.
     */
    @Volatile
    private var running = false
    @Volatile
    private var paused = true  // 初始为暂停状态
    /**
     * The NFC intent of the relayed read; readCardTask passes it to writeFirstMsg for the first
     * init and uuid commands.
     */
    var intent: Intent? = null

    // ------------------------------------------------------------------ 初始化
    init {
        // Each construction sets the shared Constant.READCARD_TYPE to NFC.
        Constant.READCARD_TYPE = ReadCardType.NFC
    }

    /**
     * When false, sendDnCommand returns before writing anything to the socket.
     */
    private var active: Boolean = true

    // ================================================================== INSdk 接口实现
    override fun readCardInitNFCAndUSB(
        context: Context, appid: String, ip: String, port: Int, initListener: InitListener?
    ) {
        val deviceId = DevicesUtils.getDeviceId(context)
        // A device id is required; an empty one reports ININ_FAILE and nothing is stored.
        if (TextUtils.isEmpty(deviceId)) {
            initListener?.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        // The server address is replaced only when ip is non-empty and port is non-zero; otherwise
        // the earlier Constant and SpManager values stay in force.
        if (!ip.isNullOrEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        // 初始化时清空token
        SpManager.token = ""
        // The token was cleared just above, so the first onSocketOK after init sends cmdRegist.
        // SNH joins appid, "nfc" and the device id with '&', e.g. appid "a1" and device "d9" give
        // "a1&nfc&d9".
        Constant.SNH = "$appid&nfc&$deviceId"
        SpManager.SNH = Constant.SNH
        SpManager.appid = appid
        SpManager.deviceId = deviceId
        initListener?.onResponse(StatusCode.ININ_OK.code)
    }

    override fun readCardStart(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        startTime = System.currentTimeMillis()

        // A missing tag gives a null techList, which falls through to the relayed branch.
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
        val techList = tag?.techList
        when {
            // IsoDep tags are read locally with a read-binary command built from 5; NfcManager
            // gets the listener, and only a null reply is reported here as failure.
            techList?.contains(IsoDep::class.java.name) == true -> {
                val lcTCmd = IcCardUtils.readBinary(5)
                val lctData = NfcManager.writeLcTMsg(intent, lcTCmd, readCardListener)
                if (null == lctData) {
                    readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                }
            }

            // Tags whose tech list lacks NfcB (IsoDep was caught above) are treated as IC cards:
            // the tag id in hex is reported with CARD_IC and no socket is used.
            techList != null && !techList.contains(NfcB::class.java.name) -> {
                val hexString = CodeUtil.bytesToHexString(tag.id)
                this@ReadCardNfc.readCardListener = readCardListener
                // This status is posted through the handler, while onReadICCardSuccess is called
                // directly, so on the main thread the success callback arrives first.
                sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                readCardListener.onReadICCardSuccess(hexString, StatusCode.CARD_IC.code)
            }

            else -> {
                this@ReadCardNfc.readCardListener = readCardListener
                this@ReadCardNfc.intent = intent
                LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
                startReadCard()
            }
        }
    }

    /**
     * Reports retrying and resubmits in reconnect mode, which counts against retryCount.
     */
    override fun onSocketError(type: Int) {
        sendReadCardMsg(StatusCode.READCARD_READING.code, "socket异常,重试中")
        submitReadTask(true)  // true-重连
    }

    override fun onSocketWriteError() {
        // Clearing running stops the sector loop from sending further commands before the
        // reconnect.
        running = false
        writeFuture?.let { if (!it.isDone) it.cancel(true) }
        sendReadCardMsg(StatusCode.READCARD_READING.code, "socket写入异常,重试中")
        submitReadTask(true)
    }

    /**
     * Only reports status; this callback neither closes the socket nor resubmits a task.
     */
    override fun onSocketReadError() {
        sendReadCardMsg(StatusCode.READCARD_READING.code, "socket读取异常")
    }


    /**
     * Registers if needed and then starts the dn step; a registration failure closes the socket
     * and ends the read with the server's message, without retrying.
     */
    override fun onSocketOK() {
        val regResult = ensureRegistered()
        if (regResult.first) {
            readDnData()
        } else {
            SocketManager.SocketClose()
            sendReadCardMsg(StatusCode.READCARD_FAILE.code, "读卡失败，" + regResult.second)
        }
    }

    /**
     * Callable from the executor thread; the Message hop makes onReadCardState run on the main
     * looper, in the order messages are sent.
     */
    fun sendReadCardMsg(code: Int, string: String) {
        LogUtils.i("readcard", "------------状态信息：$string")
        val obtain = Message.obtain()
        obtain.what = MSG_STATUS_INFO
        val data = Bundle()
        data.putInt("code", code)
        data.putString("str", string)
        obtain.data = data
        handler.sendMessage(obtain)
    }


    override fun readCardStop() {
    }

    /**
     * Resets per-read state and queues the first task in non-reconnect mode, which performs card
     * init and the uuid read. Any exception here closes the socket and reports UNKONW_ERROR.
     */
    private fun startReadCard() {
        try {
            paused = false
            LogUtils.i("readcard", "开启任务")
            if (paused) return   // 读卡已停止，不再开启任务
            pendingCmd = ""
            retryCount = 0
            dn = ""
            uuid = ""
            submitReadTask(false)
        } catch (e: Exception) {
            SocketManager.SocketClose()
            sendReadCardMsg(StatusCode.READCARD_FAILE.code, StatusCode.UNKONW_ERROR.msg + StatusCode.UNKONW_ERROR.code)
        }
    }

    private fun submitReadTask(reconnect: Boolean) {
        // Any unfinished earlier task is cancelled with interruption; because the executor has one
        // thread, the new task starts only after the current one returns.
        taskFuture?.let { if (!it.isDone) it.cancel(true) }
        taskFuture = executor.submit { readCardTask(reconnect, this) }
    }

    /**
     * Returns (true, "") when a token is stored; otherwise sends cmdRegist with the device id and
     * returns whatever socketRegistReadMsg yields.
     */
    private fun ensureRegistered(): Pair<Boolean, String> {
        if (SpManager.token.isEmpty()) {
            SocketManager.SocketWriteMsg(SocketSendData.cmdRegist(SpManager.deviceId))
            return SocketManager.socketRegistReadMsg()
        }
        return Pair(true, "")
    }

    private fun readDnData() {
        try {
            // CMD_SectorDN and CMD_READ_DN are each tried twice. A second SectorDN failure
            // reconnects silently, while a second READ_DN failure posts a retrying status first.
            if (NfcManager.writeMsg(NFcCmd.CMD_SectorDN) == null) {
                if (NfcManager.writeMsg(NFcCmd.CMD_SectorDN) == null) {
                    submitReadTask(true)
                    return
                }
            }
            var dnData = NfcManager.writeMsg(NFcCmd.CMD_READ_DN)
            if (dnData == null) {
                dnData = NfcManager.writeMsg(NFcCmd.CMD_READ_DN)
                if (dnData == null) {
                    sendReadCardMsg(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                    submitReadTask(true)
                    return
                }
            }
            dn = CodeUtil.bytesToHexString(dnData)
            // 赋值成员变量，供 sendDnCommand 使用
            pendingCmd = ReadCardUtils.socketCmd(-1, dnData)

            sendDnCommand()
        } catch (e: Exception) {
            LogUtils.e("readcard", "服务器解码异常:1 ---> ${e.message}")
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            submitReadTask(true)
        }
    }

    private fun sendDnCommand() {
        try {
            LogUtils.i("readcard", "当前解码进度===========================1===========================")

            // Outcomes: null reply reconnects; a returned idCard finishes at once; token-expired
            // or busy reconnects; other failures end the read; success moves on to authentication.
            val cmd = pendingCmd ?: return
            if (cmd.isEmpty()) return

            if (!active) return

            SocketManager.SocketWriteMsg(cmd)
            // The alarm closes the socket if socketReadDnMsg blocks past SOCKET_TIMEOUT_MS; it is
            // removed as soon as the read returns.
            handler.sendEmptyMessageDelayed(MSG_RECONNECT_ALARM, SOCKET_TIMEOUT_MS)
            val result = SocketManager.socketReadDnMsg()
            handler.removeMessages(MSG_RECONNECT_ALARM)
            if (result == null) {
                LogUtils.i("readcard", "---------------------------服务器  解码异常:1")
                sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器解码异常，重试中")
                submitReadTask(true)  // true-重连
                return
            }
            // A server reply that already carries the card data finishes the read here, skipping
            // authentication and all sector reads.
            result.idCard?.let {
                LogUtils.i("readcard", "缓存返回的信息")
                finishReadCard(it);
                return
            }
            if (!result.success) {
                // Only token-expired and busy replies are retried; any other failure is final,
                // closing the socket and reporting READCARD_FAILE.
                if (isTokenExpired(result.msg) || isBusy(result.msg)) {
                    submitReadTask(true)
                    return
                }
                SocketManager.SocketClose()
                sendReadCardMsg(StatusCode.READCARD_FAILE.code, "读卡失败，" + result.msg)
                return
            }
            handleAuthData(result)
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:1 ，" + e.message)
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            submitReadTask(true)
        }
    }

    /**
     * Forwards the server's APDU to the card, asks the card for CMD_InternalAuthentic, and returns
     * both card replies to the server under tag "BBB2".
     */
    private fun handleAuthData(result:RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================2===========================")

        try {
            val cmdData = result?.data!!
            // Drops the first 3 bytes and the last byte of the server data: a 10-byte payload
            // yields a 6-byte APDU taken from indices 3 to 8. A payload shorter than 4 bytes
            // throws and takes the catch path.
            val apduData = ByteArray(cmdData.size - 4)
            System.arraycopy(cmdData, 3, apduData, 0, apduData.size)
            val apduReply = NfcManager.writeMsg(apduData)
            if (apduReply == null) {
                sendReadCardMsg(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                submitReadTask(true)
                return
            }
            val readBinData = NfcManager.writeMsg(NFcCmd.CMD_InternalAuthentic)
            if (null == readBinData) {
                sendReadCardMsg(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                submitReadTask(true)
                return
            }

            // Frame layout is header, APDU reply, CMD_Footer2, internal-authenticate reply,
            // CMD_Footer; cmdData wraps it with "BBB2", and the reply is read back under the same
            // tag.
            val authData=NFcCmd.CMD_InternalAuthenticNetHeader+
            apduReply+NFcCmd.CMD_Footer2+readBinData+NFcCmd.CMD_Footer
            val authCmd = SocketSendData.cmdData(authData, "BBB2")
            SocketManager.SocketWriteMsg(authCmd!!)
            // This local result shadows the parameter; from here on only the BBB2 reply is used.
            val result = SocketManager.socketReadMsg("BBB2")
            if (result==null){
                sendReadCardMsg(
                    StatusCode.READCARD_READING.code,
                    "服务器解码失败2，重试中"
                )
                submitReadTask(true)
                return
            }
            if (result.success) {
                handleAuthResult(result);
            } else {
                if (isTokenExpired(result.msg) || isBusy(result.msg)) {
                    submitReadTask(true)
                    return
                }
                SocketManager.SocketClose()
                sendReadCardMsg(StatusCode.READCARD_FAILE.code, "读卡失败，" + result.msg)
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:2" + e.message)
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            submitReadTask(true)
        }
    }

    /**
     * Applies the same 3-byte head and 1-byte tail slicing to the second server APDU and checks
     * only that the card answers; the card's reply is not sent to the server before the sector
     * reads start.
     */
    private fun handleAuthResult(result:RepSocketData?){

        LogUtils.i("readcard", "当前解码进度===========================3===========================")

        try {
            val cmdData = result?.data!!
            val apduData = ByteArray(cmdData.size - 4)
            System.arraycopy(cmdData, 3, apduData, 0, apduData.size)
            val apduReply = NfcManager.writeMsg(apduData)
            if (apduReply == null) {
                sendReadCardMsg(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败3,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                submitReadTask(true)
                return
            }
            running = true

            // 开始读扇区
            readSectors()
        }catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:3" + e.message)
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            submitReadTask(true)
        }
    }


    // 当前扇区 3→6
    private fun readSectors() {
        LogUtils.i("readcard", "nfcReadMsg")
        // CMD_READ_DATA is indexed 0 to 3 for sectors 3 to 6, and each sector's server exchange
        // finishes before the next sector is read from the card.
        for (sector in 3..6) {
            if (!running) break
            var sectorData: ByteArray? = null
            val cmds = NFcCmd.CMD_READ_DATA[sector - 3]
            for (j in cmds.indices) {
                var tmp: ByteArray? = NfcManager.writeMsg(cmds[j])
                // Each command gets one retry; a second null abandons the remaining sectors and
                // reconnects.
                if (tmp == null) {
                    // 失败重试一次
                    tmp = NfcManager.writeMsg(cmds[j])
                }
                if (tmp == null) {
                    sendReadCardMsg(StatusCode.READCARD_READING.code, "本地通讯失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                    submitReadTask(true)
                    return
                }
                // The first command's reply is discarded, the second starts the buffer and later
                // replies are appended: replies A, B, C, D give B+C+D. A list with only one
                // command leaves the buffer null, which processSectorStep treats as a decode
                // failure.
                if (j == 0) continue
                sectorData = if (j == 1) tmp else sectorData?.plus(tmp)
            }
            when (sector) {
                3 -> {
                    sector3Data = sectorData
                    processSectorStep(3)
                }
                4 -> {
                    sector4Data = sectorData
                    processSectorStep(4)
                }
                5 -> {
                    sector5Data = sectorData
                    processSectorStep(5)
                }
                6 -> {
                    sector6Data = sectorData
                    processSectorStep(6)
                }
            }
        }
    }

    /**
     * Steps 3 to 5 send the sector and require a positive code reply; step 6 hands off to
     * processLastSector.
     */
    private fun processSectorStep(step: Int) {
        if (!running) return
        LogUtils.i("readcard", "当前解码进度===========================${step + 1}===========================")


        try {
            if (!running) return
            val sectorData = when (step) {
                3 -> sector3Data
                4 -> sector4Data
                5 -> sector5Data
                6 -> sector6Data
                else -> null
            }
            // Empty data is raised as an exception so the catch block's reconnect path handles it.
            if (sectorData == null || sectorData.isEmpty()) {
                // 扇区数据为空，按解码异常处理
                throw NullPointerException()
            }
            if (step == 6) {
                processLastSector()
                return
            }
            // 中间步骤 3→5
            val socketCmd = ReadCardUtils.socketCmd(step, sectorData)
            SocketManager.SocketWriteMsg(socketCmd!!)

            // A failed code reply clears running, so readSectors breaks out before reading the
            // next sector.
            val codeResult = SocketManager.socketReadCodeMsg()
            if (!codeResult.first) {
                running = false
                val msg = if (codeResult.second.isEmpty()) "解码异常，重试中" else codeResult.second
                sendReadCardMsg(StatusCode.READCARD_READING.code, msg)
                writeFuture?.let { if (!it.isDone) it.cancel(true) }
                submitReadTask(true)  // true-重连
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:${step + 1}")
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            running = false
            // Clears running as well, so readSectors stops after this step returns.
            writeFuture?.let { if (!it.isDone) it.cancel(true) }
            submitReadTask(true)  // true-重连
        }
    }

    /**
     * Sends sector 6 and reads the final message that becomes the card data, guarding each
     * blocking read with the MSG_READ_LAST_ERR alarm.
     */
    private fun processLastSector() {
        try {
            val sectorData = CodeUtil.bytesToHexString(sector6Data)
            // A prefix of 21 hex zeros means the first 10 bytes and the high nibble of byte 11 are
            // zero; this branch, logged as having no fingerprint data, sends step 7 and reads the
            // final message with no code check.
            if (sectorData.startsWith("000000000000000000000")) {
                LogUtils.i("readcard", "无指纹信息 -- ")
                val socketCmd = ReadCardUtils.socketCmd(7, sector6Data!!)
                SocketManager.SocketLastWriteMsg(socketCmd!!)
                // 3秒超时后关闭socket
                handler.sendEmptyMessageDelayed(MSG_READ_LAST_ERR, SOCKET_TIMEOUT_MS)
                val result = SocketManager.socketReadLastMsg()
                handler.removeMessages(MSG_READ_LAST_ERR)
                finishReadCard(result)
                return
            }
            // Otherwise step 6 is sent and a positive code reply must come first; the final
            // message is then read under a fresh alarm.
            val socketCmd = ReadCardUtils.socketCmd(6, sector6Data!!)
            SocketManager.SocketLastWriteMsg(socketCmd!!)
            handler.sendEmptyMessageDelayed(MSG_READ_LAST_ERR, SOCKET_TIMEOUT_MS)
            val codeResult = SocketManager.socketReadCodeMsg()
            handler.removeMessages(MSG_READ_LAST_ERR)
            if (codeResult.first) {
                // 成功，有指纹，读第8条
                handler.sendEmptyMessageDelayed(MSG_READ_LAST_ERR, SOCKET_TIMEOUT_MS)
                val result = SocketManager.socketReadLastMsg()
                handler.removeMessages(MSG_READ_LAST_ERR)
                finishReadCard(result)
            } else {
                LogUtils.i("readcard", "---------------------------服务器  解码异常:7 ")

                val msg = if (codeResult.second.isEmpty()) "解码异常，重试中" else codeResult.second
                sendReadCardMsg(StatusCode.READCARD_READING.code, msg)
                submitReadTask(true)  // true-重连
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常: 7")
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            // Removing the alarm keeps a pending close from hitting the socket of the retry.
            handler.removeMessages(MSG_READ_LAST_ERR)
            submitReadTask(true)  // true-重连
        }
    }


    /**
     * A null result reconnects; otherwise dn, elapsed time and uuid are added, the image is
     * decoded, the socket is closed and success is posted.
     */
    private fun finishReadCard(cardData: IdCardData?) {
        val usedTime = System.currentTimeMillis() - startTime
        if (cardData == null) {
            LogUtils.i("readcard", "---------------------------服务器解码异常:")
            sendReadCardMsg(StatusCode.READCARD_READING.code, "服务器解码异常,重试中")
            submitReadTask(true)
            return
        }
        // 清理大数据
        sector3Data = null; sector4Data = null; sector5Data = null; sector6Data = null

        // 补充设备信息
        cardData.dn = dn
        cardData.distime = usedTime
        cardData.uuid = uuid

        idCardData = cardData
        // A bitmap is decoded only when the image is non-empty; otherwise bitmap is cleared.
        if (cardData.image.isNotEmpty()) {
            cardData.bitmap = ImageUtil.getBitmap(cardData.image)
        } else cardData.bitmap = null
        SocketManager.SocketClose()
        // The status message is queued before MSG_READ_OK on the same handler, so the listener
        // sees READCARD_SUCCESS before onReadIDCardSuccess.
        sendReadCardMsg(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
        handler.sendEmptyMessage(MSG_READ_OK)
    }

    /**
     * Runs on the main looper; if either the data or the listener is null the result is dropped
     * without a callback.
     */
    private fun notifyIdCardSuccess(idCardData: IdCardData?) {
        val listener = readCardListener
        if (idCardData != null && listener != null) {
            listener.onReadIDCardSuccess(idCardData)
        }
    }

    companion object {
        private const val MSG_READ_OK = 1001
        private const val MSG_READ_LAST_ERR = 1002
        private const val MSG_RECONNECT_ALARM = 1003
        private const val MSG_STATUS_INFO = 1005
        /**
         * Delay for the close alarms posted around blocking socket reads.
         */
        private const val SOCKET_TIMEOUT_MS = 3000L

        // 首次执行时初始化卡片并读取UUID，之后打开socket
        private fun readCardTask(reconnect: Boolean, nfc: ReadCardNfc) {
            // Every attempt first closes the socket so it opens a fresh one. Only the
            // non-reconnect run initialises the card and reads uuid; the retry cap is checked
            // after that.
            LogUtils.e("readcard", "释放模块")
            SocketManager.SocketClose()
            if (!reconnect) {
                // INIT1 is tried through writeFirstMsg with the stored intent, then through
                // writeInitMsg; it fails only if both return null.
                if (NfcManager.writeFirstMsg(nfc.intent, NFcCmd.Cmd_INIT1) == null
                    && NfcManager.writeInitMsg(NFcCmd.Cmd_INIT1) == null
                ) {
                    SocketManager.SocketClose()
                    nfc.sendReadCardMsg(
                        StatusCode.READCARD_FAILE.code,
                        StatusCode.READ_UID_FAILE.msg + StatusCode.READ_UID_FAILE.code
                    )
                    return
                }
                // INIT2 is tried twice with writeInitMsg; a second null ends the read as
                // READ_UID_FAILE.
                if (NfcManager.writeInitMsg(NFcCmd.CMD_INIT2) == null
                    && NfcManager.writeInitMsg(NFcCmd.CMD_INIT2) == null
                ) {
                    SocketManager.SocketClose()
                    nfc.sendReadCardMsg(
                        StatusCode.READCARD_FAILE.code,
                        StatusCode.READ_UID_FAILE.msg + StatusCode.READ_UID_FAILE.code
                    )
                    return
                }
                // The uuid read falls back from writeFirstMsg to writeMsg; if both return null the
                // read fails without opening a socket.
                val uuidData = NfcManager.writeFirstMsg(nfc.intent, NFcCmd.CMD_READ_UUID)
                    ?: NfcManager.writeMsg(NFcCmd.CMD_READ_UUID)
                if (uuidData == null) {
                    SocketManager.SocketClose()
                    nfc.sendReadCardMsg(
                        StatusCode.READCARD_FAILE.code,
                        StatusCode.READ_UID_FAILE.msg + StatusCode.READ_UID_FAILE.code
                    )
                    return
                }
                nfc.uuid = CodeUtil.bytesToHexString(uuidData)
                nfc.sendReadCardMsg(StatusCode.READCARD_START.code, "读卡中...")
            }
            if (nfc.retryCount > 3) {
                LogUtils.e("readcard", "任务失败")
                SocketManager.SocketClose()
                nfc.sendReadCardMsg(
                    StatusCode.READCARD_FAILE.code,
                    StatusCode.SOCKET_SYS_CODE.msg + StatusCode.SOCKET_SYS_CODE.code
                )
                return
            }
            nfc.retryCount++
            LogUtils.i("readcard", "socket开启")
            // This instance is passed as the socket listener, so a successful open continues in
            // onSocketOK and errors come back through the onSocket error callbacks.
            SocketManager.SocketOpen(nfc)
        }
    }
}
