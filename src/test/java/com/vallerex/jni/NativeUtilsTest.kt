/*
 * Checks the native TEA pair on every length from 0 to 24: the ciphertext always comes in whole
 * 8-byte blocks and decrypts back to the input.
 */
package com.vallerex.jni

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeUtilsTest {

    @Test
    fun teaGivesBackAnyLengthInWholeBlocks() {
        for (length in 0..24) {
            val plain = ByteArray(length) { (it * 37 - 100).toByte() }
            val cipher = NativeUtils.EncodeTea(plain)
            assertEquals(0, cipher.size % 8)
            // The length > 0 check leaves out the empty input, whose empty prefix always matches.
            assertFalse(cipher.copyOf(length).contentEquals(plain) && length > 0)
            assertArrayEquals(plain, NativeUtils.DecodeTea(cipher))
        }
        // Seven bytes is not a whole block, so decoding gives null.
        assertNull(NativeUtils.DecodeTea(ByteArray(7)))
    }
}
