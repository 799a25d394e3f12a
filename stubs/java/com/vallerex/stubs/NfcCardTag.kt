/*
 * STAND-IN for the cards in the phone's NFC field: a real android.nfc.Tag whose tag service (INfcTag)
 * is a simulated card answering the APDUs of ../shared/PROTOCOL.md from a card file of stubs/cards/:
 * an ID card (NfcB: init, UUID, select and read binary, the authentication APDUs), a transit card
 * (IsoDep: file 5 with its number and kind), a SIM card (IsoDep: the selects and reads of SimCardReader)
 * and any other card (NfcA: just its id); it can leave the field (present, answersLeft). The empty shadows below, declared in robolectric.properties,
 * let Robolectric run the real NfcB/IsoDep code down to this tag service.
 */
package com.vallerex.stubs

import android.content.Intent
import android.nfc.ErrorCodes
import android.nfc.INfcTag
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.nfc.tech.TagTechnology
import android.os.Bundle
import org.robolectric.annotation.Implements
import java.security.SecureRandom

class NfcCardTag(private val card: Card) : INfcTag.Default() {
    /** While false the card has left the field: connecting to it fails. */
    @Volatile
    var present = true

    /** The card leaves the field once it has answered this many more APDUs. */
    @Volatile
    var answersLeft = Int.MAX_VALUE
    private var file = 0
    private var rndB = ByteArray(8)

    /** The Tag an NFC discovery hands to the app. */
    val tag: Tag = when (card.kind) {
        "id" -> tag(TagTechnology.NFC_B to Bundle().apply {
            putByteArray(NfcB.EXTRA_APPDATA, ByteArray(4))
            putByteArray(NfcB.EXTRA_PROTINFO, ByteArray(3))
        })
        "transit", "sim" -> tag(TagTechnology.NFC_A to nfcA(), TagTechnology.ISO_DEP to Bundle())
        else -> tag(TagTechnology.NFC_A to nfcA())
    }

    /** The Intent of an NFC discovery, carrying the Tag. */
    fun intent(): Intent = Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)

    private fun tag(vararg techs: Pair<Int, Bundle>) =
        Tag(card.uid, techs.map { it.first }.toIntArray(), techs.map { it.second }.toTypedArray(), 1, 1L, this)

    private fun nfcA() = Bundle().apply {
        putShort(NfcA.EXTRA_SAK, 0x20)
        putByteArray(NfcA.EXTRA_ATQA, byteArrayOf(0x04, 0x00))
    }

    /**
     * Every cookie counts as up to date in this stub, unlike the NFC service, which refuses a Tag
     * from an earlier discovery.
     */
    override fun isTagUpToDate(cookie: Long) = true
    override fun isPresent(handle: Int) = present
    /**
     * The technology is ignored here: any technology connects while the card is present, where the
     * NFC service connects only one the tag supports.
     */
    override fun connect(handle: Int, technology: Int) = if (present) ErrorCodes.SUCCESS else ErrorCodes.ERROR_CONNECT
    override fun reconnect(handle: Int) = connect(handle, 0)
    /**
     * This stub keeps no timeouts, so resetting them does nothing, where the NFC service restores
     * its defaults.
     */
    override fun resetTimeouts() = Unit

    override fun transceive(handle: Int, data: ByteArray, raw: Boolean): TransceiveResult {
        if (answersLeft-- <= 0) present = false
        return if (!present) TransceiveResult(TransceiveResult.RESULT_TAGLOST, null)
        else TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer(data))
    }

    @Synchronized
    private fun answer(apdu: ByteArray): ByteArray = when (card.kind) {
        "id" -> idCard(apdu)
        "transit" -> if (hex(apdu) == "00B0850000") ByteArray(8) + Card.hex(card.field("number")) + ByteArray(6) + OK else NOT_FOUND
        "sim" -> simCard(hex(apdu))
        else -> NOT_FOUND
    }

    private fun idCard(apdu: ByteArray): ByteArray {
        val head = hex(apdu.copyOf(minOf(apdu.size, 5)))
        return when {
            head.startsWith("050000") || head.startsWith("1D") -> byteArrayOf(0x6D, 0x00, 0x00)
            head == "0036000008" -> card.uid + ID_OK
            head == "00A4000002" -> {
                file = apdu[6].toInt() and 0xFF
                if (file in listOf(0x02, 0x11, 0x12, 0x13, 0x21)) ID_OK else ID_NOT_FOUND
            }
            head.startsWith("80B0") -> {
                val data = if (file == 0x02) card.dn else card.sector(file)
                val offset = ((apdu[2].toInt() and 0xFF) shl 8) or (apdu[3].toInt() and 0xFF)
                data.copyOfRange(offset, offset + (apdu[4].toInt() and 0xFF)) + ID_OK
            }
            head == "008800000A" -> Card.mac(card.dn, 'A', apdu.copyOfRange(7, 15)) + ID_OK
            head == "0084000008" -> ByteArray(8).also { SecureRandom().nextBytes(it); rndB = it } + ID_OK
            head == "008200000A" ->
                if (apdu.copyOfRange(7, 15).contentEquals(Card.mac(card.dn, 'B', rndB))) ID_OK else byteArrayOf(0x69, 0x82.toByte(), 0x00)
            else -> ID_NOT_FOUND
        }
    }

    /** cardInfo goes out 16 bytes a response, "63 10" while more follows. */
    private var infoSent = 0

    private fun simCard(apdu: String): ByteArray {
        val info = Card.hex(card.field("cardInfo"))
        return when (apdu) {
            "00A4040010D15600010180000000000004B0015200", "00A4040010D1560001010001600000000100000000" -> {
                infoSent = 0
                OK
            }
            "00863F0000", "00863F0100" -> {
                val part = info.copyOfRange(infoSent, minOf(infoSent + 16, info.size))
                infoSent += part.size
                part + if (infoSent < info.size) byteArrayOf(0x63, 0x10) else OK
            }
            "80CA004400" -> ByteArray(5) + Card.hex(card.field("seid")) + OK
            else -> NOT_FOUND
        }
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }

    private companion object {
        val OK = byteArrayOf(0x90.toByte(), 0x00)
        val NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
        val ID_OK = byteArrayOf(0x90.toByte(), 0x00, 0x00)
        val ID_NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte(), 0x00)
    }
}

/** Replaces Robolectric's shadow, so that the real BasicTagTechnology reaches the tag service. */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
class ShadowRealBasicTagTechnology

/** Replaces Robolectric's shadow, so that the real IsoDep reaches the tag service. */
@Implements(IsoDep::class)
class ShadowRealIsoDep
