/*
 * Manages one shared client socket to a card-reading server. SocketOpen connects and reports to a
 * SocketDataListener, the write methods send one line each, and every read goes through
 * readResponse, which collects bytes until a complete JSON object or a complete "H4sI"-prefixed
 * text block has arrived. JSON replies are mapped by parseRepSocketData or by the token and code
 * readers, while "H4sI" text is gunzipped by decodeIdCard and mapped through toIdCardData. Socket,
 * streams and listener are object-wide state, so SocketOpen must run first; until then writes do
 * nothing and readResponse returns an empty string. Replies flagged as token-expired clear the
 * cached token in SpManager.
 */
package com.vallerex.net

import com.vallerex.bean.IdCardData
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.ResultSocketData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.StatusCode
import com.vallerex.jni.NativeUtils
import com.vallerex.listener.SocketDataListener
import com.vallerex.utils.CodeUtil
import com.vallerex.utils.GzipUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import java.io.BufferedInputStream
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONObject

/**
 * Being an object, its state is shared by every caller; only SocketWriteMsg and SocketClose are
 * synchronized, so the read methods are not guarded against running at the same time.
 */
object SocketManager {
    private val executor = Executors.newSingleThreadExecutor()  //定义单线程池
    private var socket: Socket? = null

    private var inputStream: BufferedInputStream? = null
    private var writer: PrintWriter? = null
    private var lastTask: Future<*>? = null
    private var listener: SocketDataListener? = null

    /**
     * 建立连接
     *  1.创建客户端：根据指定服务器进行套接字创建。
     *  2.连接服务器：连接建立其中输入流与输出流则是本次连接通路。
     */
    fun SocketOpen(socketDataListener: SocketDataListener) {
        // Stored before connecting so the catch below can report a failed connect to this
        // listener.
        listener = socketDataListener
        try {
            socket = Socket()
            LogUtils.d("readcard", "服务器ip: ${Constant.SOCKETIP}  服务器port${Constant.PORT}")
            // Connect waits at most 5000 ms; a refused or timed-out connect lands in the catch,
            // which reports SOCKET_SYS_CODE instead of calling onSocketOK.
            socket?.connect(InetSocketAddress(Constant.SOCKETIP, Constant.PORT), 5000)
            inputStream = BufferedInputStream(socket?.getInputStream())
            // Each blocking read waits at most 3 s; a silent server makes readResponse throw
            // SocketTimeoutException, an IOException that every read method catches.
            socket?.setSoTimeout(3 * 1000)
            writer = PrintWriter(BufferedWriter(OutputStreamWriter(socket?.getOutputStream())), true) //封装输出流,true表示自动刷新
            LogUtils.i("readcard", "socket连接成功")
            listener?.onSocketOK()
        } catch (e: IOException) {
            e.printStackTrace()
            LogUtils.e("readcard", "socket创建失败：${e.message}")
            listener?.onSocketError(StatusCode.SOCKET_SYS_CODE.code)
        }
    }

    fun socketRegistReadMsg(): Pair<Boolean, String> {
        try {
            // Mode 0 lets readResponse choose JSON or gzip text from the first chunk; an empty
            // string means there is no stream or the stream ended before any data.
            val msg = readResponse(0)
            LogUtils.i("readcard", "注册登录返回:")
            if (msg.isEmpty()) {
                return Pair(false, "凭证获取失败")
            }
            val result: ResultSocketData? = JsonUtils.fromJsonForGson(msg)
            val token = result?.token
            // Success alone is not enough: a null token counts as failure, so SpManager never
            // stores null, and the save time is recorded alongside the token.
            if (result?.isSuccess == true && token != null) {
                SpManager.token = token
                SpManager.lastTokenTime = System.currentTimeMillis()
                return Pair(true, token)
            }
            return Pair(false, result?.msg ?: "凭证获取失败")
        } catch (e: Exception) {
            LogUtils.e("readcard", "读取解析失败:${e.message}")
        }
        // Reached only when reading or parsing threw; the error is logged and the listener is not
        // told.
        return Pair(false, "凭证获取失败")
    }

