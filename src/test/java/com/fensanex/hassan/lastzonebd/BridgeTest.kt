/*
 * Sends bridge messages through Host as the page would and checks what each one does: copy, share,
 * pull-to-refresh, touch, an unknown name, and a message from a page outside the site. Most tests
 * also check that the answer script for the call id was the last script evaluated.
 */
package com.fensanex.hassan.lastzonebd

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private lateinit var act: MainActivity

    @Before fun open() { act = Host.launch(); Host.load(act) }

    /**
     * The script that answers call id with value.
     */
    private fun done(id: Int, v: String) = Host.done(id, v)
    /**
     * The text of the clip's first item, or null when the clipboard holds nothing.
     */
    private fun clip() = (act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text

    @Test fun copyReachesTheClipboard() {
        val id = Host.send(act, "copy", "ref-123")
        assertEquals("ref-123", clip())
        assertEquals(done(id, "true"), Host.lastJs(act))
    }

    @Test fun shareOpensAChooserWithTextAndUrl() {
        Host.send(act, "share", org.json.JSONObject().put("text", "Join").put("url", "https://site.example/r/1"))
        val chooser = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The share text is the text and the url joined by a newline.
        assertEquals("Join\nhttps://site.example/r/1", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun ptrTurnsPullToRefreshOffAndOn() {
        Host.send(act, "ptr", false)
        assertFalse(act.web.swipe.isEnabled)
        Host.send(act, "ptr", true)
        assertTrue(act.web.swipe.isEnabled)
    }

    /**
     * While touch is true, the answer is still the last script after 3 s, so no tick has run.
     * Within 2 s of release, the colour script runs again.
     */
    @Test fun touchPausesTheTick() {
        val id = Host.send(act, "touch", true)
        Host.idle(3_000)
        assertEquals(done(id, "true"), Host.lastJs(act))
        Host.send(act, "touch", false)
        Host.idle(2_000)
        assertEquals(Scripts.color, Host.lastJs(act))
    }

    @Test fun unknownNameIsAnsweredFalse() {
        val id = Host.send(act, "nope")
        assertEquals(done(id, "false"), Host.lastJs(act))
    }

    /**
     * Once the WebView is on another origin, the copy is neither done nor answered.
     */
    @Test fun messageFromAPageOutsideTheSiteIsIgnored() {
        act.web.webView.loadUrl("https://other.example/")
        val id = Host.send(act, "copy", "x")
        assertNull(clip())
        assertFalse(Host.lastJs(act)!!.contains("_done($id,"))
    }
}
