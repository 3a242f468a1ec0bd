/*
 * The start command: runs MainActivity in its host, Robolectric. It does only the host's part:
 * builds the activity through its lifecycle, plays the WebView engine's page load for the URL the
 * activity loaded, lets the splash run out, then prints what the screen shows.
 */
package com.fensanex.hassan.lastzonebd

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test fun start() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val wv = act.web.webView
        Host.load(act, shadowOf(wv).lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        println("loaded: ${wv.url}")
        fun show(v: View, depth: Int) {
            if (v.visibility != View.VISIBLE) return
            println("  ".repeat(depth) + v.javaClass.simpleName + " ${v.width}x${v.height}")
            if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i), depth + 1)
        }
        show(act.findViewById<View>(android.R.id.content)!!, 0)
    }
}