    fun socketReadCodeMsg(): Pair<Boolean, String> {
        try {
            val msg = readResponse(0)
            LogUtils.i("readcard", "socket读取信息结束: $msg")
            if (msg.isEmpty()) {
                return Pair(false, "socket读取数据失败")
            }
            val result: ResultSocketData? = JsonUtils.fromJsonForGson(msg)
            // An expired token is cleared even if the same reply reports success, so later reads
            // of SpManager.token see an empty string.
            if (result?.isTokenExpired == true) {
                SpManager.token = ""
                LogUtils.i("readcard", "token已过期，已清空缓存token")
            }
            if (result?.isSuccess == true) {
                return Pair(true, result.msg)
            }
            return Pair(false, result?.msg ?: "socket读取数据失败")
        } catch (e: Exception) {
            LogUtils.e("readcard", "读取解析失败:${e.message}")
        }
        return Pair(false, "socket读取数据失败")
    }

    /**
     * 外部调用写信息
     */
    @Synchronized
    fun SocketWriteMsg(string: String) {
        LogUtils.i("readcard", "socket发送信息：$")
        try {
            // println appends a line separator after the message.
            writer?.println(string)
            writer?.flush()
            if (writer?.checkError() == true) throw IOException("socket写入失败") // PrintWriter不抛出写入异常
        } catch (e: IOException) {
            e.printStackTrace()
            listener?.onSocketWriteError()
            LogUtils.e("readcard", "fun SocketWriteMsg(string: String)发信息异常：${e.message}")
        }
    }

    //最后一次发送信息，先取消未完成的上次任务
    fun SocketLastWriteMsg(string: String) {
        lastTask?.let {
            if (!it.isDone) {
                it.cancel(true)
            }
        }
        LogUtils.i("readcard", "socket发送信息：$")
        try {
            writer?.println(string)
            writer?.flush()
            if (writer?.checkError() == true) throw IOException("socket写入失败") // PrintWriter不抛出写入异常
        } catch (e: IOException) {
            e.printStackTrace()
            LogUtils.e("readcard", "fun SocketLastWriteMsg(string: String)发信息异常：${e.message}")
            listener?.onSocketWriteError()
        }
    }

    fun socketReadMsg(string: String): RepSocketData? {
        lastTask?.let {
            if (!it.isDone) {
                it.cancel(true)
            }
        }
        try {
            val msg = readResponse(0)
            LogUtils.i("readcard", "socket读取信息结束: ")
            return parseRepSocketData(msg)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("readcard", "fun socketReadMsg(string: String)读取信息异常：，${e.message}")
            listener?.onSocketReadError()
        }
        return null
    }


    //读取dn的信息
    fun socketReadDnMsg(): RepSocketData? {
        try {
            // Mode 0 still switches to gzip reading when the first chunk starts with "H4sI", which
            // the check below relies on.
            val read = readResponse(0)
            LogUtils.i("readcard", "socket读取DN信息: ")

            // 检查是否是缓存数据
            if (read.startsWith("H4sI")) {
                LogUtils.i("readcard", "socket读取了缓存数据")
                // A decode failure returns null here; decodeIdCard calls onSocketReadError only
                // when an exception escapes its inner parsing, such as one from
                // GzipUtils.uncompress.
                val idCard = decodeIdCard(read) ?: return null
                // Card data in gzip form is reported as a success with code "00" and no image
                // bytes, the same shape parseRepSocketData builds for a JSON card reply.
                return RepSocketData(
                    null,
                    "FIFTH",
                    0L,
                    "first",
                    idCard,
                    "",
                    "",
                    "",
                    "",
                    true,
                    "",
                    "00"
                )
            }

            return parseRepSocketData(read)
        } catch (e: IOException) {
            LogUtils.e("readcard", "socket读取DN信息异常：${e.message}")
            listener?.onSocketReadError()
        }
        return null
    }

    /**
     * 接收缓存身份证信息
     */
    fun socketReadLastMsg(): IdCardData? {
        return try {
            // Mode 1 forces gzip reading from the first chunk, so the loop waits for text that
            // starts with "H4sI" and ends with "=" or "AA".
            val msg = readResponse(1)
            decodeIdCard(msg)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("readcard", "socket最后数据读取异常：${e.message}")
            listener?.onSocketReadError()
            null
        }
    }


