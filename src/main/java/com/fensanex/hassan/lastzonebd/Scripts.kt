/*
 * Loads JavaScript snippets from assets/js on first use and assembles them into two injection
 * strings. startScript wraps each snippet so it runs only in the top frame with errors swallowed,
 * and readyScript also defers each one until DOMContentLoaded. init must run before any snippet is
 * read, and preload reads them all up front.
 */
package com.fensanex.hassan.lastzonebd

import android.content.Context
import android.content.res.AssetManager

object Scripts {
    private lateinit var am: AssetManager
    val native by lazy { read("native") }
    val bridge by lazy { read("bridge") }
    val fileAsk by lazy { read("fileask") }
    val perf by lazy { read("perf") }
    val noBounce by lazy { read("nobounce") }
    val hideScroll by lazy { read("hidescroll") }
    val login by lazy { read("login") }
    val ptr by lazy { read("ptr") }
    val warm by lazy { read("warm") }
    val color by lazy { read("color") }
    val scrollFix by lazy { read("scrollfix") }

    fun init(ctx: Context) {
        am = ctx.applicationContext.assets
    }

    private fun read(name: String): String {
        // Throws if init was not called or the asset is missing; the lazy property then tries
        // again on its next access.
        return am.open("js/$name.js").bufferedReader(Charsets.UTF_8).use { r -> r.readText() }
    }

    fun preload() {
        native
        bridge
        fileAsk
        perf
        noBounce
        hideScroll
        login
        ptr
        warm
        color
        scrollFix
    }

    private fun safe(js: String): String {
        return "try{if(window.top!==window)throw 0;\n" + js + "\n}catch(e){}"
    }

    private fun onReady(js: String): String {
        return "try{if(window.top===window){(function(){function r(){try{\n" +
                js +
                "\n}catch(e){}}if(document.readyState==='loading'){document.addEventListener('DOMContentLoaded',r);}else{r();}})();}}catch(e){}"
    }

    // Boost off হলে perf.js inject করা হয় না
    fun startScript(boost: Boolean = true): String {
        val parts = ArrayList<String>()
        // Only native skips the top-frame check, so it also runs inside iframes.
        parts.add("try{\n" + native + "\n}catch(e){}")
        parts.add(safe(bridge))
        parts.add(safe(fileAsk))
        if (boost) {
            parts.add(safe(perf))
        }
        parts.add(safe(noBounce))
        return parts.joinToString(";\n")
    }

    fun readyScript(): String {
        val parts = arrayOf(hideScroll, login, ptr, scrollFix)
        return parts.joinToString(";\n") { p -> onReady(p) }
    }
}
