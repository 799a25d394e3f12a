package com.vallerex.local.nfc

import com.vallerex.AppFixture
import com.vallerex.cache.SpManager
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.stubs.Card
import com.vallerex.stubs.NfcCardTag
import com.vallerex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReadCardNfcTest : AppFixture(ReadCardType.NFC) {

    @Before
    fun initNfc() {
        manager.readCardInit(recorder)
    }

    /**
     * A transit card with a fixed uid; only the number changes from test to test.
     */
    private fun transit(number: String) = NfcCardTag(Card(mapOf("kind" to "transit", "uid" to "04A1B2C3", "number" to number)))

    @Test
    fun initAnswersOkAndSetsAnNfcSnh() {
        assertEquals(listOf(StatusCode.ININ_OK.code), recorder.initCodes)
        // In NFC mode the middle part of the SNH is the literal nfc. USB and serial reading put
        // the reader's serial number there instead.
        assertEquals("app-1&nfc&" + SpManager.deviceId, SpManager.SNH)
        assertEquals(SpManager.SNH, manager.readCardDeviceid())
    }

    @Test
    fun anIdCardIsDecodedThroughTheServer() {
        manager.readCardStart(NfcCardTag(Card.load("stubs/cards/li_si.txt")).intent(), recorder)
        waitUntil { recorder.idCards.isNotEmpty() }
        val card = recorder.idCards[0]
        assertEquals(listOf("李四", "女", "回", "19851231", "310101198512314321", "1112131415161718"),
            listOf(card.name, card.sex, card.nation, card.birthday, card.id, card.uuid))
        // The photo decodes to the 102-pixel width that the native WLT decoder produces.
        assertEquals(102, card.bitmap!!.width)
    }

    @Test
    fun transitCardsGiveTheirNumberAndKind() {
        // These numbers differ only in the two digits after 310466: 04 gives a student card, 05 an
        // old-age card and 01 a normal one.
        for (number in listOf("3104660400001234", "3104660500001234", "3104660100001234")) {
            manager.readCardStart(transit(number).intent(), recorder)
        }
        assertEquals(
            listOf(
                "3104660400001234" to StatusCode.CARD_LCT_STUDENT.code,
                "3104660500001234" to StatusCode.CARD_LCT_OLD.code,
                "3104660100001234" to StatusCode.CARD_LCT_NORMAL.code
            ), recorder.icCards
        )
    }

    @Test
    fun aTransitAnswerOfNoKnownKindFails() {
        // This number matches the normal card except that it has 77 where the others have 66. That
        // alone means no kind matches, so the read ends in one failure state and no card.
        manager.readCardStart(transit("3104770100001234").intent(), recorder)
        assertEquals(StatusCode.READCARD_FAILE.code, recorder.states.single().first)
        assertEquals(emptyList<Pair<String, Int>>(), recorder.icCards)
    }

    @Test
    fun anyOtherTagGivesItsIdAsAnIcCard() {
        manager.readCardStart(NfcCardTag(Card.load("stubs/cards/ic_card.txt")).intent(), recorder)
        assertEquals(listOf("A1B2C3D4" to StatusCode.CARD_IC.code), recorder.icCards)
    }
}
