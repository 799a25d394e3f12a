/*
 * STAND-IN for the remote ID-card decode server, which cannot be had here. A TCP server on 127.0.0.1
 * (port chosen at start) that reads one JSON request a line and computes each reply from what the SDK
 * sends (see ../shared/PROTOCOL.md): login gives a token it remembers; a token it never gave is refused
 * with "token已过期"; the DN step answers a fresh challenge, or at once the card when it knows the DN
 * (as gzip, or as a JSON object while jsonCards is set; a nested object goes out a segment of its own);
 * the card's answers to the challenges are checked; the sectors are kept per connection, and at
 * BB21/BB21_2 the card is built from sectors 12 and 13 and sent as base64 of gzip. Its TEA is its own.
 */
package com.vallerex.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPOutputStream
import kotlin.concurrent.thread

class DecodeServer : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val knownCards = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()

    /** Every request type received, in order. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** A card it knows is answered at the DN step as a JSON object, not as gzip. */
    @Volatile
    var jsonCards = false

    /** The next DN step is answered "busy" once. */
    @Volatile
    var busyOnce = false

    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true, name = "decode-server") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { serve(socket) }
            }
        }
    }

    /** Forgets every token given, as when tokens expire. */
    fun expireTokens() = tokens.clear()

    override fun close() = server.close()

    private class Session {
        var dn = ByteArray(0)
        var challenge = ByteArray(0)
        val sectors = HashMap<Int, ByteArray>()
    }

    private fun serve(socket: Socket) = socket.use {
        val session = Session()
        val reader = socket.getInputStream().bufferedReader()
        val out = socket.getOutputStream()
        while (true) {
            val line = try { reader.readLine() } catch (e: Exception) { null } ?: break
            if (line.isBlank()) continue
            for ((index, reply) in answer(JSONObject(line), session).withIndex()) {
                if (index > 0) Thread.sleep(300) // the card follows its code once the SDK has read the code
                // each object goes out as it is closed: a nested one arrives in segments of its own
                val inner = reply.indexOf('}') + 1
                val split = if (inner in 1 until reply.length) inner else 0
                if (split > 0) {
                    out.write(reply.substring(0, split).toByteArray())
                    out.flush()
                    Thread.sleep(100)
                }
                out.write((reply.substring(split) + "\n").toByteArray())
                out.flush()
            }
        }
    }

    private fun answer(request: JSONObject, session: Session): List<String> {
        val type = request.getString("type")
        requests.add(type)
        if (type == "login") {
            if (request.optString("appId").isEmpty()) return listOf(refusal("appId不能为空"))
            val token = "token-" + random.nextLong().toULong().toString(16)
            tokens.add(token)
            return listOf(JSONObject().put("code", "00").put("msg", "登录成功").put("token", token).toString())
        }
        if (request.optString("token") !in tokens) return listOf(refusal("token已过期"))
        val data = if (request.has("data")) Tea.decrypt(bytes(request.getJSONArray("data"))) else ByteArray(0)
        return when (type) {
            "dn2", "dn" -> {
                if (busyOnce) {
                    busyOnce = false
                    return listOf(refusal("服务器繁忙"))
                }
                session.dn = data.copyOfRange(7, 39)
                knownCards[session.dn.contentToString()]?.let { return listOf(if (jsonCards) it else gzip(it)) }
                session.challenge = ByteArray(8).also { random.nextBytes(it) }
                listOf(command(byteArrayOf(0xBB.toByte(), 0xA1.toByte(), 0, 0x00, 0x88.toByte(), 0, 0, 0x0A, 0, 1) + session.challenge))
            }
            "BBB2" -> {
                val rndA = data.copyOfRange(2, 10)
                val rndB = data.copyOfRange(15, 23)
                if (!rndA.contentEquals(Card.mac(session.dn, 'A', session.challenge))) return listOf(refusal("身份证认证失败"))
                listOf(command(byteArrayOf(0xBB.toByte(), 0xB3.toByte(), 0, 0x00, 0x82.toByte(), 0, 0, 0x0A, 0, 1) + Card.mac(session.dn, 'B', rndB)))
            }
            "BB11", "BB12", "BB13" -> {
                session.sectors[type.substring(2).toInt(16)] = data.copyOfRange(2, data.size)
                listOf(JSONObject().put("code", "00").put("msg", "成功").toString())
            }
            "BB21" -> listOf(JSONObject().put("code", "00").put("msg", "成功").toString(), card(session))
            "BB21_2" -> listOf(card(session))
            else -> listOf(refusal("未知请求"))
        }
    }

    private fun card(session: Session): String {
        val text = Card.parseText(session.sectors[0x12] ?: return refusal("数据不全"))
        val photo = session.sectors[0x13] ?: return refusal("数据不全")
        val idCard = JSONObject()
            .put("id", text["id"]).put("name", text["name"]).put("sex", text["sex"]).put("nation", text["nation"])
            .put("birthday", text["birthday"]).put("address", text["address"]).put("issue", text["issue"])
            .put("startDate", text["start"]).put("endDate", text["end"])
            .put("image", JSONArray(photo.map { it.toInt() and 0xFF }))
        val json = JSONObject().put("code", "00").put("msg", "成功").put("idCard", idCard).toString()
        knownCards[session.dn.contentToString()] = json
        return gzip(json)
    }

    private fun gzip(json: String): String {
        val gzip = ByteArrayOutputStream()
        GZIPOutputStream(gzip).use { it.write(json.toByteArray()) }
        return Base64.getEncoder().encodeToString(gzip.toByteArray())
    }

    /** A reply whose data: bytes 10..17 go to the reader, bytes 3..len-1 are the APDU for an NFC card. */
    private fun command(body: ByteArray): String =
        JSONObject().put("code", "00").put("msg", "成功")
            .put("data", JSONArray(Tea.encrypt(body + 0x00).map { it.toInt() and 0xFF })).toString()

    private fun refusal(msg: String) = JSONObject().put("code", "01").put("msg", msg).toString()

    private fun bytes(array: JSONArray) = ByteArray(array.length()) { array.getInt(it).toByte() }

    /** TEA (32 rounds, big-endian words) over the data padded PKCS#7-style to whole 8-byte blocks. */
    private object Tea {
        private val KEY = intArrayOf(0x52454144, 0x43415244, 0x56414C4C, 0x45524558)
        private const val DELTA = -0x61c88647

        fun encrypt(data: ByteArray): ByteArray {
            val pad = 8 - data.size % 8
            val out = data + ByteArray(pad) { pad.toByte() }
            for (at in out.indices step 8) block(out, at, true)
            return out
        }

        fun decrypt(data: ByteArray): ByteArray {
            val out = data.copyOf()
            for (at in out.indices step 8) block(out, at, false)
            return out.copyOf(out.size - out.last())
        }

        private fun block(b: ByteArray, at: Int, encrypt: Boolean) {
            var v0 = word(b, at)
            var v1 = word(b, at + 4)
            var sum = if (encrypt) 0 else DELTA * 32
            repeat(32) {
                if (encrypt) {
                    sum += DELTA
                    v0 += ((v1 shl 4) + KEY[0]) xor (v1 + sum) xor ((v1 ushr 5) + KEY[1])
                    v1 += ((v0 shl 4) + KEY[2]) xor (v0 + sum) xor ((v0 ushr 5) + KEY[3])
                } else {
                    v1 -= ((v0 shl 4) + KEY[2]) xor (v0 + sum) xor ((v0 ushr 5) + KEY[3])
                    v0 -= ((v1 shl 4) + KEY[0]) xor (v1 + sum) xor ((v1 ushr 5) + KEY[1])
                    sum -= DELTA
                }
            }
            put(b, at, v0)
            put(b, at + 4, v1)
        }

        private fun word(b: ByteArray, at: Int) =
            (b[at].toInt() and 0xFF shl 24) or (b[at + 1].toInt() and 0xFF shl 16) or (b[at + 2].toInt() and 0xFF shl 8) or (b[at + 3].toInt() and 0xFF)

        private fun put(b: ByteArray, at: Int, v: Int) {
            for (i in 0..3) b[at + i] = (v ushr (24 - 8 * i)).toByte()
        }
    }
}
