/*
 * Single entry point for card reading, shared by all callers through one instance.
 * builder(context) stores a weak reference to the application context and initializes MMKV once.
 * The build* methods then write their settings into process-wide Constant fields, and buildCreate
 * returns that same instance. The settings must be in place before readCardInit runs, because
 * readCardInit picks an SDK implementation from Constant.READCARD_TYPE and records whether
 * initialization succeeded. Every start method checks that result first and then passes the call
 * on to the chosen SDK.
 */
package com.vallerex.readcard

import android.content.Context
import android.content.Intent

import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.INSdk
import com.vallerex.local.NSdkFactory
import com.vallerex.utils.LogUtils

import java.io.File
import java.lang.ref.WeakReference

class ReadCardManager: ReadSettingBuilder(), ReadCardOutMethod {

    /**
     * Written only by the init callbacks and never cleared by readCardStop, so a single successful
     * init lets later starts through until a later init reports a non-OK code.
     */
    private var initSuccess = false
    /**
     * Replaced on each init call; the start and stop methods always act on the most recently
     * created implementation.
     */
    private var sdk: INSdk? = null

    override fun readCardDeviceid(): String {
        return Constant.SNH
    }
    override fun readCardType(): ReadCardType {
        return Constant.READCARD_TYPE
    }
    override fun getNSdk(): INSdk? {
        return sdk
    }

    @Synchronized
    override fun readCardInit(initListener: InitListener?) {
        // When the type is neither USB nor NFC, sdk is not reassigned and keeps its earlier value.
        // The SERIALPORT check below still sends that case to the failure branch.
        val type = Constant.READCARD_TYPE.codeType
        if (type == ReadCardType.USB.codeType) {
            sdk = NSdkFactory.USBSdkImpl()
        } else if (type == ReadCardType.NFC.codeType) {
            sdk = NSdkFactory.NFCSdkImpl()
        }
        val context = appContextRef.get()
        val nSdk = sdk
        if (context != null && nSdk != null && type != ReadCardType.SERIALPORT.codeType) {
            nSdk.readCardInitNFCAndUSB(context, Constant.APPID, Constant.SOCKETIP, Constant.PORT, object : InitListener{
                override fun onResponse(code: Int) {
                    // The flag is set before the caller's listener runs, so the caller can start
                    // reading from inside onResponse.
                    initSuccess = (code == StatusCode.ININ_OK.code)
                    initListener?.onResponse(code)
                }
            })
        } else {
            // This path is taken when builder was never called, because the context is null, or
            // when the type is SERIALPORT.
            initListener?.onResponse(StatusCode.ININ_FAILE.code) // 串口须用readCardInit(device, baudrate, initListener)
        }
    }

    @Synchronized
    override fun readCardInit(device: File, baudrate: Int, initListener: InitListener?) {
        // Serial-port init always creates a new implementation, whatever Constant.READCARD_TYPE
        // holds. When no context is held, the method returns without calling the listener.
        sdk = NSdkFactory.SerialPortSdkImpl()
        val context = appContextRef.get()
        val nSdk = sdk
        if (context != null && nSdk != null) {
            nSdk.readCardInitSerialPort(context, Constant.APPID , device, baudrate, Constant.SOCKETIP, Constant.PORT, object : InitListener{
                override fun onResponse(code: Int) {
                    initSuccess = (code == StatusCode.ININ_OK.code)
                    initListener?.onResponse(code)
                }
            })
        }
    }

    @Synchronized
    override fun readCardStart(intent: Intent, readCardListener: ReadCardListener) {
        // Init must have reported ININ_OK first; otherwise the listener gets READCARD_FAILE with
        // the init-failure message.
        if (!initSuccess) {
            readCardListener.onReadCardState(
                StatusCode.READCARD_FAILE.code,
                StatusCode.ININ_FAILE.msg
            )
            return
        }
        val context = appContextRef.get()
        val nSdk = sdk
        // If the context or SDK is missing, nothing is started and the listener is not called.
        if (context != null && nSdk != null) {
            nSdk.readCardStart(context, intent, readCardListener)
        }
    }

