package com.vallerex.net

import com.vallerex.AppFixture
import com.vallerex.bean.RepSocketData
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.StatusCode
import com.vallerex.readcard.ReadCardManager
import com.vallerex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/** The decode server's answers, as the USB reading meets them. */
@RunWith(RobolectricTestRunner::class)
class SocketManagerTest : AppFixture() {

    private fun startReading() {
        initReader()
        manager.readCardStart(recorder)
    }

    @Test
    fun aCardTheServerKnowsEndsTheReadAtTheDnStep() {
        startReading()
        // Reading both cards first lets the server know them before the request list is cleared.
        read(zhangSan)
        read(liSi)
        server.requests.clear()
        // Here zhangSan follows liSi rather than itself, so it is not answered from memory. Even
        // so, one dn2 request is enough.
        assertEquals("110101199001011234", read(zhangSan).id)
        assertEquals(listOf("dn2"), server.requests)
        // With jsonCards set, liSi is still decoded with just one more dn2 request.
        server.jsonCards = true
        assertEquals("310101198512314321", read(liSi).id)
        assertEquals(listOf("dn2", "dn2"), server.requests)
    }

    @Test
    fun aDecodedCardSerializesWithItsSocketData() {
        startReading()
        val card = read(zhangSan)
        val bytes = ByteArrayOutputStream()
        // The card is wrapped in a RepSocketData and sent through Java serialization. That needs
        // the wrapper and the IdCardData in it to be Serializable.
        ObjectOutputStream(bytes).use { it.writeObject(RepSocketData(null, "FIFTH", 0L, "first", card, "", "", "", "", true, "", "00")) }
        val back = ObjectInputStream(bytes.toByteArray().inputStream()).readObject() as RepSocketData
        assertEquals(card.id to card.image.toList(), back.idCard!!.id to back.idCard!!.image.toList())
    }

    @Test
    fun anExpiredTokenIsClearedAndTheSdkLogsInAgain() {
        startReading()
        read(zhangSan)
        server.expireTokens()
        assertEquals("310101198512314321", read(liSi).id)
        // One login happens at the start and one more after the expired token is cleared.
        assertEquals(2, server.requests.count { it == "login" })
    }

    @Test
    fun aBusyServerIsAskedAgain() {
        startReading()
        server.busyOnce = true
        assertEquals("110101199001011234", read(zhangSan).id)
        // The busy answer is followed by a second dn2 request for the same card.
        assertEquals(2, server.requests.count { it == "dn2" })
    }

    @Test
    fun anyOtherRefusalEndsTheReadWithTheServersMessage() {
        // The app id is emptied after the fixture built the manager, and the server refuses it.
        // The server's message comes back in the failure state, with 读卡失败， in front.
        Constant.APPID = ""
        startReading()
        reader.place(zhangSan)
        waitUntil { recorder.states.any { it.first == StatusCode.READCARD_FAILE.code } }
        assertEquals("读卡失败，appId不能为空", recorder.states.last { it.first == StatusCode.READCARD_FAILE.code }.second)
        assertTrue(recorder.idCards.isEmpty())
    }

    @Test
    fun noImageDecodeGivesAnEmptyImageAndNoBitmap() {
        // The builder writes the decode type to a global, so a builder alone, with no buildCreate,
        // switches this test to NO_IMAGE.
        ReadCardManager.builder(context).buildDecodeImageType(DecodeImageType.NO_IMAGE)
        startReading()
        val card = read(zhangSan)
        assertEquals(0, card.image.size)
        assertNull(card.bitmap)
    }
}
