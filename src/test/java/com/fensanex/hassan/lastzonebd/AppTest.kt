/*
 * Runs MainActivity under Robolectric, with Host playing the page loads and the main looper. The
 * tests check that the splash waits for both load and warm-up, how back behaves on inner and root
 * pages, the offline screen after a main-frame error, the page colour reaching the system bars,
 * and Perf's switch to lite mode after slow frame batches.
 */
package com.fensanex.hassan.lastzonebd

import android.graphics.Color
import android.view.FrameMetrics
import android.view.ViewGroup
import android.webkit.WebResourceError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.FrameMetricsBuilder

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The root FrameLayout that MainActivity sets as its content view is the first child of
     * android.R.id.content.
     */
    private fun screen(act: MainActivity) = act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    /**
     * Returns the first direct child of type T, or null; it does not look inside nested groups.
     */
    private inline fun <reified T> ViewGroup.find() = (0 until childCount).map { getChildAt(it) }.firstOrNull { it is T }

    /**
     * 17 s after the load the splash is still up, and by 19 s it is gone. So the warm-up, not the
     * load, ends the splash here.
     */
    @Test fun launchLoadsTheSiteAndTheSplashLeavesAfterLoadAndWarmUp() {
        val act = Host.launch()
        assertEquals(Cfg.SITE_URL, shadowOf(act.web.webView).lastLoadedUrl)
        assertTrue(screen(act).find<SplashView>() != null)
        Host.load(act)
        Host.idle(17_000)
        assertTrue("splash waits for the warm-up", screen(act).find<SplashView>() != null)
        Host.idle(2_000)
        assertNull(screen(act).find<SplashView>())
    }

    /**
     * canGoBack stays true after the /home load, yet goBack is not called a second time, so /home
     * counts as a root page and back finishes the activity.
     */
    @Test fun backGoesBackOnInnerPagesAndLeavesOnRootPages() {
        val act = Host.launch()
        val wv = act.web.webView
        Host.load(act, "https://site.example/wallet")
        shadowOf(wv).setCanGoBack(true)
        act.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(wv).goBackInvocations)
        assertFalse(act.isFinishing)
        Host.load(act, "https://site.example/home")
        act.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(wv).goBackInvocations)
        assertTrue(act.isFinishing)
    }

    /**
     * The error is reported for the main-frame request to the site URL; a later good load removes
     * the view.
     */
    @Test fun mainFrameErrorShowsTheOfflineScreenUntilAGoodLoad() {
        val act = Host.launch()
        val wv = act.web.webView
        val err = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        shadowOf(wv).webViewClient.onReceivedError(wv, Host.request(Cfg.SITE_URL), err)
        Host.idle()
        assertTrue(screen(act).find<OfflineView>() != null)
        Host.load(act)
        assertNull(screen(act).find<OfflineView>())
    }

    @Test fun pageColourReachesTheSystemBars() {
        val act = Host.launch()
        Host.load(act)
        Host.idle(2_000)
        // Two seconds after the load, the colour script is the last script evaluated; its reply
        // "12,34,56" sets both bars.
        assertEquals(Scripts.color, Host.lastJs(act))
        shadowOf(act.web.webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"12,34,56\"")
        assertEquals(Color.rgb(12, 34, 56), act.window.statusBarColor)
        assertEquals(Color.rgb(12, 34, 56), act.window.navigationBarColor)
    }

    @Test fun threeSlowBatchesInARowTurnLiteModeOn() {
        Host.fresh(Perf, "started" to false, "lite" to false, "bad" to 0, "frameCount" to 0, "sumNs" to 0L)
        val act = Host.launch()
        // Each batch is 45 frames of one draw duration, in nanoseconds.
        fun batch(ms: Long) = repeat(45) {
            shadowOf(act.window).reportOnFrameMetricsAvailable(
                FrameMetricsBuilder().setMetric(FrameMetrics.DRAW_DURATION, ms * 1_000_000).build())
        }
        // These frames fall inside the first 5 s after start and are not counted.
        batch(30); batch(30); batch(30)
        assertFalse("the first 5 s are not counted", Perf.lite)
        Host.idle(5_000)
        // The 10 ms batch breaks the run: 30, 30 then 10, 30, 30 leaves only two slow batches in a
        // row, and the next 30 ms batch makes three.
        batch(30); batch(30); batch(10); batch(30); batch(30)
        assertFalse(Perf.lite)
        batch(30)
        assertTrue(Perf.lite)
    }
}
