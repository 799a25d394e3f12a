/*
 * Names the two ways a card's photo is decoded and the request each sends.
 */
package com.vallerex.enums

/**
 * 解码类型，codeTypeName 为随DN码发送的请求类型
 */
enum class DecodeImageType(val codeTypeName: String) {
    LOCAL_DECODE("dn2"),
    NO_IMAGE("dn")
}
