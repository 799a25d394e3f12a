/*
 * Abstract fluent builder for reader settings: each setter returns a ReadSettingBuilder so calls
 * chain, and buildCreate ends the chain with a ReadCardOutMethod for the chosen card type, image
 * decoding, logging, sound, app id and server address.
 */
package com.vallerex.readcard

import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType

abstract class ReadSettingBuilder {

    abstract fun buildReadCardType(readCardType: ReadCardType): ReadSettingBuilder

    abstract fun buildDecodeImageType(decodeImageType: DecodeImageType): ReadSettingBuilder

    abstract fun buildOpenLog(openLog: Boolean, path: String): ReadSettingBuilder

    abstract fun buildOpenSound(openSound: Boolean): ReadSettingBuilder

    abstract fun buildAppId(appid: String): ReadSettingBuilder

    abstract fun buildIpAndPort(ip: String, port: Int): ReadSettingBuilder

    abstract fun buildCreate(): ReadCardOutMethod
}
