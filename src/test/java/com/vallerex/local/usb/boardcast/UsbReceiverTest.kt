package com.vallerex.local.usb.boardcast

import android.content.Intent
import android.hardware.usb.UsbManager
import com.vallerex.AppFixture
import com.vallerex.enums.StatusCode
import com.vallerex.stubs.UsbCardReader
import com.vallerex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsbReceiverTest : AppFixture() {

    @Test
    fun grantedPermissionOpensTheChannelAndAnswersInit() {
        // Without permission, initReader does not wait, and no init code arrives until the grant
        // below.
        val device = initReader(hasPermission = false)
        assertEquals(emptyList<Int>(), recorder.initCodes)

        UsbCardReader.usbManager(context).grantPermission(device)
        context.sendBroadcast(
            Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)
        )
        waitUntil { StatusCode.ININ_OK.code in recorder.initCodes }
        manager.readCardStart(recorder)
        assertEquals("110101199001011234", read(zhangSan).id)
    }

    @Test
    fun unplugWhileReadingReportsTheUsbErrorAndPlugFindsTheReaderAgain() {
        val device = initReader()
        manager.readCardStart(recorder)
        waitUntil { recorder.states.any { it.first == StatusCode.FIND_CARD_START.code } }

        UsbCardReader.detach(context, device)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        waitUntil { recorder.states.any { it.first == StatusCode.READCARD_FAILE.code } }
        // The failure message names the missing device and ends with the code of
        // USB_NODEVICE_CODE.
        assertEquals("没有usb设备3，读卡失败" + StatusCode.USB_NODEVICE_CODE.code,
            recorder.states.first { it.first == StatusCode.READCARD_FAILE.code }.second)

        val again = UsbCardReader.attach(context, reader)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, again))
        // Counting two ININ_OK codes separates the re-init caused by the attach broadcast from the
        // first init.
        waitUntil { recorder.initCodes.count { it == StatusCode.ININ_OK.code } == 2 }
        assertEquals("310101198512314321", read(liSi).id)
    }
}
