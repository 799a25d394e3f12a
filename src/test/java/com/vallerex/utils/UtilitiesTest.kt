/*
 * Tests the helper utilities on their own: HTTP posting against a JDK HttpServer on the loopback,
 * date and timestamp conversion, time ranges, gzip text, the device id, files under external
 * storage, and SpManager's logout. The device-id, file and SpManager tests start from freshApp.
 */
package com.vallerex.utils

import android.os.Environment
import com.sun.net.httpserver.HttpServer
import com.vallerex.cache.SpManager
import com.vallerex.freshApp
import com.vallerex.net.HttpManager
import com.vallerex.readcard.ReadCardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Calendar

/** The utilities that apps call. */
@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {

    @Test
    fun postRequestSendsTheBodyAndAnswersTheRepliesFirstLine() {
        var received = ""
        // Port 0 lets the system pick a free port, which is read back below from server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/decode") { exchange ->
            received = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            // Two lines are sent, so the test can show that the answer keeps only the first.
            val reply = "第一行\nsecond line\n".toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        try {
            // The body contains Chinese text, so matching it on the server also checks that the
            // request arrives as UTF-8.
            val answer = HttpManager().sendPostRequest("{\"name\":\"张三\"}", "http://127.0.0.1:${server.address.port}/decode")
            assertEquals("第一行", answer)
            assertEquals("{\"name\":\"张三\"}", received)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun datesConvertBothWays() {
        // date2TimeStamp gives milliseconds. stampToDate takes them as they are, but
        // timeStamp2Date takes seconds, hence stamp / 1000.
        val stamp = DateUtil.date2TimeStamp("2024-03-05 10:20:30", "yyyy-MM-dd HH:mm:ss")
        assertEquals("2024-03-05 10:20:30", DateUtil.stampToDate(stamp.toString()))
        // A null format gives the full yyyy-MM-dd HH:mm:ss form.
        assertEquals("2024-03-05 10:20:30", DateUtil.timeStamp2Date((stamp / 1000).toString(), null))
        assertEquals("2024-03-05", DateUtil.timeStamp2Date((stamp / 1000).toString(), "yyyy-MM-dd"))
        // The text null gives an empty string, and a date that cannot be parsed gives 0.
        assertEquals("", DateUtil.timeStamp2Date("null", null))
        assertEquals(0L, DateUtil.date2TimeStamp("not a date", "yyyy-MM-dd"))
    }

    @Test
    fun timeScopesIncludingOnesAcrossMidnight() {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        assertTrue(DateUtil.isCurrentInTimeScope(0, 0, 23, 59))
        // The range starts an hour after now and ends at this hour's :59, so it wraps past
        // midnight. At 10:xx it spans 11:00 to 10:59 and includes now.
        assertTrue(DateUtil.isCurrentInTimeScope((hour + 1) % 24, 0, hour, 59))
        // At 10:xx this range spans 12:00 to 09:00 across midnight. It leaves out the 10 and 11
        // o'clock hours, so now is outside it.
        assertFalse(DateUtil.isCurrentInTimeScope((hour + 2) % 24, 0, (hour + 23) % 24, 0))
    }

    @Test
    fun gzipGivesTheTextBack() {
        val text = "{\"name\":\"张三\",\"address\":\"北京市东城区\"}"
        val compressed = GzipUtils.compress(text)
        // H4sI is the Base64 form of the gzip header, so compress returns Base64 text.
        assertTrue(compressed.startsWith("H4sI"))
        assertEquals(text, GzipUtils.uncompress(compressed))
    }

    @Test
    fun deviceIdIsTheSavedOneOnceThereIsOne() {
        val context = freshApp()
        val first = DeviceIdUtil.getDeviceId(context)
        assertTrue(first.isNotEmpty())
        // A second call gives the same id, and an id saved afterwards replaces it.
        assertEquals(first, DeviceIdUtil.getDeviceId(context))
        DeviceIdUtil.saveDeviceId("saved-id", context)
        assertEquals("saved-id", DeviceIdUtil.getDeviceId(context))
    }

    @Test
    fun filesUnderExternalStorageAreCreatedFoundAndTrimmed() {
        freshApp()
        // The path is relative to external storage, as the File built below shows.
        assertFalse(FileUtil.isFileExist("readcard/logs"))
        assertTrue(FileUtil.createFile("readcard/logs"))
        assertTrue(FileUtil.isFileExist("readcard/logs"))
        val dir = File(Environment.getExternalStorageDirectory(), "readcard/logs")
        for (day in 1..7) File(dir, "2020-01-0$day.txt").writeText("old")
        FileUtil.deleteLog("readcard/logs")
        // deleteLog trims the seven dated files down to two.
        assertEquals(2, dir.listFiles()!!.size)
    }

    @Test
    fun loginOutClearsWhatItNames() {
        // ReadCardManager.builder is given the fresh app before any SpManager value is set.
        ReadCardManager.builder(freshApp())
        SpManager.appid = "app-1"
        SpManager.token = "token-1"
        SpManager.deviceId = "device-1"
        SpManager.lastTokenTime = 42L
        SpManager.isLogSaveFile = true
        SpManager.openSimCard = true
        SpManager.SNH = "app-1&nfc&device-1"
        // loginOut resets all seven values: the strings to empty, the time to 0 and both flags to
        // false.
        SpManager.loginOut()
        assertEquals(listOf("", "", "", ""), listOf(SpManager.appid, SpManager.token, SpManager.deviceId, SpManager.SNH))
        assertEquals(0L, SpManager.lastTokenTime)
        assertFalse(SpManager.isLogSaveFile || SpManager.openSimCard)
    }
}
