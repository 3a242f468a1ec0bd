/*
 * Shows a full-screen offline screen that redraws every frame, with a pulsing ring around a
 * crossed-out wifi glyph, two text lines and a pill Retry button. Tapping the button sets busy,
 * shrinks it to a 56dp circle with a spinner and runs onRetry in the given scope. Afterwards the
 * width animates back to 230dp, after a 10s hold if onRetry returned true. The tap path writes
 * btnW and busy and onDraw reads them, while btn is rebuilt each frame so hit-testing uses the
 * last drawn bounds.
 */
package com.fensanex.hassan.lastzonebd

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.animation.ValueAnimator
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.sin

// "No internet" screen — black background, pulsing ring + WifiOff stroke glyph, heading/subtitle,
// solid Retry button width-morph (230→56), সফল হলে spinner 10s ঘোরে।
class OfflineView(
    ctx: Context,
    private val scope: CoroutineScope,
    private val onRetry: suspend () -> Boolean,
) : View(ctx) {

    private val density = resources.displayMetrics.density
    /**
     * Stays set for the whole retry, which blocks repeat taps and forces the spinner.
     */
    private var busy = false
    private var btnW = density * 230f        // button width (px), morph 230dp→56dp

    private val btn = RectF()
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Cfg.BLUE_LIGHT; strokeWidth = density * 2f
    }
    private val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.WHITE; strokeWidth = density * 4.2f
        strokeCap = Paint.Cap.ROUND
    }
    private val glyphFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = density * 20f; textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }
    private val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = alphaOf(Color.WHITE, 0.65f); textSize = density * 14f; textAlign = Paint.Align.CENTER
    }
    private val btnFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Cfg.BLUE }
    private val btnText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Cfg.DARK_TEXT; textSize = density * 15f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val btnLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Cfg.DARK_TEXT
        strokeWidth = density * 2.6f; strokeCap = Paint.Cap.ROUND
    }

    private val arc = RectF()
    private val path = Path()
    /**
     * Kept so that a new morph can cancel the one still running.
     */
    private var widthAnim: ValueAnimator? = null

    init {
        setBackgroundColor(Color.BLACK)
        isClickable = true
    }

    /**
     * Starts the redraw loop, which onDraw keeps alive by posting itself again.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); postInvalidateOnAnimation() }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val cx = w / 2f
        // The content block is 272dp tall and centered vertically, and every element is placed at
        // an offset from its top.
        val total = density * 272f
        val top = (h - total) / 2f
        val ringCy = top + density * 55f

        val now = SystemClock.uptimeMillis()
        // pulse 2.2s scale 1→1.06
        val pPhase = (now % 4400L) / 2200f
        val pp = if (pPhase <= 1f) pPhase else 2f - pPhase
        val sc = 1f + 0.06f * Ease.inOut.getInterpolation(pp)   // ease-in-out

        // Scaling around the ring center grows the ring and glyph together, and restore keeps the
        // text and button unscaled.
        c.save(); c.scale(sc, sc, cx, ringCy)
        // The radius is pulled in by half the 2dp stroke so the outer edge sits at 55dp.
        c.drawCircle(cx, ringCy, density * 55f - density * 1f, ring)
        drawWifiOff(c, cx, ringCy)
        c.restore()

        c.drawText("ইন্টারনেট সংযোগ নেই", cx, top + density * 157f, title)
        c.drawText("সংযোগ ফিরলে নিজে থেকেই লোড হবে", cx, top + density * 184f, sub)

        // solid retry button (width animated)
        val bt = top + density * 216f; val bh = density * 56f
        btn.set(cx - btnW / 2f, bt, cx + btnW / 2f, bt + bh)
        c.drawRoundRect(btn, bh / 2f, bh / 2f, btnFill)
        val bcx = btn.centerX(); val bcy = btn.centerY()
        // The spinner also shows while the width is under 120dp, so on the way back to 230dp the
        // label reappears only once there is room.
        if (busy || btnW < density * 120f) {
            val a = (now % 900L) / 900f * 360f
            val r = density * 13f; arc.set(bcx - r, bcy - r, bcx + r, bcy + r)
            c.drawArc(arc, a, 270f, false, btnLine)
        } else {
            // icon + 8dp gap + label, centered together
            val tw = btnText.measureText("আবার চেষ্টা করুন")
            val iw = density * 22f; val gap = density * 8f
            // Sets the start of the icon, gap and label group so its total width is centered on
            // the button.
            val startX = bcx - (iw + gap + tw) / 2f
            drawRefresh(c, startX + iw / 2f, bcy, iw / 2f - density * 2f)
            // Adding 0.35 of the text size to the center line roughly centers the label
            // vertically, since text is drawn from its baseline.
            c.drawText("আবার চেষ্টা করুন", startX + iw + gap, bcy + btnText.textSize * 0.35f, btnText)
        }
        postInvalidateOnAnimation()
    }

    // WifiOff glyph — stroke only: filled dot, three arcs above it, diagonal strike.
    private fun drawWifiOff(c: Canvas, cx: Float, cy: Float) {
        val oy = cy + density * 14f // filled dot
        c.drawCircle(cx, oy, density * 3.6f, glyphFill)
        // Each arc spans 225° to 315°, the upward-facing quarter in canvas angles, at growing
        // radii around the dot.
        for (r in floatArrayOf(density * 12f, density * 22f, density * 32f)) {
            arc.set(cx - r, oy - r, cx + r, oy + r)
            c.drawArc(arc, 225f, 90f, false, glyph)
        }
        // diagonal strike
        c.drawLine(cx - density * 24f, cy - density * 24f, cx + density * 24f, cy + density * 26f, glyph)
    }

    private fun drawRefresh(c: Canvas, x: Float, y: Float, r: Float) {
        arc.set(x - r, y - r, x + r, y + r)
        // The arc leaves a 60° gap and ends at 240°, which is where the arrow head is drawn.
        c.drawArc(arc, -60f, 300f, false, btnLine)
        val ang = Math.toRadians(240.0)
        val ex = x + r * cos(ang).toFloat(); val ey = y + r * sin(ang).toFloat()
        path.reset(); path.moveTo(ex - density * 5f, ey - density * 1f)
        path.lineTo(ex + density * 1f, ey - density * 6f); path.lineTo(ex + density * 2f, ey + density * 2f)
        c.drawPath(path, btnLine)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Only a release inside the last drawn button rect triggers a retry, and returning true
        // takes every touch.
        if (e.action == MotionEvent.ACTION_UP && btn.contains(e.x, e.y)) tap()
        return true
    }

    /**
     * Animating from the current btnW lets a reversal start smoothly in the middle of a morph.
     */
    private fun morph(to: Float) {
        widthAnim?.cancel()
        widthAnim = ValueAnimator.ofFloat(btnW, to).apply {
            duration = 260L
            interpolator = Ease.outCubic
            addUpdateListener { btnW = it.animatedValue as Float }
            start()
        }
    }
    private fun tap() {
        if (busy) return
        busy = true; morph(density * 56f)
        scope.launch {
            // A thrown exception counts as a failed retry.
            val ok = runCatching { onRetry() }.getOrDefault(false)
            if (ok) {
                delay(10_000) // রিফ্রেশ একটু ঘুরুক
                busy = false; morph(density * 230f)
            } else { busy = false; morph(density * 230f) }
        }
    }
}
