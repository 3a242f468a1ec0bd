/*
 * Plays the WebView engine's calls into WebHost's clients: link taps, file choosing and camera
 * capture, the page's camera and location requests, JavaScript confirm dialogs, and fullscreen
 * video. The tests check what the app opens, what it grants and what it answers, using
 * Robolectric's records of started activities, permissions and dialogs.
 */
package com.fensanex.hassan.lastzonebd

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PageTest {
    private lateinit var act: MainActivity
    /**
     * Read through getters, so each test sees the WebView and chrome client of the activity that
     * open() launched.
     */
    private val wv get() = act.web.webView
    private val chrome get() = shadowOf(wv).webChromeClient

    @Before fun open() { act = Host.launch(); Host.load(act) }

    private fun tap(url: String) = Host.tap(act, url)

    /**
     * The data URI of the next started activity, only when that activity is an ACTION_VIEW;
     * otherwise null.
     */
    private fun opened(): Uri? = shadowOf(act).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.data

    @Test fun linksLeavingTheAppOpenOutsideAndSiteLinksStay() {
        // A link to another site and a tel: link are taken out of the WebView (tap returns true)
        // and opened as a VIEW intent. Site paths and about:blank stay in the WebView, and nothing
        // is started for them.
        assertTrue(tap("https://telegram.me/lastzone"))
        assertEquals(Uri.parse("https://telegram.me/lastzone"), opened())
        assertTrue(tap("tel:+8801700000000"))
        assertEquals(Uri.parse("tel:+8801700000000"), opened())
        assertFalse(tap("https://site.example/wallet"))
        assertFalse(tap("about:blank"))
        assertNull(opened())
    }

    @Test fun intentLinksOpenTheirSchemeOrTheFallback() {
        // An intent link with a scheme opens as that scheme's URI. One with only a
        // browser_fallback_url opens the URL-decoded fallback.
        assertTrue(tap("intent://join?confno=123#Intent;scheme=zoomus;package=us.zoom.videomeetings;end"))
        assertEquals(Uri.parse("zoomus://join?confno=123"), opened())
        assertTrue(tap("intent://x#Intent;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fa%3Fb%3D1;end"))
        assertEquals(Uri.parse("https://example.org/a?b=1"), opened())
    }

    /**
     * The URIs that the chooser's callback received.
     */
    private var got: Array<Uri>? = null
    /**
     * Opens a file chooser in MODE_OPEN with the given accept types, and whether capture is on.
     * createIntent picks content of the first accept type.
     */
    private fun choose(capture: Boolean, vararg accept: String) = chrome.onShowFileChooser(wv, ValueCallback { got = it }, object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*accept)
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(accept.first())
    })

    @Test fun uploadReceivesThePickedFile() {
        choose(false, "image/*")
        val pick = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val file = Uri.parse("content://media/external/images/media/7")
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), got)
    }

    /**
     * With CAMERA granted and capture on, the chooser starts IMAGE_CAPTURE with an EXTRA_OUTPUT
     * URI from the app's fileprovider authority. A RESULT_OK with no data still hands that URI to
     * the page.
     */
    @Test fun cameraCaptureGetsAFileProviderUri() {
        shadowOf(act.application).grantPermissions(Manifest.permission.CAMERA)
        choose(true, "image/*")
        Host.idle()
        val cam = shadowOf(act).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.action)
        val out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("${act.packageName}.fileprovider", out.authority)
        shadowOf(act).receiveResult(cam.intent, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(out), got)
    }

    /**
     * Sends a video-capture request from origin and returns the request with a two-flag record of
     * grant and deny.
     */
    private fun camRequest(origin: String = Cfg.SITE_URL): Pair<PermissionRequest, BooleanArray> {
        val r = BooleanArray(2)   // granted, denied
        val req = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(res: Array<String>) { r[0] = true }
            override fun deny() { r[1] = true }
        }
        chrome.onPermissionRequest(req)
        Host.idle()
        return req to r
    }

    @Test fun pageCameraRequestFollowsTheRuntimePermission() {
        shadowOf(act.application).grantPermissions(Manifest.permission.CAMERA)
        // A granted CAMERA permission lets the site's request through; a request from an outside
        // origin is denied.
        assertArrayEquals(booleanArrayOf(true, false), camRequest().second)
        assertArrayEquals("an outside page", booleanArrayOf(false, true), camRequest("https://example.org/").second)

        shadowOf(act.application).denyPermissions(Manifest.permission.CAMERA)
        // With CAMERA denied, the app asks the user at runtime; a denied answer denies the page's
        // request.
        val r = camRequest().second
        val asked = shadowOf(act).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertArrayEquals(booleanArrayOf(false, true), r)
    }

    @Test fun locationGoesToTheSiteOnly() {
        shadowOf(act.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val got = mutableListOf<String>()
        for (o in listOf(Cfg.SITE_URL, "https://example.org/")) {
            chrome.onGeolocationPermissionsShowPrompt(o) { origin, allow, retain -> got.add("$origin $allow $retain") }
            Host.idle()
        }
        // The site's origin is allowed and retained; any other origin is refused and not retained.
        assertEquals(listOf("${Cfg.SITE_URL} true true", "https://example.org/ false false"), got)
    }

    /**
     * Answers a confirm dialog with the given action; a cancel counts as false.
     */
    private fun confirm(answer: (AlertDialog) -> Unit): Boolean? {
        var out: Boolean? = null
        val res = JsResult(object : JsResult.ResultReceiver { override fun onJsResultComplete(r: JsResult) { out = r.result } })
        chrome.onJsConfirm(wv, Cfg.SITE_URL, "Withdraw?", res)
        answer(ShadowDialog.getLatestDialog() as AlertDialog)
        Host.idle()
        return if (shadowOf(res).wasCancelled()) false else out   // Robolectric's JsResult records a cancel
    }

    @Test fun confirmAnswersThePage() {
        assertEquals(true, confirm { it.getButton(AlertDialog.BUTTON_POSITIVE).performClick() })
        assertEquals(false, confirm { it.cancel() })
    }

    /**
     * The video is attached on show. Back detaches it and runs the custom-view callback, and the
     * activity is not finished.
     */
    @Test fun fullscreenShowsAndBackLeavesIt() {
        val video = View(act)
        var hidden = false
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        assertTrue(video.isAttachedToWindow)
        act.onBackPressedDispatcher.onBackPressed()
        assertFalse(video.isAttachedToWindow)
        assertTrue(hidden)
        assertFalse(act.isFinishing)
    }
}
