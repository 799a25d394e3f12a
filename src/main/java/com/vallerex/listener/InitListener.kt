/*
 * Callback interface that reports an initialization result as one integer code.
 */
package com.vallerex.listener

interface InitListener {
    fun onResponse(code: Int)
}
