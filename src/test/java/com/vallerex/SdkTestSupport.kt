package com.vallerex

import android.content.Context
import android.os.Looper
import com.vallerex.bean.IdCardData
import com.vallerex.constants.Constant
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.ReadCardManager
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/** Records what the SDK answers, as an app's listeners would. */
class Recorder : ReadCardListener, InitListener {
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
    val ref = ReadCardManager::class.java.getDeclaredField("appContextRef")
    ref.isAccessible = true
    ref.set(null, WeakReference<Context>(null))
    Constant.SNH = "zrgk"
    return RuntimeEnvironment.getApplication()
}

/** Runs the main looper (where the SDK posts its answers) until [done] holds. */
fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out waiting")
}