    @Synchronized
    fun SocketClose() {
        // Setting socket and writer to null afterwards makes later writes silent no-ops until
        // SocketOpen runs again.
        writer?.close()
        inputStream?.close()
        socket?.close()
        socket = null
        writer = null
        LogUtils.i("readcard", "socket关闭成功")
    }

    fun decodeIdCard(string: String): IdCardData? {
        try {
            val decodeStr = GzipUtils.uncompress(string)
            val resultSocketData: ResultSocketData? = try {
                JsonUtils.fromJsonForGson(decodeStr)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： ${e.message}")
                null
            }
            LogUtils.i("readcard", "socket最终返回信息解析 resultSocketData != null  :${resultSocketData != null}")
            // Unparsable JSON and unsuccessful replies both give null without a listener callback.
            if (resultSocketData == null || !resultSocketData.isSuccess) return null
            return toIdCardData(resultSocketData)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("readcard", "socket最后数据读取异常：${e.message}")
            listener?.onSocketReadError()
            return null
        }
    }

    // 读取响应：mode为1或数据以H4sI开头时按gzip数据读取，否则按JSON对象读取
    private fun readResponse(mode: Int): String {
        // path starts as the caller's mode and can only move from 0 to 1, never back.
        var path = mode
        LogUtils.i("readcard", "bufferedReader读取开始: $mode ")
        return try {
            val stream: BufferedInputStream? = inputStream
            if (stream != null) {
                // Chunks of up to 1024 bytes are appended to arrays, so a reply split across many
                // reads is rebuilt before any completeness check.
                val buffer = ByteArray(1024)
                var len: Int
                val arrays: ByteArrayOutputStream = ByteArrayOutputStream()
                var index = 0

                while ((stream.read(buffer, 0, buffer.size).also { len = it }) != -1) {
                    arrays.write(buffer, 0, len)
                    // Only the first chunk decides the format: a chunk reading "  H4sI" plus more
                    // text switches to gzip mode after trim, while one starting with "{" stays in
                    // mode 0 for the rest of the read.
                    if (index == 0 && path != 1 && String(arrays.toByteArray()).trim().startsWith("H4sI")) {
                        path = 1
                    }
                    index++

                    if (path == 1) {
                        // While more bytes are already buffered, keep reading before testing
                        // completeness, so the check runs on the longest available prefix.
                        if (stream.available() > 0) {
                            continue
                        }
                        val msg = String(arrays.toByteArray()).trim()
                        val startWith = msg.startsWith("H4sI")
                        // A trailing "=" or "AA" is the only end marker; text ending in "xyz"
                        // keeps the loop reading until more data arrives, the stream ends or the 3
                        // s timeout throws.
                        val endWith = msg.endsWith("=") || msg.endsWith("AA")
                        LogUtils.i("readcard", "startsWith：${startWith}，endWith: $endWith")
                        if (startWith && endWith) {
                            break
                        }
                    } else {
                        if (stream.available() > 0) {
                            continue
                        }
                        val msg = String(arrays.toByteArray()).trim()
                        val startWithJ = msg.startsWith("{")
                        // 以内层的}结尾的分段不是完整的JSON，继续读取
                        val endWithJ: Boolean = msg.endsWith("}") && runCatching { JSONObject(msg) }.isSuccess
                        LogUtils.i("readcard", "startsWith{ ：${startWithJ}，endWith } : $endWithJ")
                        // For example "{"a":{"b":1}" ends with "}" but fails JSONObject, so
                        // reading continues until the outer brace arrives.
                        if (startWithJ && endWithJ) {
                            break
                        }
                    }
                }

                // Also reached at end of stream, returning whatever partial data arrived; the
                // bytes are decoded with the default charset and not trimmed.
                String(arrays.toByteArray())
            } else {
                ""
            }
        } catch (e: Exception) {
            LogUtils.i("readcard", "bufferedReader读取失败：${e.message}")
            // Rethrown after logging so each caller's own catch decides which listener callback,
            // if any, runs.
            throw e
        }
    }

