/*
 * Keeps a weak reference to the application context and opens one private preference file from it
 * the first time mmkv is read.
 */
package com.vallerex.cache

import android.content.Context
import android.content.SharedPreferences
import java.lang.ref.WeakReference

internal object MmkvManager {
    var context: WeakReference<Context?> =  WeakReference(null)

    /**
     * The lazy block runs only once, so if init has not set a context before the first read, mmkv
     * stays null for the life of the process.
     */
    internal val mmkv: SharedPreferences? by lazy {
        context.get()?.getSharedPreferences("read_card_mmkv", Context.MODE_PRIVATE)
    }

    fun init(context: Context, isDebug: Boolean = false) {
        this.context = WeakReference(context.applicationContext)
    }
}
