/*
 * Checks that builder settings are written to the global Constant and SpManager values. Also
 * checks that reading without a reader answers a failure, with no wait. freshApp resets the SNH
 * and the decode type, so both tests begin from the same values.
 */
package com.vallerex.readcard

import com.vallerex.Recorder
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.freshApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReadCardManagerTest {

    @Test
    fun builderSettingsLandInConstantAndSpManager() {
        val context = freshApp()
        val builder = ReadCardManager.builder(context)
        // Set to true first, so that buildOpenLog(false, "") turning it off can be seen at the
        // end.
        SpManager.isLogSaveFile = true
        val manager = builder
            .buildReadCardType(ReadCardType.NFC)
            .buildDecodeImageType(DecodeImageType.NO_IMAGE)
            .buildOpenLog(false, "")
            .buildOpenSound(true)
            .buildAppId("app-1")
            .buildIpAndPort("127.0.0.1", 9000)
            .buildCreate()

        assertEquals(ReadCardType.NFC, manager.readCardType())
        // No init has run yet, so the device id is still the SNH that freshApp set.
        assertEquals("zrgk", manager.readCardDeviceid())
        assertEquals(DecodeImageType.NO_IMAGE, Constant.decodeImageType)
        assertTrue(Constant.OPEN_VOICE)
        assertEquals("app-1", Constant.APPID)
        assertEquals("127.0.0.1", Constant.SOCKETIP)
        assertEquals(9000, Constant.PORT)
        assertFalse(SpManager.isLogSaveFile)
        // Restores the decode type and the sound setting, since these globals outlive the manager.
        ReadCardManager.builder(context).buildDecodeImageType(DecodeImageType.LOCAL_DECODE).buildOpenSound(false)
    }

    @Test
    fun readingBeforeASuccessfulInitAnswersInitFailure() {
        val recorder = Recorder()
        val manager = ReadCardManager.builder(freshApp()).buildReadCardType(ReadCardType.USB).buildCreate()
        manager.readCardInit(recorder)
        // No USB device is attached, so init answers USB_NOREADCARD_CODE, checked here with no
        // wait.
        assertEquals(listOf(StatusCode.USB_NOREADCARD_CODE.code), recorder.initCodes)

        manager.readCardStart(recorder)
        // Reading after that failed init answers READCARD_FAILE with the message of ININ_FAILE.
        assertEquals(listOf(StatusCode.READCARD_FAILE.code to StatusCode.ININ_FAILE.msg), recorder.states)
    }
}
