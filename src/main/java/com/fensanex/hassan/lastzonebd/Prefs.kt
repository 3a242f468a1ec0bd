/*
 * Wraps one private SharedPreferences file of string values; init must run before get, put or
 * remove, and only its first call binds the file, through the application context.
 */
package com.fensanex.hassan.lastzonebd

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private lateinit var sp: SharedPreferences

    fun init(ctx: Context) {
        if (!::sp.isInitialized) {
            sp = ctx.applicationContext.getSharedPreferences("tbb", Context.MODE_PRIVATE)
        }
    }

    fun get(key: String): String? {
        return sp.getString(key, null)
    }

    fun put(key: String, value: String) {
        sp.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        sp.edit().remove(key).apply()
    }
}