    @Synchronized
    override fun readCardStart(readCardListener: ReadCardListener) {
        if (!initSuccess) {
            readCardListener.onReadCardState(
                StatusCode.READCARD_FAILE.code,
                StatusCode.ININ_FAILE.msg
            )
            return
        }
        val readcardType = Constant.READCARD_TYPE
        // Continuous reading is accepted only for USB and serial port; NFC gets a failure state
        // instead.
        if (readcardType == ReadCardType.USB || readcardType == ReadCardType.SERIALPORT) {
            val context = appContextRef.get()
            val nSdk = sdk
            if (context != null && nSdk != null) {
                nSdk.readCardStart(context, readCardListener)
            }
        } else {
            readCardListener.onReadCardState(
                StatusCode.READCARD_FAILE.code,
                "当前读卡类型不支持循环读卡"
            )
        }
    }

    @Synchronized
    override fun readCardOnceStart(readCardListener: ReadCardListener) {
        if (!initSuccess) {
            readCardListener.onReadCardState(
                StatusCode.READCARD_FAILE.code,
                StatusCode.ININ_FAILE.msg
            )
            return
        }
        val readcardType = Constant.READCARD_TYPE
        // Single reading is accepted only for USB.
        if (readcardType == ReadCardType.USB) {
            val context = appContextRef.get()
            val nSdk = sdk
            if (context != null && nSdk != null) {
                nSdk.readCardOnceStart(context, readCardListener)
            }
        } else {
            readCardListener.onReadCardState(
                StatusCode.READCARD_FAILE.code,
                "当前读卡类型不支持单次读卡"
            )
        }
    }

    @Synchronized
    override fun readCardStop() {
        // Does nothing if no init has created an SDK yet.
        sdk?.readCardStop()
    }

    override fun buildReadCardType(readCardType: ReadCardType): ReadSettingBuilder {
        // The build* setters change global Constant fields, not fields of this instance. For the
        // reader type, only a later readCardInit picks up the change.
        Constant.READCARD_TYPE = readCardType
        return this@ReadCardManager
    }

    override fun buildDecodeImageType(decodeImageType: DecodeImageType): ReadSettingBuilder{
        Constant.decodeImageType = decodeImageType
        return this@ReadCardManager
    }

    override fun buildOpenLog(openLog: Boolean, path: String): ReadSettingBuilder {
        LogUtils.isLogToFile(openLog, appContextRef.get())
        LogUtils.setLogPath(path)
        SpManager.isLogSaveFile = openLog
        return this@ReadCardManager
    }

    override fun buildOpenSound(openSound: Boolean): ReadSettingBuilder {
        Constant.OPEN_VOICE = openSound
        return this@ReadCardManager
    }

    override fun buildAppId(appid: String): ReadSettingBuilder {
        // An empty appid leaves the previous value unchanged.
        if (appid.isNotEmpty()) {
            Constant.APPID = appid
        }
        return this@ReadCardManager
    }

    override fun buildIpAndPort(ip: String, port: Int): ReadSettingBuilder {
        // An empty ip makes the call ignore the port as well.
        if (ip.isNotEmpty()) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
        }
        return this@ReadCardManager
    }

    override fun buildCreate(): ReadCardOutMethod {
        // Returns the same singleton that builder returned, so the settings object and the reader
        // are one object.
        return instance
    }

    companion object {

        /**
         * Weak, and it holds only the application context, so this static field does not keep an
         * activity alive.
         */
        private var appContextRef: WeakReference<Context> = WeakReference(null)

        private val instance: ReadCardManager = ReadCardManager()

        fun builder(context: Context): ReadSettingBuilder {
            // Only the first builder call stores the context and initializes MMKV; later calls
            // reuse them even if a different context is passed.
            if (appContextRef.get() == null) {
                appContextRef = WeakReference(context.applicationContext)
                MmkvManager.init(context, false)
            }
            return instance
        }
    }
}
