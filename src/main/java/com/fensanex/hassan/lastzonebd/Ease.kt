/*
 * Holds shared PathInterpolator easing curves, plus helpers that clamp a value to 0..1 and remap a
 * sub-range of overall progress before easing it.
 */
package com.fensanex.hassan.lastzonebd

import android.view.animation.PathInterpolator

// cubic-bezier easing curves
object Ease {
    val out = PathInterpolator(0f, 0f, 0.58f, 1f)        // cubic-bezier(0,0,0.58,1) = ease-out (decel)
    val outCubic = PathInterpolator(0.215f, 0.610f, 0.355f, 1f) // out-cubic
    val outBack = PathInterpolator(0.175f, 0.885f, 0.32f, 1.275f) // overshoot-settle
    val inOut = PathInterpolator(0.42f, 0f, 0.58f, 1f)   // in-out
    /**
     * iv uses this clamp, so with a=0.2 and b=0.8 a v of 0.5 maps to 0.5 before the curve, and any
     * v outside a..b pins to 0 or 1.
     */
    fun c01(v: Float) = if (v < 0f) 0f else if (v > 1f) 1f else v
    // v কে [a..b] পরিসরের local progress [0..1] এ এনে curve প্রয়োগ
    fun iv(v: Float, a: Float, b: Float, curve: PathInterpolator = out): Float =
        curve.getInterpolation(c01((v - a) / (b - a)))
}
