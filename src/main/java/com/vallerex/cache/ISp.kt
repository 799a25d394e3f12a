/*
 * Declares typed put and get operations for a key-value store, where each getter takes a default
 * that it returns when the key holds no value.
 */
package com.vallerex.cache

interface ISp {
    fun putString(key: String, value: String)
    fun getString(key: String, default: String): String
    fun putBoolean(key: String, value: Boolean)
    fun getBoolean(key: String, default: Boolean): Boolean
    fun putInt(key: String, value: Int)
    fun getInt(key: String, default: Int): Int
    fun putLong(key: String, value: Long)
    fun getLong(key: String, default: Long): Long
}
