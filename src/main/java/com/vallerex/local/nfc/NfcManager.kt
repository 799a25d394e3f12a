/*
 * Exchanges raw command bytes with a contactless card taken from an NFC intent, over NfcB or
 * IsoDep. writeFirstMsg and writeLcTMsg read the Tag from the intent and store the tag, the intent
 * and the tech handle in the shared fields below. writeMsg and writeInitMsg reuse the stored NfcB
 * handle and intent, so they send nothing until writeFirstMsg has set nfcBTag. The three NfcB
 * methods expect a two-byte footer at length-3 and length-2 and strip the last three bytes.
 * writeLcTMsg reports the card type through a listener, and exceptions are logged and end in null.
 */
package com.vallerex.local.nfc

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import com.vallerex.constants.LocalCmd
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.CodeUtil
import com.vallerex.utils.LogUtils

/**
 * NFC卡管理
 */
object NfcManager {
    /**
     * Shared state: set by writeFirstMsg and writeLcTMsg, and read back by writeMsg and
     * writeInitMsg to reconnect to the same card.
     */
    var tag: Tag? = null
    var isoDep: IsoDep? = null
    var nfcBTag: NfcB? = null
    var nfcATag: NfcA? = null
    var intent: Intent? = null

    /**
     * Connects NfcB to the intent's tag and sends one command. The connection is closed right
     * after transceive, which is why the later methods reconnect. Returns the reply without its
     * three trailing bytes.
     */
    fun writeFirstMsg(intent: Intent?, bytes: ByteArray): ByteArray? {
        try {
            val tag = intent?.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            this.tag = tag
            this.intent = intent
            nfcBTag = NfcB.get(this.tag)
            nfcBTag?.connect()
            if (null != nfcBTag && nfcBTag!!.isConnected) {
                val transceive = nfcBTag?.transceive(bytes)
                nfcBTag?.close()
                val checkLength = 3
                val length = transceive!!.size
                val lengths = length - checkLength

                // The footer sits in the third- and second-to-last bytes, and the final byte is
                // not checked. A reply shorter than three bytes throws on this index and ends in
                // the catch, returning null.
                if (transceive[lengths] != LocalCmd.CMD_Footer[0]) {
                    return null
                }
                if (transceive[length - (checkLength - 1)] != LocalCmd.CMD_Footer[1]) {
                    return null
                }

                // Reached only after both footer checks pass, so a valid 3-byte reply gets through
                // and yields an empty array.
                if (length <= checkLength - 1) {
                    return null
                }
                // Example: a 7-byte reply with its footer at indices 4 and 5 returns bytes 0 to 3.
                val reading = ByteArray(lengths)
                System.arraycopy(transceive, 0, reading, 0, reading.size)
                return reading
            }
        } catch (e: Exception) {
            nfcBTag?.close()
            LogUtils.i("readcard", "nfc异常：" + e.message)
        }
        return null
    }

    /**
     * Sends one APDU over IsoDep and classifies the card from the reply through readCardListener.
     * On success it returns the whole raw reply, not the extracted number.
     */
    fun writeLcTMsg(intent: Intent?, bytes: ByteArray, readCardListener: ReadCardListener): ByteArray? {
        try {
            LogUtils.i("readcard", "nfc发送数据：" + CodeUtil.bytesToHexString(bytes))
            this.tag = intent?.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            this.intent = intent
            isoDep = IsoDep.get(this.tag)
            isoDep?.connect()
            if (isoDep != null && isoDep!!.isConnected) {
                val arr = isoDep?.transceive(bytes)
                isoDep?.close()
                val length = arr!!.size
                LogUtils.i("readcard", "nfc返回数据：" + CodeUtil.bytesToHexString(arr))
                // Replies of 14 bytes or fewer return null without calling the listener. Longer
                // ones must end in the two NFcCmd footer bytes.
                if (arr.size > 14) {
                    if (arr[length - 2] != NFcCmd.CMD_Footer[0])
                        return null
                    if (arr[length - 1] != NFcCmd.CMD_Footer[1])
                        return null
                    val msg = ByteArray(8)
                    // The card number is bytes 8 to 15 of the reply, hex-encoded.
                    System.arraycopy(arr, 8, msg, 0, 8)
                    val string = CodeUtil.bytesToHexString(msg)

                    LogUtils.i("readcard", "string" + string)
                    // Shadows the bytes parameter. It holds reply bytes 10 and 11, which are also
                    // the third and fourth bytes of the card number.
                    val bytes = ByteArray(2)
                    System.arraycopy(arr, 10, bytes, 0, 2)

                    val bytesToHexString = CodeUtil.bytesToHexString(bytes)
                    // "6604" means student and "6605" means old. Any other value starting with
                    // "66" is normal, and everything else is reported as a read failure while the
                    // reply is still returned.
                    if (bytesToHexString == "6604") {
                        readCardListener.onReadICCardSuccess(
                            string,
                            StatusCode.CARD_LCT_STUDENT.code
                        )
                    } else if (bytesToHexString == "6605") {
                        readCardListener.onReadICCardSuccess(
                            string,
                            StatusCode.CARD_LCT_OLD.code
                        )
                    } else if (bytesToHexString.startsWith("66")) {
                        readCardListener.onReadICCardSuccess(
                            string,
                            StatusCode.CARD_LCT_NORMAL.code
                        )
                    } else {
                        readCardListener.onReadCardState(
                            StatusCode.READCARD_FAILE.code,
                            StatusCode.READCARD_FAILE.msg
                        )
                    }
                    return arr
                }
                return null
            }
        } catch (e: Exception) {
            LogUtils.i("readcard", "nfc异常：" + e.message)
        }
        // Reached on an exception, or when IsoDep could not be obtained or connected.
        isoDep?.close()
        return null
    }

