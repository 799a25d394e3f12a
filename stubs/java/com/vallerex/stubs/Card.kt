/*
 * STAND-IN for the physical cards: a card described by a plain text file of stubs/cards/
 * (key=value lines: kind id, ic or sb; an ID card's name, sex, nation, birthday, address, id, issue,
 * start, end, uuid, fingerprint yes/no; another card's uid). The ID card's chip data (DN, sectors,
 * photo, fingerprint) is derived from its fields, the way the stand-in reader and server read it.
 */
package com.vallerex.stubs

import java.io.File
import java.security.MessageDigest

class Card(private val fields: Map<String, String>) {

    val kind: String = field("kind")

    fun field(name: String): String = fields[name] ?: error("card file lacks '$name'")

    /** UUID of an ID card, or UID of another card. */
    val uid: ByteArray get() = hex(if (kind == "id") field("uuid") else field("uid"))

    /** The card's 32-byte DN. */
    val dn: ByteArray get() = derive("dn:" + field("id"), 32)

    /** Sector 11 (214 bytes), 12 (the text, 256 bytes), 13 (the WLT photo, 1024), 21 (fingerprint, 1024, zeros when none). */
    fun sector(number: Int): ByteArray = when (number) {
        0x11 -> derive("s11:" + field("id"), 214)
        0x12 -> textSector()
        0x13 -> derive("photo:" + field("id"), 1024)
        0x21 -> if (field("fingerprint") == "yes") derive("fp:" + field("id"), 1024) else ByteArray(1024)
        else -> error("no sector $number")
    }

    private fun textSector(): ByteArray {
        val text = StringBuilder()
        for ((name, length) in TEXT_FIELDS) text.append(field(name).padEnd(length).take(length))
        return text.toString().toByteArray(Charsets.UTF_16LE).copyOf(256)
    }

    companion object {
        /** The sector-12 text: UTF-16LE fields of fixed length, in this order. */
        val TEXT_FIELDS = listOf(
            "name" to 15, "sex" to 1, "nation" to 2, "birthday" to 8, "address" to 35,
            "id" to 18, "issue" to 15, "start" to 8, "end" to 8
        )

        fun load(path: String): Card = Card(
            File(path).readLines(Charsets.UTF_8).filter { it.contains('=') }
                .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
        )

        /** Reads the text fields back from sector 12. */
        fun parseText(sector: ByteArray): Map<String, String> {
            val text = String(sector.copyOf(220), Charsets.UTF_16LE)
            var at = 0
            return TEXT_FIELDS.associate { (name, length) -> name to text.substring(at, at + length).trim().also { at += length } }
        }

        /** The 8-byte authentication code that card and server compute over a challenge, keyed by the DN. */
        fun mac(dn: ByteArray, step: Char, challenge: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(dn + step.code.toByte() + challenge).copyOf(8)

        fun derive(seed: String, length: Int): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            var block = 0
            while (out.size() < length) out.write(MessageDigest.getInstance("SHA-256").digest("$seed#${block++}".toByteArray()))
            return out.toByteArray().copyOf(length)
        }

        fun hex(text: String): ByteArray = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
