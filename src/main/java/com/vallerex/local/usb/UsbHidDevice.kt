/*
 * Finds an attached USB card reader by vendor and product id, gets permission for it, claims its
 * HID interface and picks one interrupt IN and one interrupt OUT endpoint, then trades 64-byte
 * packets with it. The path is initDevice, then findDevice, getUsbDevice, ensurePermission and
 * getChannle, each storing what it finds in the shared fields that the next step reads. The write
 * and read helpers use those fields, so they only work after getChannle has set the connection and
 * endpoints. Callers reach one shared instance through the companion object.
 */
package com.vallerex.local.usb

import android.annotation.TargetApi
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.CodeUtil
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils

class UsbHidDevice {
    var usbManager: UsbManager? = null
    var usbDevice: UsbDevice? = null
    var usbInterface: UsbInterface? = null
    var readEndpoint: UsbEndpoint? = null
    var writeEndpoint: UsbEndpoint? = null
    /**
     * Set by getChannle and cleared by closeUsb; most helpers call it through a safe call, so with
     * no connection they skip the transfer instead of failing.
     */
    var usbConnection: UsbDeviceConnection? = null
    /**
     * Becomes the first part of Constant.SNH, so it must be set before getChannle runs.
     */
    private var appId: String = ""
    /**
     * Action of the broadcast that requestPermission sends back with the user's answer.
     */
    val ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"
    /**
     * Gets a StatusCode code for each failure path and ININ_OK on success.
     */
    private var initListener: InitListener? = null


    /**
     * A Kotlin object is built on first access, so the single device is made when instance is
     * first read.
     */
    private object SingletonHolder {
        val device = UsbHidDevice()
    }

    /**
     * Each failure reports its own status code and returns, and any exception is reported as
     * USB_SYSYTEMREEOE_CODE.
     */
    fun findDevice(context: Context) {
        try {
            LogUtils.i("readcard", "naaaaaaaaaaaaaaaaaa.....")
            //获取UsbManager

            usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            if (usbManager == null) {
                initListener?.onResponse(StatusCode.USB_NOSERVICE_CODE.code)
                LogUtils.e("readcard", "no usb service.....")
                return
            }
            val devices = usbManager?.deviceList
            if (devices == null) {
                initListener?.onResponse(StatusCode.USB_NODEVICE_CODE.code)
                LogUtils.e("readcard", "devices == null")
                return
            }

                // find returns only the first match in the map's iteration order, so with two
                // matching readers attached only one is used.
                val usbDevice: UsbDevice? =  devices.values.find  {
                    (it.vendorId == Constant.USB_VID && it.productId == Constant.USB_PID)
                }
                if (usbDevice == null) {
                    initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                    LogUtils.i("readcard", "没有读卡设备")
                    return
                }
                // Stored in the field because ensurePermission and getChannle read the field, not
                // this local.
                this.usbDevice = usbDevice
                getUsbDevice(context)
        }catch (e:Exception){
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard","获取设备异常" + e.message)
        }
    }

    /**
     * When permission is missing, the request is sent and nothing is opened, so getChannle must be
     * reached again after the user grants it.
     */
    fun getUsbDevice(context: Context) {
        if (ensurePermission(context)) {
            getChannle(context)
        }
    }

