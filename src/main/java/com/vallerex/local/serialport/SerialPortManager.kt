/*
 * Opens a serial device through native code and then, on an IO coroutine, runs a handshake that
 * reads the card reader's serial number into shared constants. If the process lacks read or write
 * access, it first grants it through su. The result goes to the InitListener, and
 * Constant.OPEN_SERIALPORT is updated to match. The read helpers wrap NativeUtils.readData, which
 * fills a buffer and returns a status: 0 means data arrived, -1 reports serialPortError to the
 * card SDK, and -2 gives an empty result. serialPortFd is the shared handle; reads and writes go
 * through NativeUtils rather than this field.
 */
package com.vallerex.local.serialport

import android.content.Context
import android.text.TextUtils
import com.vallerex.cache.MmkvManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.StatusCode
import com.vallerex.extentions.RxLifeScope
import com.vallerex.jni.NativeUtils
import com.vallerex.listener.InitListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.utils.CodeUtil
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import java.io.File
import java.io.FileDescriptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SerialPortManager {
    /**
     * Exposed as a plain static field, so Java callers can read it directly, alongside the
     * getMFd/setMFd accessors.
     */
    @JvmField
    var serialPortFd: FileDescriptor? = null

    fun getMFd():FileDescriptor? = serialPortFd

    fun setMFd(serialFd:FileDescriptor?){
        serialPortFd = serialFd
    }

    /**
     * 初始化串口
     */
    fun initSerialPort(context: Context,device: File,baudrate: Int,flags: Int,initListener: InitListener?) {
        try {
            if (!device.canRead() || !device.canWrite()) {
                // Runs only when the file lacks access; the chmod goes through a root shell, so a
                // device without su ends in the exception path below.
                val process = Runtime.getRuntime().exec("/system/bin/su")
                val cmd = "chmod 666 " + device.absolutePath + "\n" + "exit\n"
                process.outputStream.write(cmd.toByteArray())
                process.outputStream.close() // 刷出命令并关闭su的输入，su才会执行并退出
                val exitCode = process.waitFor()
                process.destroy() // 关闭su进程的输入输出流
                // Rechecks access after chmod, because su can exit with 0 without actually
                // changing the permissions.
                if (exitCode != 0 || !device.canRead() || !device.canWrite()) {
                    Constant.OPEN_SERIALPORT = false
                    initListener?.onResponse(StatusCode.ININ_FAILE.code)
                    return
                }
            }
            // A null descriptor from the native open is handled as a failed init, the same as a
            // permission failure.
            serialPortFd = NativeUtils.openSerialport(
                context,
                device.absolutePath,
                baudrate,
                flags
            )
            if (serialPortFd == null) {
                Constant.OPEN_SERIALPORT = false
                initListener?.onResponse(StatusCode.ININ_FAILE.code)
                return
            }
            //串口打开成功后，读取串口设备号
            RxLifeScope().launch {
                // Reads below block until the device answers, so they stay off the caller's
                // thread. Success is reported only later, after initSerialPort has already
                // returned.
                withContext(Dispatchers.IO) {
                    // "&" in SNH marks that the serial number was already appended, so repeat
                    // inits skip the handshake. For example, "X" becomes "X&<num>&<androidId>" on
                    // the first call, and the next call sees "&" and skips it.
                    if (!Constant.SNH.contains("&")){
                        writeMsg(LocalCmd.CMD_CloseAutoScan)
                        // Only the presence of a reply is checked; its content is not inspected.
                        val bclose = readInitMsg(60)
                        if (bclose == null){
                            initListener?.onResponse(StatusCode.SERIALPORT_DATA_ERROR.code)
                            return@withContext
                        }
                        writeMsg(LocalCmd.CMD_ReadSerialNumber)
                        val num = readNumberMsg(60)
                        if (TextUtils.isEmpty(num)){
                            initListener?.onResponse(StatusCode.SERIALPORT_DATA_ERROR.code)
                            return@withContext
                        }
                        Constant.hardwareNumber = num
                        val androidId = DevicesUtils.getDeviceId(context)
                        Constant.SNH += "&$num&$androidId"
                    }

                    // Exceptions thrown inside this coroutine are not caught by the surrounding
                    // try/catch, which only covers the synchronous part.
                    Constant.OPEN_SERIALPORT = true
                    initListener?.onResponse(StatusCode.ININ_OK.code)
                    MmkvManager.context.get()?.let { context ->
                        ReadCardManager.builder(context).buildCreate().getNSdk()?.serialPortOpenReadCard()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Constant.OPEN_SERIALPORT = false
            initListener?.onResponse(StatusCode.ININ_FAILE.code)
        }
    }

    /**
     * 串口写入数据
     */
    fun writeMsg(bytes: ByteArray):ByteArray{
        LogUtils.i("readcard", "串口写入数据" + CodeUtil.bytesToHexString(bytes))
        NativeUtils.writeData(bytes)
        return bytes
    }

    /**
     * 获取读卡器序列号
     * @param size  返回指令长度
     */
    fun readNumberMsg(size: Int): String{
        val bytes = ByteArray(size)
        val ret = NativeUtils.readData(1, bytes)
        when(ret){
            0->{
                LogUtils.i("readcard", "串口读取卡号返回数据：" + CodeUtil.bytesToHexString(bytes))
                // A reply counts as a serial number only if its first two bytes equal the
                // CMD_CheckSerialNumber header. Bytes 2 to 7 then become a 12-character hex
                // string, which needs size of at least 8.
                return if (bytes[0] == LocalCmd.CMD_CheckSerialNumber[0] && bytes[1] == LocalCmd.CMD_CheckSerialNumber[1]){
                    val msg = ByteArray(6)
                    System.arraycopy(bytes, 2, msg, 0, 6)
                    CodeUtil.bytesToHexString(msg)
                }else{
                    ""
                }
            }
            -1->{
                // This status falls out of the when after notifying the SDK, so the method still
                // returns "" below.
                LogUtils.i("readcard", "串口读取卡号返回失败2：")
                MmkvManager.context.get()?.let { context ->
                    ReadCardManager.builder(context).buildCreate().getNSdk()?.serialPortError()//串口读取错误
                }
            }
            -2->{
                LogUtils.i("readcard", "串口读取卡号返回失败3：")
                return ""
            }
        }

        LogUtils.i("readcard", "串口读取卡号返回失败4：")
        return ""
    }

    /**
     * 串口寻找读卡器指令
     * @param size  返回指令长度
     */
    fun readFindCardMsg(size: Int):ByteArray?{
        val bytes = ByteArray(size)
        // Passes 5 where the other reads pass 1.
        val ret = NativeUtils.readData(5, bytes)
        when(ret){
            0->{
                LogUtils.i("readcard", "串口寻到卡返回数据：" + CodeUtil.bytesToHexString(bytes))
                // Only the first byte is compared with CMD_AutoScan_ID_OK; the rest of the buffer
                // is returned unchecked.
                if (bytes[0] == LocalCmd.CMD_AutoScan_ID_OK[0]){
                    LogUtils.i("readcard", "串口寻卡返回正常数据：")
                    return bytes
                }else{
                    LogUtils.i("readcard", "串口寻卡返回错误数据：")
                    return null
                }
            }
            -1->{
                LogUtils.i("readcard", "2")
                MmkvManager.context.get()?.let { context ->
                    ReadCardManager.builder(context).buildCreate().getNSdk()?.serialPortError()//串口读取错误
                }
            }
            -2->{
                LogUtils.i("readcard", "3")
                return null
            }
        }
        LogUtils.i("readcard", "5")
        return null
    }

    /**
     * 读取串口返回的数据
     * @param size  返回指令长度
     */
    fun readMsg(size: Int):ByteArray?{
        // Returns the whole buffer on status 0, including any bytes the device did not fill, which
        // stay 0.
        val bytes = ByteArray(size)
        val ret = NativeUtils.readData(1, bytes)
        when(ret){
            0->{
                LogUtils.i("readcard", "串口返回数据：" + CodeUtil.bytesToHexString(bytes))
                return bytes
            }
            -1->{
                LogUtils.i("readcard", "1")
                MmkvManager.context.get()?.let { context ->
                    ReadCardManager.builder(context).buildCreate().getNSdk()?.serialPortError()//串口读取错误
                }
            }
            -2->{
                return null
            }
        }
        return null
    }

    /**
     * Any nonzero status returns null without calling serialPortError, unlike readMsg.
     */
    fun readInitMsg(size: Int):ByteArray?{
        val bytes = ByteArray(size)
        val ret = NativeUtils.readData(1, bytes)
        when(ret){
            0->{
                LogUtils.i("readcard", "串口返回数据：" + CodeUtil.bytesToHexString(bytes))
                return bytes
            }
        }
        return null
    }

    /**
     * 清除无效数据
     */
    fun readOtherMsg(){
        LogUtils.i("readcard", "清除无效数据")
        // Reads into a 120-byte buffer and discards both the data and the status, only draining
        // pending input.
        val bytes = ByteArray(120)
        NativeUtils.readData(0, bytes)
    }

    /**
     * Leaves serialPortFd and Constant.OPEN_SERIALPORT unchanged.
     */
    fun closeSerialPort(){
        NativeUtils.closeSerialport()
    }
}
