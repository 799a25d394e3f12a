/*
 * Implements ISp over the preference file from MmkvManager, routing every method through one
 * cached handle; when that handle is null, writes are dropped and reads return the default passed
 * in.
 */
package com.vallerex.cache

import android.content.SharedPreferences

object SpUtlils : ISp {

    /**
     * Kotlin lazy caches its first result, null included, so calling MmkvManager.init after the
     * first access does not bring storage back.
     */
    private val spLazy: Lazy<SharedPreferences?> = lazy { MmkvManager.mmkv }

    override fun putString(key: String, value: String) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        getPreferences()?.edit()?.putString(key, value)?.apply()
    }

    override fun getString(key: String, default: String): String {
        return getPreferences()?.getString(key, default) ?: default
    }

    override fun putBoolean(key: String, value: Boolean) {
        getPreferences()?.edit()?.putBoolean(key, value)?.apply()
    }

    override fun getBoolean(key: String, default: Boolean): Boolean {
        return getPreferences()?.getBoolean(key, default) ?: default
    }

    override fun putInt(key: String, value: Int) {
        getPreferences()?.edit()?.putInt(key, value)?.apply()
    }

    override fun getInt(key: String, default: Int): Int {
        return getPreferences()?.getInt(key, default) ?: default
    }

    override fun putLong(key: String, value: Long) {
        getPreferences()?.edit()?.putLong(key, value)?.apply()
    }

    override fun getLong(key: String, default: Long): Long {
        return getPreferences()?.getLong(key, default) ?: default
    }

    private fun getPreferences(): SharedPreferences? {
        return spLazy.value
    }

}
