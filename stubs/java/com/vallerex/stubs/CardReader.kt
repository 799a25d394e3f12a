/*
 * STAND-IN for the card reader device, which these machines lack. It answers the reader commands of
 * ../shared/PROTOCOL.md from the card placed on it; cards are placed one after another, and a card is
 * reported by the auto-scan once per placement. Its replies go out as the transport frames them:
 * USB, 64-byte packets (a sector in 60-byte pieces); serial, 60-byte frames and whole sectors.
 */
package com.vallerex.stubs

import java.security.SecureRandom
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class CardReader(private val usb: Boolean, private val serialNumber: ByteArray = Card.hex("C216A0B1C2D3")) {
    private val outgoing = LinkedBlockingQueue<ByteArray>()
    private var card: Card? = null
    private var reported = true
    private var autoScan = false
    private var pendingReport: ByteArray? = null
    private var rndB = ByteArray(8)
    private var challenge = ByteArray(8)

    /** Puts [card] on the reader (null takes the card away). */
    @Synchronized
    fun place(card: Card?) {
        this.card = card
        reported = false
        if (autoScan) report()
    }

    /** The next chunk the reader sends, waiting up to [timeoutMs]; null when none. */
    fun poll(timeoutMs: Long): ByteArray? = outgoing.poll(timeoutMs, TimeUnit.MILLISECONDS)

    /** Handles one command from the SDK. */
    @Synchronized
    fun command(cmd: ByteArray) {
        val idCard = card?.takeIf { it.kind == "id" }
        when (cmd[0].toInt() and 0xFF) {
            0x30 -> reply(byteArrayOf(0x30, 0x00) + serialNumber)
            0x01 -> if (cmd[1].toInt() == 0x01) {
                autoScan = true
                reply(byteArrayOf(0x01, 0x00))
                report()
            } else {
                autoScan = false
                if (outgoing.remove(pendingReport)) reported = false // a report not yet read is taken back
                reply(byteArrayOf(0x00, 0x00))
            }
            0x0c -> reply(if (idCard != null) byteArrayOf(0x0c, 0x00) + idCard.uid else byteArrayOf(0x0c, 0x01))
            0x0d -> {
                val other = card?.takeIf { it.kind != "id" }
                reply(if (other != null) byteArrayOf(0x0d, 0x00, kindCode(other), other.uid.size.toByte()) + other.uid else byteArrayOf(0x0d, 0x01))
            }
            0x06 -> reply(if (idCard != null) byteArrayOf(0x06, 0x00) + idCard.dn else byteArrayOf(0x06, 0x01))
            0x07 -> {
                if (idCard == null) {
                    reply(byteArrayOf(0x07, 0x01))
                    return
                }
                challenge = cmd.copyOfRange(1, 9)
                rndB = ByteArray(8).also { SecureRandom().nextBytes(it) }
                reply(byteArrayOf(0x07, 0x00) + Card.mac(idCard.dn, 'A', challenge) + rndB)
            }
            0x08 -> {
                val ok = idCard != null && cmd.copyOfRange(1, 9).contentEquals(Card.mac(idCard.dn, 'B', rndB))
                reply(byteArrayOf(0x08, if (ok) 0x00 else 0x01))
            }
            0x0b -> sector(idCard, cmd[1].toInt() and 0xFF, ((cmd[2].toInt() and 0xFF) shl 8) or (cmd[3].toInt() and 0xFF))
            0x65 -> Unit // voice: no reply
        }
    }

    /** Length of the command starting [cmd], for a byte stream (the serial line). */
    fun commandLength(first: Byte): Int = when (first.toInt() and 0xFF) {
        0x01, 0x65 -> 2
        0x07, 0x08 -> 9
        0x0b -> 4
        else -> 1
    }

    private fun report() {
        val placed = card ?: return
        if (reported) return
        reported = true
        pendingReport = reply(
            if (placed.kind == "id") byteArrayOf(0x01, 0x10, 0x08) + placed.uid + byteArrayOf(0x40, 0x40, 0x20) + placed.dn
            else byteArrayOf(0x01, kindCode(placed), placed.uid.size.toByte()) + placed.uid
        )
    }

    private fun kindCode(card: Card): Byte = if (card.kind == "sb") 0x01 else 0x02

    private fun sector(idCard: Card?, number: Int, length: Int) {
        val data = idCard?.sector(number) ?: (byteArrayOf(0x45, 0x52) + ByteArray(length - 2))
        if (!usb) return outgoing.put(data)
        for (at in data.indices step 60) outgoing.put(data.copyOfRange(at, minOf(at + 60, data.size)).copyOf(64))
    }

    private fun reply(message: ByteArray): ByteArray = message.copyOf(if (usb) 64 else 60).also { outgoing.put(it) }
}
