/*
 * Declares card-reading operations that initialize over a serial port (device file and baud rate)
 * or over NFC and USB, each with an app id, IP and port. Results go to an optional InitListener,
 * and the start methods take a ReadCardListener.
 */
package com.vallerex.local

import android.content.Context
import android.content.Intent
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import java.io.File

interface INSdk {
    fun readCardInitSerialPort(
        context: Context, appid: String, device: File, baudrate: Int,
        ip: String, port: Int, initListener: InitListener?
    ) {

    }

    fun readCardInitNFCAndUSB(context: Context, appid: String, ip: String, port: Int, initListener: InitListener?) {
    }

    fun readCardStart(context: Context, intent: Intent, readCardListener: ReadCardListener) {
    }

    fun readCardStart(context: Context, readCardListener: ReadCardListener) {
    }

    fun readCardOnceStart(context: Context, readCardListener: ReadCardListener) {
    }

    fun usbOpenReadCard() {
    }

    fun serialPortOpenReadCard() {
    }

    fun serialPortError() {
    }

    /**
     * readCardStop is the only member without a default body, so every implementer must provide
     * it; all the others default to doing nothing.
     */
    fun readCardStop()
}
