/*
 * Keeps saved username/password pairs as a JSON array of {"u","p"} objects under one SecureStore
 * key. load decodes that value, save encodes a list and writes it, and toJson returns the same
 * encoding without storing it.
 */
package com.fensanex.hassan.lastzonebd

import org.json.JSONArray
import org.json.JSONObject

object Creds {
    private const val KEY = "apd_saved_logins"

    data class Item(val u: String, val p: String)

    fun load(): List<Item> {
        val raw = SecureStore.getSecure(KEY) ?: return emptyList()
        /**
         * A stored value that fails to parse gives an empty list rather than an exception.
         */
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Item(o.optString("u"), o.optString("p"))
            }
        }.getOrElse { emptyList() }
    }

    fun save(list: List<Item>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("u", it.u).put("p", it.p)) }
        SecureStore.putSecure(KEY, arr.toString())
    }

    fun toJson(list: List<Item>): String {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("u", it.u).put("p", it.p)) }
        return arr.toString()
    }
}