    fun getChannle(context: Context?) {
        try {
            val usbDevice = usbDevice ?: return
            // The field is overwritten for every interface checked, so after the loop it holds the
            // last one examined.
            for (i: Int in 0 until usbDevice.interfaceCount) {
                this.usbInterface = usbDevice.getInterface(i)
                val usbInterface = this.usbInterface ?: continue
                if (usbInterface.interfaceClass != UsbConstants.USB_CLASS_HID) {
                    continue
                }
                /**
                 * 初始化读取接口
                 */
                this.usbConnection = usbManager?.openDevice(this.usbDevice)
                // openDevice can return null; that interface is then skipped.
                val usbConnection = this.usbConnection ?: continue
                /**
                 * 声明使用此接口独占使用
                 */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    usbConnection.setInterface(usbInterface)
                }

                // With force set to true, any kernel driver is detached from the interface before
                // claiming it.
                if (usbConnection.claimInterface(usbInterface, true)) {
                    /**
                     * 初始化读取输入接口
                     */
                    for (j in 0 until usbInterface.endpointCount) {
                        val usbEndpoint = usbInterface.getEndpoint(j)
                        val direction = usbEndpoint.direction
                        val type = usbEndpoint.type
                        // The null checks keep the first matching endpoint and any endpoint
                        // already set by an earlier call.
                        if (null == readEndpoint && direction == UsbConstants.USB_DIR_IN && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                            readEndpoint = usbEndpoint
                        }
                        if (null == writeEndpoint && direction == UsbConstants.USB_DIR_OUT && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                            writeEndpoint = usbEndpoint
                        }
                    }
                    // Both directions are needed; otherwise the connection is closed and the next
                    // interface is tried.
                    if (readEndpoint == null || writeEndpoint == null) {
                        initListener?.onResponse(StatusCode.USB_NOCHANNLE_CODE.code)
                        LogUtils.e("readcard", "usb通道打开失败")
                        usbConnection.close()
                        continue
                    } else {
                        Constant.OPEN_USB = true
                        LogUtils.i("readcard", "设备初始化成功" + Constant.SNH)
                        // SNH only holds "&" once it has been built, so the serial number is read
                        // from the device just once. For example, an appId of A gives A&<hex
                        // serial>&<device id>.
                        if (!Constant.SNH.contains("&")){
                            //  获取硬件软件序列号
                            usbWriteMsg(LocalCmd.CMD_ReadSerialNumber)
                            // An empty string here, on a failed read, still gives an SNH with an
                            // empty middle part.
                            val hardWareNumber = usbReadNumberMsg(64)
                            // A null context throws here, and the catch below reports it as a
                            // system error.
                            val sdkNumber = DevicesUtils.getDeviceId(context!!)
                            Constant.hardwareNumber = hardWareNumber
                            Constant.SNH = appId + "&" + hardWareNumber + "&" + sdkNumber
                            SpManager.SNH = Constant.SNH
                        }
                       // ININ_OK is sent before card search starts, and a missing app context or
                       // nSdk then returns without any further report.
                       initListener?.onResponse(StatusCode.ININ_OK.code)
                        // 启动寻卡
                        val appContext = MmkvManager.context.get() ?: return
                        val nSdk = ReadCardManager.builder(appContext).buildCreate().getNSdk() ?: return
                        nSdk.usbOpenReadCard()
                        // Returns after the first interface that works, so later interfaces are
                        // not examined.
                        return
                    }
                } else  {
                    // The claim failed; the connection is closed and the loop goes on.
                    initListener?.onResponse(StatusCode.USB_NOINTERFACE_CODE.code)
                    LogUtils.e("readcard", "没有找到 USB 设备接口")
                    usbConnection.close()
                }

            }
        }catch (e:Exception){
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard","获取数据流异常" + e.message)
        }
    }
    /**
     * 向USB写入消息
     */
    fun usbWriteMsg(bytes: ByteArray): ByteArray? {

        LogUtils.i("readcard","usb写入数据")

        // The command is zero-padded into one 64-byte packet; a command longer than 64 bytes makes
        // arraycopy throw. The padded packet is returned, not the reply, and null only when the
        // transfer returns -1.
        val packet = ByteArray(64)
        System.arraycopy(bytes, 0, packet, 0, bytes.size)
        val bulkTransfer =
            usbConnection?.bulkTransfer(writeEndpoint, packet, packet.size, 400)
        if (null != bulkTransfer && bulkTransfer == -1) {
            LogUtils.i("readcard","usb写入数据异常")
            return null
        }
        LogUtils.i("readcard","usb写入数据返回长度:" + bulkTransfer)
        return packet
    }
    /**
     * 读取uid命令
     */
    fun usbReadUidMsg(length: Int): ByteArray? {
        // The reply must start with the first two bytes of cmd_Uid_OK, so length must be at least
        // 2.
        val bytes = ByteArray(length)
        val bulkTransfer = usbConnection?.bulkTransfer(readEndpoint, bytes, length, 1000)
        LogUtils.i("readcard","usb返回数据：" + CodeUtil.bytesToHexString(bytes))
        if (null != bulkTransfer && bulkTransfer == -1) {
            LogUtils.i("readcard","usb返回数据异常5：")
            return null
        } else {
            if (bytes[0] != LocalCmd.cmd_Uid_OK[0] || bytes[1] != LocalCmd.cmd_Uid_OK[1]) {
                return null
            }
            return bytes
        }
    }
    /**
     * 读取启动读写器命令
     */
    fun usbReadFirstMsg(length: Int): ByteArray? {
        // Returns the buffer on any result except -1, so bytes not filled by a short read stay
        // zero.
        val bytes = ByteArray(length)
        val bulkTransfer = usbConnection?.bulkTransfer(readEndpoint, bytes, length, 1000)
        LogUtils.i("readcard","usb返回数据：" + CodeUtil.bytesToHexString(bytes))
        if (null != bulkTransfer && bulkTransfer == -1) {
            LogUtils.i("readcard","usb返回数据异常5：")
            return null
        }
        return bytes
    }

  /**
     * 读取序列号
     */
    fun usbReadNumberMsg(length: Int):String {
        // Needs length of at least 8; the reply must start with the first two bytes of
        // CMD_CheckSerialNumber, and bytes 2 through 7 become the hex serial.
        val bytes = ByteArray(length)
        val bulkTransfer = usbConnection?.bulkTransfer(readEndpoint, bytes, length, 1000)
        LogUtils.i("readcard","usb返回数据：" + CodeUtil.bytesToHexString(bytes))
        if (null != bulkTransfer && bulkTransfer == -1) {
            LogUtils.i("readcard","usb返回数据异常4：")
            return ""
        } else {
            if (bytes[0] != LocalCmd.CMD_CheckSerialNumber[0] || bytes[1] != LocalCmd.CMD_CheckSerialNumber[1]) {
                return  ""
            } else {
                val number = ByteArray(6)
                System.arraycopy(bytes, 2, number, 0, 6);
                return CodeUtil.bytesToHexString(number)
            }
        }
    }
  /**
     * 读取寻卡命令
     */
    fun usbReadFindCardMsg(length: Int): ByteArray? {
        val bytes = ByteArray(length)
        // The transfer result is ignored; since the buffer starts zeroed, a failed read is caught
        // only when byte 0 differs from CMD_AutoScan_ID_OK[0].
        usbConnection?.bulkTransfer(readEndpoint, bytes, length, 500)
        LogUtils.i("readcard","usb返回数据：" + CodeUtil.bytesToHexString(bytes))
        if (bytes[0] != LocalCmd.CMD_AutoScan_ID_OK[0]) {
            LogUtils.i("readcard","usb寻卡失败：")
            return null
        }else{
            LogUtils.i("readcard","usb寻卡成功：")
        }
        return bytes
    }


    /**
     * 读取消息
     */
    fun usbReadMsg(length: Int): ByteArray? {
        val bytes = ByteArray(length)
        val bulkTransfer = usbConnection?.bulkTransfer(readEndpoint, bytes, length, 500)
        LogUtils.i("readcard","usb返回数据：" + CodeUtil.bytesToHexString(bytes))

        if (null != bulkTransfer && bulkTransfer == -1) {
            LogUtils.i("readcard","usb返回数据异常1：")
            return null
        }
        return bytes
    }

    /**
     * 读取并丢弃一包数据
     */
    fun usbReadOtherMsg(){
        LogUtils.i("readcard","本地数据重置")
        // Reads one packet with a short 150 ms timeout and drops it, clearing a pending reply
        // before the next command.
        val bytes = ByteArray(64)
        usbConnection?.bulkTransfer(readEndpoint, bytes, 64, 150)
    }
    /**
     * 读取消息，按每包60字节有效数据拼接
     */
    fun usbReadSectorMsg(length: Int): ByteArray? {
        // Each 64-byte packet carries 60 data bytes. For length 150, packets fill offsets 0, 60
        // and 120, the last copying 30 bytes; sum_len reaches 180 and the loop stops after three
        // reads.
        val bytes_all = ByteArray(length)
        var sum_len = 0
        var len  = 0
        while (sum_len < length){
            val bytes = ByteArray(64)
            // Uses !! unlike the other helpers, so with no connection this throws instead of
            // skipping.
            val bulkTransfer = usbConnection!!.bulkTransfer(readEndpoint, bytes, 64, 500)
            // A negative result drops any data gathered so far.
            if (bulkTransfer <0){
                LogUtils.i("readcard","usb返回数据异常：")
                return null
            }
            if (length - sum_len > 60){
                System.arraycopy(bytes, 0, bytes_all, len*60, bytes.size - 4);
            }else{
                System.arraycopy(bytes, 0, bytes_all, len*60, length - sum_len);
            }
            sum_len += 60
            len ++
        }
        LogUtils.i("readcard","usb返回数据：" + CodeUtil.bytesToHexString(bytes_all))
        return bytes_all
    }


    /**
     * Releases and claims the interface again on the same connection; the endpoint scan fills only
     * null endpoints, so the ones already found are kept. Errors are only logged.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun restartUsb() {
        try {
            usbInterface?.let {
                usbConnection?.releaseInterface(it)
                usbConnection?.let { connection ->
                    connection.setInterface(usbInterface)
                    if (connection.claimInterface(usbInterface, true)) {
                        /**
                         * 初始化读取输入接口
                         */
                        for (j in 0 until it.endpointCount) {
                            val usbEndpoint = it.getEndpoint(j)
                            val direction = usbEndpoint.direction
                            val type = usbEndpoint.type
                            if (null == readEndpoint && direction == UsbConstants.USB_DIR_IN && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                readEndpoint = usbEndpoint
                            }
                            if (null == writeEndpoint && direction == UsbConstants.USB_DIR_OUT && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                writeEndpoint = usbEndpoint
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.i("readcard","关闭读卡异常")
        }
    }

    /**
     * Interface and endpoint fields are left as they are; only the connection is cleared.
     */
    fun closeUsb() {
        usbConnection?.releaseInterface(usbInterface)
        usbConnection?.close()
        usbConnection = null
    }

    /**
     * Stores appId and listener before findDevice, since the search reports through the listener
     * and getChannle builds SNH from appId.
     */
    fun initDevice(context: Context, appid: String, initListener: InitListener?) {
        this.appId = appid
        this.initListener = initListener
        BoardCastUtils.registUsbBoard(context)
        findDevice(context)
    }

 // 获取权限
    fun ensurePermission(context: Context): Boolean {
        // With no UsbManager, permission is treated as granted.
        val hasPermission = usbManager?.hasPermission(usbDevice) ?: true
        if (!hasPermission) {
            val flags = 0
            val mPermissionIntent =
                PendingIntent.getBroadcast(context, 0, Intent(ACTION_USB_PERMISSION), flags)
            // The answer arrives later as an ACTION_USB_PERMISSION broadcast; this returns false
            // at once.
            usbManager?.requestPermission(usbDevice, mPermissionIntent)
            return false
        }
        return true
    }
    companion object{
        /**
         * JvmName lets Java callers use instance(); getInstance returns the same object.
         */
        val instance: UsbHidDevice
            @JvmName("instance") get() = SingletonHolder.device

        fun getInstance(): UsbHidDevice = instance
    }
}
