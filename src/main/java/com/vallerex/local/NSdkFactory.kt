/*
 * Creates a new INSdk on each call, one kind each for USB, NFC and serial port.
 */
package com.vallerex.local

import com.vallerex.local.nfc.ReadCardNfc
import com.vallerex.local.serialport.ReadCardSerialPort
import com.vallerex.local.usb.ReadCardUsb

object NSdkFactory {
    fun USBSdkImpl(): INSdk = ReadCardUsb()

    fun NFCSdkImpl(): INSdk = ReadCardNfc()

    fun SerialPortSdkImpl(): INSdk = ReadCardSerialPort()
}
