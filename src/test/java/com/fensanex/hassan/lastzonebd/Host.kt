/*
 * What the tests play of the host: a fresh app process (the app's singletons as a new process has
 * them), the WebView engine's page loads and the page's bridge messages, and the main looper.
 */
package com.fensanex.hassan.lastzonebd

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object Host {
    private var seq = 0

    /** Clears the named fields of a Kotlin object, as a new process would find them. */
    fun fresh(obj: Any, vararg fields: Pair<String, Any?>) = fields.forEach { (n, v) ->
        obj.javaClass.getDeclaredField(n).apply { isAccessible = true }.set(obj, v)
    }

    fun start(): ActivityController<MainActivity> {
        fresh(Prefs, "sp" to null)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    fun launch(): MainActivity = start().get()

    fun idle(s: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(s))

    /** Runs the main looper until [cond] holds (work on other threads included), for up to 5 s. */
    fun until(cond: () -> Boolean): Boolean {
        repeat(500) { if (cond()) return true; Thread.sleep(10); idle(10) }
        return cond()
    }

    /** The engine's load of [url]: started, history updated, finished. */
    fun load(act: MainActivity, url: String = Cfg.SITE_URL) {
        val wv = act.web.webView
        val c = shadowOf(wv).webViewClient
        c.onPageStarted(wv, url, null)
        c.doUpdateVisitedHistory(wv, url, false)
        c.onPageFinished(wv, url)
        idle()
    }

    /** The page calls the app through the legacy interface; returns the id of the call. */
    fun send(act: MainActivity, name: String, vararg args: Any?): Int {
        val id = ++seq
        val m = JSONObject().put("name", name).put("args", JSONArray(args).toString()).put("id", id)
        val bridge = shadowOf(act.web.webView).getJavascriptInterface("")
        bridge.javaClass.getMethod("call", String::class.java).apply { isAccessible = true }.invoke(bridge, m.toString())
        idle()
        return id
    }

    /** A request as the engine hands it to the WebViewClient. */
    fun request(url: String, method: String = "GET", headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = method
        override fun getRequestHeaders() = headers
    }

    /** A tap on a link in the page: true when the app keeps the WebView from loading it. */
    fun tap(act: MainActivity, url: String): Boolean =
        shadowOf(act.web.webView).webViewClient.shouldOverrideUrlLoading(act.web.webView, request(url))

    /** The script that answers the page's call [id] with [value]. */
    fun done(id: Int, value: String) = "window.flutter_inappwebview&&window.flutter_inappwebview._done($id,true,$value)"

    fun lastJs(act: MainActivity): String? = shadowOf(act.web.webView).lastEvaluatedJavascript
}
