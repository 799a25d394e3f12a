/*
 * Callbacks for reader state, a decoded ID card, and other cards by UID and type.
 */
package com.vallerex.listener

import com.vallerex.bean.IdCardData

interface ReadCardListener {
    fun onReadCardState(code: Int, msg: String?)

    fun onReadIDCardSuccess(idCardData: IdCardData)

    fun onReadICCardSuccess(uid: String, type: Int)
}
