/*
 * Declares the contract for a card reader: it reports its device id, read type and optional SDK
 * handle, is initialized, starts reading into a listener (from an Intent, continuously or once),
 * and stops.
 */
package com.vallerex.readcard

import android.content.Intent

import com.vallerex.enums.ReadCardType
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.INSdk

import java.io.File

interface ReadCardOutMethod {

    fun readCardDeviceid(): String

    fun readCardType(): ReadCardType

    fun getNSdk(): INSdk?

    fun readCardInit(initListener: InitListener?)

    /**
     * Takes the reader's device file and baud rate; the init listener may be null.
     */
    fun readCardInit(device: File, baudrate: Int, initListener: InitListener?)

    fun readCardStart(intent: Intent, readCardListener: ReadCardListener)

    fun readCardStart(readCardListener: ReadCardListener)

    fun readCardOnceStart(readCardListener: ReadCardListener)

    fun readCardStop()
}
