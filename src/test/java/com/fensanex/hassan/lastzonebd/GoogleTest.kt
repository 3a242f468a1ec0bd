/*
 * Covers native sign-in for an accounts.google.com link. The tap is held back, the page sends the
 * config as __gcfg, the app runs a script that posts a token to /auth/google/native, and the page
 * answers with __gres. The tests cover a success with a redirect, a failed sign-in and a disabled
 * config.
 */
package com.fensanex.hassan.lastzonebd

import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GoogleTest {
    private lateinit var act: MainActivity
    private val link = "https://accounts.google.com/o/oauth2/auth?client_id=web"

    @Before fun open() { act = Host.launch(); Host.load(act) }

    private fun tap(url: String) = Host.tap(act, url)

    /**
     * A tapped link is held (tap returns true). After an enabled config, Host.until waits for the
     * posting script, the token passed as its argument is pulled out, and the JWT payload segment
     * is base64url-decoded to check that aud equals the client_id sent.
     */
    private fun signIn() {
        assertTrue(tap(link))
        Host.send(act, "__gcfg", JSONObject().put("enabled", true).put("client_id", "cid-7.apps"))
        assertTrue(Host.until { "fetch('/auth/google/native'" in Host.lastJs(act)!! })
        val token = Regex("\\}\\)\\(\"([^\"]+)\"\\);").find(Host.lastJs(act)!!)!!.groupValues[1]
        val claims = JSONObject(String(Base64.decode(token.split('.')[1], Base64.URL_SAFE)))
        assertEquals("cid-7.apps", claims.getString("aud"))
    }

    @Test fun googleLinkSignsInNativelyAndLoadsTheRedirect() {
        signIn()
        Host.send(act, "__gres", JSONObject().put("ok", true).put("redirect", "/wallet"))
        // The relative redirect /wallet is loaded against the site's origin.
        assertEquals("https://site.example/wallet", shadowOf(act.web.webView).lastLoadedUrl)
    }

    @Test fun failedSignInShowsTheSiteMessageOrTheFixedText() {
        signIn()
        Host.send(act, "__gres", JSONObject().put("ok", false).put("message", "অ্যাকাউন্টটি বন্ধ আছে"))
        assertEquals("অ্যাকাউন্টটি বন্ধ আছে", ShadowToast.getTextOfLatestToast())
        // The first message is shown as sent; this one is replaced by the fixed text.
        Host.send(act, "__gres", JSONObject().put("ok", false).put("message", "SQLSTATE error code 1045"))
        assertEquals("Google লগইন করা যায়নি। আবার চেষ্টা করুন।", ShadowToast.getTextOfLatestToast())
    }

    /**
     * With the config disabled, the held link is loaded once in the WebView. Later accounts links
     * are no longer held, so they go to the web login.
     */
    @Test fun disabledConfigLoadsTheHeldLinkOnceInTheWebView() {
        assertTrue(tap(link))
        Host.send(act, "__gcfg", JSONObject().put("enabled", false))
        assertEquals(link, shadowOf(act.web.webView).lastLoadedUrl)
        assertFalse(tap(link))
        assertFalse("later taps go to the web login", tap("https://accounts.google.com/signin"))
    }
}
