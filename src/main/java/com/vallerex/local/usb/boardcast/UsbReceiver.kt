/*
 * Handles USB permission results and USB attach and detach broadcasts. It acts only on devices
 * whose vendor and product IDs equal Constant.USB_VID and Constant.USB_PID. On attach it asks the
 * UsbHidDevice singleton to find the device and sets the shared Constant.OPEN_USB flag; on detach
 * it clears that flag.
 */
package com.vallerex.local.usb.boardcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.vallerex.constants.Constant
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.utils.LogUtils

class UsbReceiver : BroadcastReceiver() {
    /**
     * Only broadcasts whose action equals this exact string reach getChannle.
     */
    val permissionAction = "com.android.example.USB_PERMISSION"
    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        // A null action matches no branch, because Kotlin's equals on a null String? is true only
        // for a null argument.
        when{
            //权限的广播
            action.equals(permissionAction)->{
                UsbHidDevice.getInstance().getChannle(context)
            }
            //当前设备插入
            action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)->{
                val device = intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                device?.let {
                    //是对应的usb设备
                    if (it.vendorId==Constant.USB_VID&&it.productId==Constant.USB_PID){
                        LogUtils.i("readcard","usb设备插入")
                        // findDevice runs before OPEN_USB is set, so the flag turns true only
                        // after the lookup call returns.
                        UsbHidDevice.getInstance().findDevice(context!!)
                        Constant.OPEN_USB = true
                    }
                }
            }
            //usb设备拔出
            action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)->{
                val device = intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                device?.let {
                    //是对应的usb设备
                    if (it.vendorId==Constant.USB_VID&&it.productId==Constant.USB_PID){
                        LogUtils.i("readcard","usb设备拔出")
                        Constant.OPEN_USB = false
                    }
                }
            }
        }
    }
}
