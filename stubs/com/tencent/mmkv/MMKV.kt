/*
 * Stand-in for Tencent's MMKV, whose Android library needs native code that does not load on the
 * JVM. It holds only the members that this library calls and keeps each store's values in the
 * SharedPreferences named by its id. The crypt key is accepted and not used.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun getLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)

    fun putLong(key: String, value: Long): MMKV {
        prefs.edit().putLong(key, value).commit()
        return this
    }

    fun getInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    fun putInt(key: String, value: Int): MMKV {
        prefs.edit().putInt(key, value).commit()
        return this
    }

    companion object {
        const val SINGLE_PROCESS_MODE = 1

        private var appContext: Context? = null

        @JvmStatic
        fun initialize(context: Context) {
            appContext = context.applicationContext
        }

        @JvmStatic
        fun mmkvWithID(mmapID: String, mode: Int, cryptKey: String?): MMKV {
            val context = appContext ?: throw IllegalStateException("MMKV.initialize must run before mmkvWithID")
            return MMKV(context.getSharedPreferences(mmapID, Context.MODE_PRIVATE))
        }
    }
}
