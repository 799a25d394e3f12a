/*
 * STAND-IN for the serial-port card reader: the simulated CardReader on one end of a pseudo-terminal
 * pair made by Debian's socat, answering in 60-byte frames and whole sectors; the SDK is given the
 * other end's path ([devicePath]) and opens it through NativeUtils' own C, as it would a real port.
 */
package com.vallerex.stubs

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import kotlin.concurrent.thread

class SerialCardReader : AutoCloseable {
    private val dir = Files.createTempDirectory("serial").toFile()
    val devicePath = File(dir, "ttyReader").path
    private val readerEnd = File(dir, "ttyCard")
    private val socat = ProcessBuilder("socat", "pty,raw,echo=0,link=$devicePath", "pty,raw,echo=0,link=${readerEnd.path}")
        .redirectErrorStream(true).start()
    private val reader = CardReader(usb = false)

    @Volatile
    private var lastScanOpened = 0L

    /** How often the SDK has opened the auto-scan. */
    @Volatile
    var scansOpened = 0
        private set

    init {
        val end = System.currentTimeMillis() + 10_000
        while (!(File(devicePath).exists() && readerEnd.exists())) {
            check(System.currentTimeMillis() < end && socat.isAlive) { "socat made no pseudo-terminals" }
            Thread.sleep(20)
        }
        val input = FileInputStream(readerEnd)
        val output = FileOutputStream(readerEnd)
        thread(isDaemon = true, name = "serial-reader-in") { readCommands(input) }
        thread(isDaemon = true, name = "serial-reader-out") {
            try {
                while (socat.isAlive) reader.poll(100)?.let {
                    Thread.sleep(20) // a real reader's processing time before each frame
                    output.write(it)
                    output.flush()
                }
            } catch (e: Exception) {
                // the line is gone
            }
        }
    }

    private fun readCommands(input: FileInputStream) {
        val pending = java.io.ByteArrayOutputStream()
        val buffer = ByteArray(256)
        try {
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                pending.write(buffer, 0, n)
                var bytes = pending.toByteArray()
                while (bytes.isNotEmpty() && bytes.size >= reader.commandLength(bytes[0])) {
                    val command = bytes.copyOf(reader.commandLength(bytes[0]))
                    val scan = command.contentEquals(byteArrayOf(0x01, 0x01))
                    reader.command(command)
                    lastScanOpened = if (scan) System.currentTimeMillis() else 0L
                    if (scan) scansOpened++
                    bytes = bytes.copyOfRange(command.size, bytes.size)
                }
                pending.reset()
                pending.write(bytes)
            }
        } catch (e: Exception) {
            // the line is gone
        }
    }

    /** The scan opening that the last placement used. */
    private var scanUsed = 0

    /**
     * Puts [card] on the reader once the SDK waits for a card: the last command opened an auto-scan that
     * no earlier placement used, and the SDK still reads its report (for up to 5 s); it drains the line
     * before it opens the scan again, so a card placed before that opening would be lost.
     */
    fun place(card: Card?) {
        val end = System.currentTimeMillis() + 15_000
        while (scansOpened <= scanUsed || System.currentTimeMillis() - lastScanOpened > 3000) {
            check(System.currentTimeMillis() < end) { "the SDK never scanned" }
            Thread.sleep(20)
        }
        scanUsed = scansOpened
        reader.place(card)
    }

    override fun close() {
        socat.destroy()
        socat.waitFor()
        dir.deleteRecursively()
    }
}
