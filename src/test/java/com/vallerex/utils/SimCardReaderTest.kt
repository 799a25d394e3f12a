package com.vallerex.utils

import com.vallerex.Recorder
import com.vallerex.enums.StatusCode
import com.vallerex.stubs.Card
import com.vallerex.stubs.NfcCardTag
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimCardReaderTest {
    private val sim = NfcCardTag(Card.load("stubs/cards/sim_card.txt"))
    private val recorder = Recorder()

    @Test
    fun aSimCardGivesItsCardInfoReadOverSeveralResponsesAndItsSeid() {
        SimCardReader.load(sim.tag, recorder)
        val (json, type) = recorder.icCards.single()
        assertEquals(StatusCode.CARD_CMCC_SIM.code, type)
        val result = JSONObject(json)
        // cardInfo joins the data of several responses, not just one.
        assertEquals("89860012345678901234000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C", result.getString("cardInfo"))
        assertEquals("0123456789ABCDEF0011", result.getString("seid"))
    }

    @Test
    fun aCardThatRefusesOrLeavesTheFieldWhileReadFails() {
        // A card outside the field fails at once.
        sim.present = false
        SimCardReader.load(sim.tag, recorder)
        sim.present = true
        // With answersLeft = 2, the card stops answering partway through the read. Both reads give
        // the same failure state.
        sim.answersLeft = 2
        SimCardReader.load(sim.tag, recorder)
        assertEquals(List(2) { StatusCode.READCARD_FAILE.code to "读取失败" }, recorder.states)
        assertTrue(recorder.icCards.isEmpty())
    }
}
