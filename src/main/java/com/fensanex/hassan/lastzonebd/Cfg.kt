/*
 * Holds the app's fixed site and update URLs, name, user-agent token and ARGB colour constants. It
 * also has top-level helpers that set a colour's alpha or blend two colours.
 */
package com.fensanex.hassan.lastzonebd

import kotlin.math.roundToInt

object Cfg {
    /** Site loaded by the app. */
    const val SITE_URL = "https://site.example/"

    const val APP_NAME = "ExampleApp"

    val BLUE: Int = 0xFF7C3AED.toInt()
    val BLUE_LIGHT: Int = 0xFFC084FC.toInt()
    val CYAN: Int = 0xFFE879F9.toInt()
    val SPLASH_BG: Int = 0xFF12042A.toInt()
    val DARK_TEXT: Int = 0xFFFFFFFF.toInt()

    /** Update manifest URL. */
    const val UPDATE_URL = "https://site.example/app-update.json"

    const val uaToken = "TBBAPP/1"

    val siteUrl: String = SITE_URL

    /** Allow mixed HTTP content. */
    const val MIXED_CONTENT_ALLOW_ALL: Boolean = true
}

// ── Color utilities ──────
fun alphaOf(c: Int, o: Float): Int = (((o.coerceIn(0f, 1f) * 255f).roundToInt()) shl 24) or (c and 0x00FFFFFF)
@JvmName("alphaOfThis") fun Int.alphaOf(o: Float): Int = alphaOf(this, o)
/**
 * Interpolates each 8-bit channel, alpha included, and rounds; e.g. t=0.5 between channel values 0
 * and 255 gives 127.5, rounded to 128.
 */
fun mix(a: Int, b: Int, t: Float): Int {
    val k = t.coerceIn(0f, 1f)
    fun ch(s: Int) = (((a shr s) and 0xFF) + ((((b shr s) and 0xFF) - ((a shr s) and 0xFF)) * k)).roundToInt()
    return (ch(24) shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
}
