/*
 * Registers one UsbReceiver on the application context for the reader permission, device attached
 * and device detached broadcasts.
 */
package com.vallerex.utils

import android.content.Context
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.local.usb.boardcast.UsbReceiver

/**
 * 广播注册
 */
object BoardCastUtils {
    private var usbContext: Context? = null

    /**
     * 注册USB权限、插入、拔出广播（同一个应用只注册一次）
     */
    fun registUsbBoard(context: Context) {
        val appContext = context.applicationContext
        // A repeat call for the same application context returns early, so the receiver is not
        // registered twice; a different application context registers another receiver.
        if (usbContext === appContext) return
        usbContext = appContext
        val filter = IntentFilter()
        filter.addAction(UsbHidDevice.getInstance().ACTION_USB_PERMISSION)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        appContext.registerReceiver(UsbReceiver(), filter)
    }
}