    /**
     * Sends a follow-up command on the NfcB handle kept by writeFirstMsg. Because each call closes
     * the connection, it rebuilds the handle from the stored intent and reconnects. If nfcBTag was
     * never set, it returns null.
     */
    fun writeMsg(bytes: ByteArray): ByteArray? {
        try {
            if (null != nfcBTag && !nfcBTag!!.isConnected) {
                val tag = intent?.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                this.tag = tag
                this.intent = intent
                nfcBTag = NfcB.get(this.tag)
                nfcBTag?.connect()
            }

            if (null != nfcBTag && nfcBTag!!.isConnected) {
                val transceive = nfcBTag?.transceive(bytes)
                if (transceive != null) {
                    nfcBTag?.close()
                    val checkLength = 3
                    val length = transceive.size
                    if (length < checkLength)
                        return null
                    val lengths = length - checkLength
                    if (transceive[lengths] != LocalCmd.CMD_Footer[0])
                        return null
                    if (transceive[length - (checkLength - 1)] != LocalCmd.CMD_Footer[1])
                        return null

                    var reading = transceive
                    // A reply of exactly three bytes is returned whole, footer included. Longer
                    // replies lose their last three bytes, so a 10-byte reply yields 7 bytes.
                    if (length != checkLength) {
                        reading = ByteArray(transceive.size - checkLength)
                        System.arraycopy(transceive, 0, reading, 0, lengths)
                    }
                    return reading
                }
            }
        } catch (e: Exception) {
            LogUtils.i("readcard", "nfc异常：" + e.toString())
        }
        nfcBTag?.close()
        return null
    }

    /**
     * Same flow as writeMsg, but it validates the footer against NFcCmd.CMD_Footer3 instead of
     * LocalCmd.CMD_Footer.
     */
    fun writeInitMsg(bytes: ByteArray): ByteArray? {
        try {
            if (null != nfcBTag && !nfcBTag!!.isConnected) {
                val tag = intent?.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                this.tag = tag
                this.intent = intent
                nfcBTag = NfcB.get(this.tag)
                nfcBTag?.connect()
            }

            if (null != nfcBTag && nfcBTag!!.isConnected) {
                val transceive = nfcBTag?.transceive(bytes)
                nfcBTag?.close()
                val checkLength = 3

                // A null reply makes this throw, and the catch turns that into a logged null
                // result.
                val length = transceive!!.size
                if (length < checkLength)
                    return null
                val lengths = length - checkLength
                if (transceive[lengths] != NFcCmd.CMD_Footer3[0])
                    return null
                if (transceive[length - (checkLength - 1)] != NFcCmd.CMD_Footer3[1])
                    return null

                var reading = transceive
                if (length != checkLength) {
                    reading = ByteArray(transceive.size - checkLength)
                    System.arraycopy(transceive, 0, reading, 0, lengths)
                }
                return reading
            }
        } catch (e: Exception) {
            LogUtils.i("readcard", "nfc异常：" + e.toString())
        }
        nfcBTag?.close()
        return null
    }
}
