/*
 * Checks that buildOpenLog(true, path) makes the SDK write its log lines into a file named after
 * today's date, and that turning logging off stops the writing. An init with no USB reader
 * attached provides one known line to look for.
 */
package com.vallerex.utils

import com.vallerex.Recorder
import com.vallerex.enums.ReadCardType
import com.vallerex.freshApp
import com.vallerex.readcard.ReadCardManager
import com.vallerex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LogUtilsTest {

    @Test
    fun openLogWritesTheSdksLinesIntoADatedFileUnderThePathAndClosedLogWritesNothing() {
        val dir = Files.createTempDirectory("logs").toFile()
        // Seven old dated files: together with today's file there would be eight if none were
        // removed.
        for (day in 1..7) File(dir, "2020-01-0$day.txt").writeText("old\n")
        val builder = ReadCardManager.builder(freshApp()).buildReadCardType(ReadCardType.USB)
        val manager = builder.buildOpenLog(true, dir.path).buildCreate()
        manager.readCardInit(Recorder())

        val today = File(dir, SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(Date()) + ".txt")
        waitUntil { today.exists() && today.readText().contains("没有读卡设备") }
        // Fewer than eight files shows that some old logs were deleted.
        assertTrue(dir.listFiles()!!.size < 8)

        builder.buildOpenLog(false, dir.path)
        // Lets any pending write finish before the size is measured.
        Thread.sleep(300)
        val size = today.length()
        manager.readCardInit(Recorder())
        // Gives a write, if one were made, time to land before the size is compared.
        Thread.sleep(300)
        assertEquals(size, today.length())
    }

    @Test
    fun openLogWithNoPathWritesIntoTheAppsOwnFolder() {
        // logPath is static and may still hold another test's folder, so it is emptied to make the
        // SDK use its default.
        LogUtils::class.java.getDeclaredField("logPath").apply { isAccessible = true }.set(null, "")
        val context = freshApp()
        val builder = ReadCardManager.builder(context).buildReadCardType(ReadCardType.USB)
        builder.buildOpenLog(true, "").buildCreate().readCardInit(Recorder())

        // With no path, the file goes into the app's external files folder zrgkreadcardlog.
        val today = File(context.getExternalFilesDir("zrgkreadcardlog"), SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(Date()) + ".txt")
        waitUntil { today.exists() && today.readText().contains("没有读卡设备") }
        // Turns logging off so later tests write nothing.
        builder.buildOpenLog(false, "")
    }
}
