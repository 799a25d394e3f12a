package com.vallerex.local.serialport

import com.vallerex.AppFixture
import com.vallerex.cache.SpManager
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.stubs.Card
import com.vallerex.stubs.SerialCardReader
import com.vallerex.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReadCardSerialPortTest : AppFixture(ReadCardType.SERIALPORT) {
    private val serial = SerialCardReader()

    @After
    fun closeLine() = serial.close()

    private fun initPort() {
        manager.readCardInit(File(serial.devicePath), 115200, recorder)
        waitUntil { recorder.initCodes.isNotEmpty() }
        assertEquals(listOf(StatusCode.ININ_OK.code), recorder.initCodes)
    }

    private fun readOn(card: Card, done: () -> Boolean) {
        serial.place(card)
        waitUntil(done = done)
    }

    @Test
    fun initOnThePortAnswersOkAndSetsSnhWithTheReadersSerialNumber() {
        initPort()
        assertEquals("app-1&C216A0B1C2D3&" + SpManager.deviceId, manager.readCardDeviceid())
    }

    @Test
    fun aDeviceThatCannotBeOpenedFailsInit() {
        // A path that does not exist cannot be opened. The failure comes back as ININ_FAILE on the
        // main looper, which is why the test waits for it.
        manager.readCardInit(File("/nonexistent/ttyS9"), 115200, recorder)
        waitUntil { recorder.initCodes.isNotEmpty() }
        assertEquals(listOf(StatusCode.ININ_FAILE.code), recorder.initCodes)
    }

    @Test
    fun continuousReadingGivesEachIdCardAndOtherCards() {
        initPort()
        manager.readCardStart(recorder)
        readOn(zhangSan) { recorder.idCards.size == 1 }
        readOn(liSi) { recorder.idCards.size == 2 }
        readOn(Card.load("stubs/cards/ic_card.txt")) { recorder.icCards.size == 1 }

        assertEquals(listOf("张三", "110101199001011234", "北京市东城区景山前街4号"), recorder.idCards[0].let { listOf(it.name, it.id, it.address) })
        assertEquals(listOf("李四", "310101198512314321", "20350601"), recorder.idCards[1].let { listOf(it.name, it.id, it.endDate) })
        assertEquals(listOf("A1B2C3D4" to StatusCode.CARD_IC.code), recorder.icCards)
    }

    @Test
    fun stopEndsTheScan() {
        initPort()
        manager.readCardStart(recorder)
        // Waiting until a scan has opened means the stop below interrupts a loop that is already
        // running.
        waitUntil { serial.scansOpened > 0 }
        manager.readCardStop()
        val scans = serial.scansOpened
        Thread.sleep(6000) // longer than one scan's wait for a card
        // An unchanged count shows that no scan was opened after stop returned.
        assertEquals(scans, serial.scansOpened)
    }
}
