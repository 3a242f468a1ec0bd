/*
 * Runs the WebViewClient's request interception and the WebHost retry check against a local server
 * that Net maps to site.example. The tests check that a picture is fetched once and then served
 * from disk, that HTML answers, POSTs and Range requests pass through, and that retryCheck reloads
 * only when the site answers.
 */
package com.fensanex.hassan.lastzonebd

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetTest {
    private lateinit var act: MainActivity
    /**
     * Counts every request that reaches the local server.
     */
    private val hits = AtomicInteger()
    private val png = "PNG-BYTES".toByteArray()

    @Before fun open() { act = Host.launch(); Host.load(act) }

    /**
     * /logo.png is answered as PNG bytes; every other path is answered as HTML.
     */
    private fun serveSite() = Net.serve("site.example") { x ->
        hits.incrementAndGet()
        if (x.requestURI.path == "/logo.png") Net.reply(x, 200, "image/png", png)
        else Net.reply(x, 200, "text/html", "<p>hi</p>".toByteArray())
    }

    private fun intercept(url: String, method: String = "GET", headers: Map<String, String> = emptyMap()) =
        shadowOf(act.web.webView).webViewClient.shouldInterceptRequest(act.web.webView, Host.request(url, method, headers))

    @Test fun pictureIsFetchedOnceThenServedFromDisk() {
        val s = serveSite()
        try {
            repeat(2) {
                // A non-null response means the app served the picture itself. The second pass is
                // served from disk, so the server is hit only once.
                val r = intercept("https://site.example/logo.png?v=1")!!
                assertEquals("image/png", r.mimeType)
                assertArrayEquals(png, r.data.readBytes())
            }
            assertEquals(1, hits.get())
        } finally { Net.stop("site.example", s) }
    }

    @Test fun htmlAnswerPostAndRangePassThrough() {
        val s = serveSite()
        try {
            // A .png path answered with HTML gives null and is not stored, so the two calls make
            // two hits.
            assertNull(intercept("https://site.example/page.png"))
            assertNull(intercept("https://site.example/page.png"))
            assertEquals("an html answer is not stored", 2, hits.get())
            // POST and Range requests are not fetched at all, so the hit count stays at 2.
            assertNull(intercept("https://site.example/logo.png", "POST"))
            assertNull(intercept("https://site.example/logo.png", headers = mapOf("Range" to "bytes=0-")))
            assertEquals(2, hits.get())
        } finally { Net.stop("site.example", s) }
    }

    /**
     * Runs retryCheck on the activity's scope and spins the looper with Host.until until it
     * returns.
     */
    private fun retry(): Boolean {
        var ok: Boolean? = null
        act.scope.launch { ok = act.web.retryCheck() }
        Host.until { ok != null }
        return ok!!
    }

    @Test fun retryReloadsWhenTheSiteAnswersAndGivesUpWhenItNeverDoes() {
        val reloads = shadowOf(act.web.webView).reloadInvocations
        // With no server, retryCheck gives false and no reload happens; once the site is served,
        // it gives true and exactly one reload follows.
        assertEquals(false, retry())
        assertEquals(reloads, shadowOf(act.web.webView).reloadInvocations)
        val s = serveSite()
        try {
            assertEquals(true, retry())
            assertEquals(reloads + 1, shadowOf(act.web.webView).reloadInvocations)
        } finally { Net.stop("site.example", s) }
    }
}
