/*
 * Example: an app that reads cards through the SDK, run under Robolectric (the Android host) against
 * the stand-ins of stubs/ (decode server, card reader, cards). Run it with
 *   mvn -B -q test -Dtest=ReadCardExample -Dtype=USB -Dcards=stubs/cards/zhang_san.txt,stubs/cards/li_si.txt,stubs/cards/ic_card.txt
 * -Dtype=NFC reads each card file as a tag in the phone's NFC field (a SIM card through SimCardReader);
 * -Dtype=SERIALPORT places them on a reader behind a pseudo-terminal (Debian's socat).
 */
import android.os.Looper
import android.provider.Settings
import com.vallerex.bean.IdCardData
import com.vallerex.enums.ReadCardType
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.utils.SimCardReader
import com.vallerex.stubs.Card
import com.vallerex.stubs.CardReader
import com.vallerex.stubs.DecodeServer
import com.vallerex.stubs.NfcCardTag
import com.vallerex.stubs.SerialCardReader
import com.vallerex.stubs.UsbCardReader
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReadCardExample {
    @Volatile
    private var cardsRead = 0

    @Volatile
    private var initialized = false

    private val listener = object : ReadCardListener, InitListener {
        override fun onResponse(code: Int) {
            println("初始化: $code")
            initialized = true
        }

        override fun onReadCardState(code: Int, msg: String?) = println("状态: $code $msg")

        override fun onReadIDCardSuccess(idCardData: IdCardData) {
            with(idCardData) {
                println("身份证: 姓名 $name, 性别 $sex, 民族 $nation, 出生 $birthday, 住址 $address, 号码 $id, 签发机关 $issue, 有效期 $startDate-$endDate")
                println("照片: " + (bitmap?.let { "${it.width}x${it.height}" } ?: "无"))
            }
            cardsRead++
        }

        override fun onReadICCardSuccess(uid: String, type: Int) {
            println("其他卡: $uid 类型 $type")
            cardsRead++
        }
    }

    @Test
    fun readCards() {
        val type = ReadCardType.valueOf(System.getProperty("type", "USB"))
        val cards = System.getProperty("cards", "stubs/cards/zhang_san.txt,stubs/cards/li_si.txt,stubs/cards/ic_card.txt")
            .split(",").map { Card.load(it.trim()) }
        val context = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c") // as a real device has
        DecodeServer().use { server ->
            val reader = CardReader(usb = true)
            val serial = if (type == ReadCardType.SERIALPORT) SerialCardReader() else null
            if (type == ReadCardType.USB) UsbCardReader.attach(context, reader)
            val sdk = ReadCardManager.builder(context).buildReadCardType(type).buildAppId("example")
                .buildIpAndPort("127.0.0.1", server.port).buildCreate()
            if (serial != null) sdk.readCardInit(File(serial.devicePath), 115200, listener) else sdk.readCardInit(listener)
            waitFor { initialized }
            if (type != ReadCardType.NFC) sdk.readCardStart(listener)
            for ((index, card) in cards.withIndex()) {
                when {
                    type == ReadCardType.USB -> reader.place(card)
                    serial != null -> serial.place(card)
                    card.kind == "sim" -> SimCardReader.load(NfcCardTag(card).tag, listener)
                    else -> sdk.readCardStart(NfcCardTag(card).intent(), listener)
                }
                waitFor { cardsRead > index }
            }
            sdk.readCardStop()
            serial?.close()
        }
    }

    /** Lets the main looper deliver the SDK's answers until [done], for 30 seconds at most. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
