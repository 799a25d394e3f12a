package com.vallerex.local.usb

import android.graphics.Color
import com.vallerex.cache.SpManager
import com.vallerex.jni.NativeUtils
import com.vallerex.enums.StatusCode
import com.vallerex.stubs.Card
import com.vallerex.AppFixture
import com.vallerex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReadCardUsbTest : AppFixture() {

    @Test
    fun initFindsTheReaderAndSetsSnhFromItsSerialNumber() {
        initReader()
        // The SNH joins three parts with &: the app id, the reader's serial number and the saved
        // device id.
        assertEquals("app-1&C216A0B1C2D3&" + SpManager.deviceId, SpManager.SNH)
        assertEquals(SpManager.SNH, manager.readCardDeviceid())
    }

    @Test
    fun continuousReadingDecodesEachCardAndAnswersARepeatFromMemory() {
        initReader()
        manager.readCardStart(recorder)
        read(zhangSan)
        read(liSi)
        // liSi is placed twice in a row, and the second read is answered without the server. So
        // three reads make only two dn2 requests.
        read(liSi)

        val (first, second, repeat) = recorder.idCards
        assertEquals(listOf("张三", "男", "汉", "19900101", "北京市东城区景山前街4号", "110101199001011234", "北京市公安局东城分局", "20200101", "20400101"),
            listOf(first.name, first.sex, first.nation, first.birthday, first.address, first.id, first.issue, first.startDate, first.endDate))
        assertEquals("0102030405060708", first.uuid)
        assertEquals("李四" to "310101198512314321", second.name to second.id)
        assertEquals(102 to 126, second.bitmap!!.width to second.bitmap!!.height)
        // 102 × 126 × 3 = 38556 bytes: the BGR buffer that the native decoder fills from the
        // card's WLT image.
        val bgr = ByteArray(102 * 126 * 3).also { NativeUtils.wltToBmp(second.image, it) }
        val topRight = second.bitmap!!.getPixel(101, 0) // the buffer's last BGR triple
        // Indices 38555, 38554 and 38553 are the R, G and B of the last triple. Because that
        // triple lands on pixel (101, 0), the buffer's last row is the image's top row. Shifting
        // right by 3 compares only the upper five bits of each channel.
        assertEquals(listOf(bgr[38555], bgr[38554], bgr[38553]).map { (it.toInt() and 0xFF) shr 3 },
            listOf(Color.red(topRight), Color.green(topRight), Color.blue(topRight)).map { it shr 3 })
        assertEquals(second, repeat)
        assertEquals(2, server.requests.count { it == "dn2" })
    }

    @Test
    fun singleReadGivesOneCardThenIdlesUntilTheNextStart() {
        initReader()
        // The card is already on the reader before readCardOnceStart, so the single read finds it
        // at once.
        reader.place(zhangSan)
        manager.readCardOnceStart(recorder)
        waitUntil { recorder.idCards.isNotEmpty() }
        assertEquals("110101199001011234", recorder.idCards[0].id)

        reader.place(Card(mapOf("kind" to "ic", "uid" to "A1B2C3D4")))
        // A second single read is needed, because after the first card the SDK reads nothing more
        // on its own.
        manager.readCardOnceStart(recorder)
        waitUntil { recorder.icCards.isNotEmpty() }
        assertEquals(listOf("A1B2C3D4" to StatusCode.CARD_IC.code), recorder.icCards)
        // The IC card did not add an ID card, and zhangSan was not answered a second time.
        assertEquals(1, recorder.idCards.size)
    }

    @Test
    fun singleReadWithNoCardFails() {
        initReader()
        // No card has been placed, so the single read ends in READCARD_FAILE and gives no card.
        manager.readCardOnceStart(recorder)
        waitUntil { recorder.states.any { it.first == StatusCode.READCARD_FAILE.code } }
        assertTrue(recorder.idCards.isEmpty() && recorder.icCards.isEmpty())
    }

    @Test
    fun otherCardsGiveTheirUidAndKind() {
        initReader()
        manager.readCardStart(recorder)
        reader.place(Card(mapOf("kind" to "ic", "uid" to "A1B2C3D4")))
        waitUntil { recorder.icCards.size == 1 }
        // A card of kind sb with a 16-digit uid is answered as CARD_SB.
        reader.place(Card(mapOf("kind" to "sb", "uid" to "0011223344556677")))
        waitUntil { recorder.icCards.size == 2 }
        assertEquals(listOf("A1B2C3D4" to StatusCode.CARD_IC.code, "0011223344556677" to StatusCode.CARD_SB.code), recorder.icCards)
    }

    @Test
    fun stopEndsTheReadingLoop() {
        initReader()
        manager.readCardStart(recorder)
        // FIND_CARD_START shows the reading loop is running before it is stopped.
        waitUntil { recorder.states.any { it.first == StatusCode.FIND_CARD_START.code } }
        manager.readCardStop()
        // Gives the loop time to end before a card appears.
        Thread.sleep(700)
        reader.place(zhangSan)
        Thread.sleep(1500)
        // waitUntil idles the main looper before it tests done. So this delivers any answer
        // already posted and then returns.
        waitUntil { true }
        assertTrue(recorder.idCards.isEmpty())
        // With no server request, the card was not even read, not just left unreported.
        assertTrue(server.requests.isEmpty())
    }
}
