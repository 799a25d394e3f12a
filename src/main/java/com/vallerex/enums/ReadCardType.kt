/*
 * Lists the three reader connections, each with a fixed numeric code.
 */
package com.vallerex.enums

enum class ReadCardType(val codeType: Int) {
    USB(1),
    NFC(2),
    SERIALPORT(3)
}
