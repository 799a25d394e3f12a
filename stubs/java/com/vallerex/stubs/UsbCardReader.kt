/*
 * STAND-IN for the USB card reader (VID 0xC216, PID 0x0102): a UsbDevice with one HID interface and
 * interrupt IN/OUT endpoints, registered with Robolectric's UsbManager, whose connection hands its bulk
 * transfers to a simulated CardReader. ShadowReaderUsbConnection is declared in robolectric.properties.
 */
package com.vallerex.stubs

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.ConcurrentHashMap

object UsbCardReader {
    private const val NAME = "/dev/bus/usb/001/002"
    internal val readers = ConcurrentHashMap<String, CardReader>()

    /** Plugs a reader into [context]'s UsbManager; [hasPermission] as the user answered before. */
    fun attach(context: Context, reader: CardReader, hasPermission: Boolean = true): UsbDevice {
        val hid = UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0)
        hid.setEndpoints(
            arrayOf(
                UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)
            )
        )
        val configuration = UsbConfiguration(1, "reader", 0x80, 50)
        configuration.setInterfaces(arrayOf(hid))
        val device = UsbDevice.Builder(
            NAME, 0xC216, 0x0102, 0, 0, 0, "vallerex", "card reader", "1.0",
            arrayOf(configuration), null, false, false, false, false, false
        ).build(IUsbSerialReader.Default())
        readers[NAME] = reader
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, hasPermission)
        return device
    }

    /** Unplugs the reader. */
    fun detach(context: Context, device: UsbDevice) {
        shadowOf(usbManager(context)).removeUsbDevice(device)
        readers.remove(device.deviceName)
    }

    fun usbManager(context: Context) = context.getSystemService(Context.USB_SERVICE) as UsbManager
}

@Implements(UsbDeviceConnection::class)
class ShadowReaderUsbConnection : ShadowUsbDeviceConnection() {
    @RealObject
    private lateinit var connection: UsbDeviceConnection

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val device = ReflectionHelpers.getField<UsbDevice>(connection, "mDevice")
        val reader = UsbCardReader.readers[device.deviceName] ?: return -1
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            // Writes go straight to the reader and always report all length bytes sent, with the
            // timeout ignored; on Android a write can time out or fail and return a negative
            // value.
            reader.command(buffer.copyOfRange(offset, offset + length))
            return length
        }
        val packet = try {
            reader.poll(timeout.toLong()) ?: return -1
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            return -1
        }
        val size = minOf(length, packet.size)
        System.arraycopy(packet, 0, buffer, offset, size)
        return size
    }
}