    private fun parseRepSocketData(msg: String): RepSocketData? {
        // Parse errors become null, and a null result is returned as null below.
        val result: ResultSocketData? = try {
            JsonUtils.fromJsonForGson(msg)
        } catch (e: Exception) {
            LogUtils.e("JsonUtils", "数据解析错误： ${e.message}")
            null
        }
        if (result?.isTokenExpired == true) {
            SpManager.token = ""
            LogUtils.i("readcard", "token已过期，已清空缓存token")
        }
        if (result == null) return null
        // On success an idCard takes precedence over data; with neither, the generic reply at the
        // end is returned.
        if (result.isSuccess) {
            if (result.idCard != null) {
                val idCardData = toIdCardData(result)
                return RepSocketData(
                    null,
                    "FIFTH",
                    0L,
                    "first",
                    idCardData,
                    "",
                    result.msg,
                    "",
                    "",
                    result.isSuccess,
                    "",
                    result.code
                )
            } else {
                result.data?.let { data ->
                    val sb = StringBuilder(data.size)
                    data.forEach {
                        // Each element is masked to its low 8 bits and padded to two uppercase hex
                        // digits, e.g. 10 becomes "0A" and 255 becomes "FF", giving one hex pair
                        // per element.
                        val sTemp = Integer.toHexString(it and 0xFF)
                        if (sTemp.length < 2) sb.append(0)
                        sb.append(sTemp.uppercase(Locale.ROOT))
                    }
                    val hexData = sb.toString()
                    // The hex text goes back to bytes through CodeUtil and then through
                    // NativeUtils.DecodeTea, and the result becomes the reply's image bytes.
                    val imageBytes = NativeUtils.DecodeTea(CodeUtil.hexStringToBytes(hexData))
                    return RepSocketData(
                        imageBytes,
                        "FIFTH",
                        0L,
                        "first",
                        null,
                        "",
                        result.msg,
                        "",
                        "",
                        result.isSuccess,
                        "",
                        result.code
                    )
                }
            }
        }
        // Failures, and successes with neither card nor data, still carry the server's msg and
        // code.
        return RepSocketData(
            null,
            "FIFTH",
            0L,
            "first",
            null,
            "",
            result.msg,
            "",
            "",
            result.isSuccess,
            "",
            result.code
        )
    }
    private fun toIdCardData(result: ResultSocketData): IdCardData? {
        var image: ByteArray?
        try {
            // With NO_IMAGE the photo is skipped, and together with the null check below
            // IdCardData always receives a non-null image.
            image = if (Constant.decodeImageType == DecodeImageType.NO_IMAGE) {
                ByteArray(0)
            } else {
                result.idCard?.image?.let { data ->
                    val sb = StringBuilder(data.size)
                    data.forEach {
                        val sTemp = Integer.toHexString(it and 0xFF)
                        if (sTemp.length < 2) sb.append(0)
                        sb.append(sTemp.uppercase(Locale.ROOT))
                    }
                    val hexImage = sb.toString()
                    CodeUtil.hexStringToBytes(hexImage)
                }
            }
            if (image == null) {
                image = ByteArray(0)
            }
            val idCard = result.idCard
            if (idCard != null) {
                LogUtils.i("readcard", "socket最终返回信息解析成功： ")
                // Fields not taken from idCard (dn, flag, msid, type, uuid) are set to empty
                // strings.
                return IdCardData(
                    address = idCard.address,
                    birthday = idCard.birthday,
                    dn = "",
                    endDate = idCard.endDate,
                    flag = "",
                    id = idCard.id,
                    image = image,
                    issue = idCard.issue,
                    msid = "",
                    name = idCard.name,
                    nation = idCard.nation,
                    sex = idCard.sex,
                    startDate = idCard.startDate,
                    type = "",
                    uuid = "",
                )
            }
            return null
        } catch (e: Exception) {
            LogUtils.e("readcard", "身份证数据解码失败：${e.message}")
            return null
        }
    }
}
