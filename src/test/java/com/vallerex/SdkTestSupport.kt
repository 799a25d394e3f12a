package com.vallerex

import android.content.Context
import android.os.Looper
import com.vallerex.bean.IdCardData
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.readcard.ReadCardOutMethod
import com.vallerex.stubs.Card
import com.vallerex.stubs.CardReader
import com.vallerex.stubs.DecodeServer
import com.vallerex.stubs.UsbCardReader
import android.hardware.usb.UsbDevice
import android.provider.Settings
import org.junit.After
import org.junit.Before
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.ReadCardManager
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/** Records what the SDK answers, as an app's listeners would. */
class Recorder : ReadCardListener, InitListener {
    /**
     * Copy-on-write lists, so a test can read them while a callback adds an entry.
     */
    val initCodes = CopyOnWriteArrayList<Int>()
    val states = CopyOnWriteArrayList<Pair<Int, String?>>()
    val idCards = CopyOnWriteArrayList<IdCardData>()
    val icCards = CopyOnWriteArrayList<Pair<String, Int>>()

    override fun onResponse(code: Int) { initCodes.add(code) }
    override fun onReadCardState(code: Int, msg: String?) { states.add(code to msg) }
    override fun onReadIDCardSuccess(idCardData: IdCardData) { idCards.add(idCardData) }
    override fun onReadICCardSuccess(uid: String, type: Int) { icCards.add(uid to type) }
}

/** Each test starts from a fresh app: the SDK's singletons forget the previous test's application. */
fun freshApp(): Context {
    // Reflection on a private static field, so renaming appContextRef breaks every test here.
    val ref = ReadCardManager::class.java.getDeclaredField("appContextRef")
    ref.isAccessible = true
    ref.set(null, WeakReference<Context>(null))
    // Constant fields are global and outlive a test; these reset what tests expect, e.g.
    // readCardDeviceid answering "zrgk" before any init.
    Constant.SNH = "zrgk"
    Constant.decodeImageType = DecodeImageType.LOCAL_DECODE
    return RuntimeEnvironment.getApplication()
}

/** Stops reading and waits for the SDK's reading threads to end, so that none outlives its test. */
fun stop(manager: ReadCardOutMethod) {
    val sdk = manager.getNSdk()
    manager.readCardStop()
    // Each ExecutorService field of the SDK is shut down and awaited up to 10 s; a null SDK gives
    // no fields, so nothing is awaited.
    for (field in sdk?.javaClass?.declaredFields.orEmpty().filter { ExecutorService::class.java.isAssignableFrom(it.type) }) {
        field.isAccessible = true
        (field.get(sdk) as ExecutorService).apply { shutdown() }.awaitTermination(10, TimeUnit.SECONDS)
    }
}

/** Runs the main looper (where the SDK posts its answers) until [done] holds. */
fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        // Runs every task already posted to the main looper; without it, answers posted there
        // never reach the recorder.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // Gives the SDK's own threads time between checks.
        Thread.sleep(10)
    }
    // Reached after timeoutMs, 20 s by default, with done() never true.
    fail("timed out waiting")
}

/** An app that reads, by [type], through the stand-in card reader and decode server. */
abstract class AppFixture(private val type: ReadCardType = ReadCardType.USB) {
    /**
     * JUnit makes a new fixture per test, so each test gets its own server port, reader and
     * recorder.
     */
    val server = DecodeServer()
    val reader = CardReader(usb = true)
    val recorder = Recorder()
    /**
     * Paths are relative to the working directory the tests run in.
     */
    val zhangSan = Card.load("stubs/cards/zhang_san.txt")
    val liSi = Card.load("stubs/cards/li_si.txt")
    lateinit var context: Context
    lateinit var manager: ReadCardOutMethod

    @Before
    fun setUpApp() {
        context = freshApp()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        // The SDK is pointed at the local decode server on its own port.
        manager = ReadCardManager.builder(context).buildReadCardType(type)
            .buildAppId("app-1").buildIpAndPort("127.0.0.1", server.port).buildCreate()
    }

    @After
    fun tearDownApp() {
        stop(manager)
        server.close()
    }

    fun initReader(hasPermission: Boolean = true): UsbDevice {
        val device = UsbCardReader.attach(context, reader, hasPermission)
        manager.readCardInit(recorder)
        // Without permission init answers nothing yet, so there is nothing to wait for.
        if (hasPermission) waitUntil { StatusCode.ININ_OK.code in recorder.initCodes }
        return device
    }

    /** Places [card] on the reader and waits for the ID card the SDK answers. */
    fun read(card: Card): IdCardData {
        // Counting from the current size lets a repeat of the same card still count as a new
        // answer.
        val before = recorder.idCards.size
        reader.place(card)
        waitUntil { recorder.idCards.size > before }
        return recorder.idCards.last()
    }
}
