/*
 * Callback interface for socket status: an error with an integer type, a write or read failure, or
 * successful initialization.
 */
package com.vallerex.listener

interface SocketDataListener {
    fun onSocketError(type: Int)

    /**
     * socket写数据失败
     */
    fun onSocketWriteError()
    /**
     * socket读数据失败
     */
    fun onSocketReadError()
    /**
     * socket初始化成功
     */
    fun onSocketOK()
}
