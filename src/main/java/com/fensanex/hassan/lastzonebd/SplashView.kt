/*
 * Draws an animated splash screen on a canvas: drifting dots, a breathing halo, a pop-in logo,
 * rotating emblem arcs, a sliding title, a pulsing "L O A D I N G" label and a progress bar.
 * onSizeChanged works out positions and builds the size-dependent shaders. start() records the
 * start time and requests the first frame. Each onDraw derives every element from the time since
 * that start, then asks for the next frame. exit() animates the view out, and its end action
 * clears running so the frame loop stops.
 */
package com.fensanex.hassan.lastzonebd

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Splash screen layer: splash background, the logo in the upper area with
 * rotating emblem arcs, the title below it and a blue/cyan loading bar near
 * the bottom.
 *
 * Lifecycle:
 *   1. [start]  kicks off the animation loop.
 *   2. [exit]   fades the view out and runs the end callback.
 */
class SplashView(ctx: Context) : View(ctx) {

    private val density = resources.displayMetrics.density

    private val logoBmp: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.tbb_logo)
    private val logoPaint  = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val glowPaint  = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private lateinit var shineShader: LinearGradient
    private val ringPaint  = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style       = Paint.Style.STROKE
        strokeCap   = Paint.Cap.ROUND
    }
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface    = Typeface.create("sans-serif-black", Typeface.ITALIC)
        textAlign   = Paint.Align.CENTER
        letterSpacing = 0f
    }
    private val loadPaint  = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface    = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        textAlign   = Paint.Align.CENTER
        color       = Cfg.CYAN.alphaOf(0.9f)
    }
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Cfg.BLUE.alphaOf(0.25f)
    }
    private val fillPaint  = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dotPaint   = Paint(Paint.ANTI_ALIAS_FLAG)

    private val arcRect  = RectF()
    private val barRect  = RectF()
    private val fillRect = RectF()
    private val shineM   = Matrix()

    // sizing
    private var cx = 0f
    private var cy = 0f
    /**
     * A fixed size in dp, independent of view size; at density 3 it gives a 564 px logo square.
     */
    private val logoR  = 94f * density     // half-size of the rendered logo
    private val ringR  = 120f * density    // main ring radius (just outside the logo)
    private var titleY = 0f
    private var loadY  = 0f

    // loop
    private var startMs = 0L
    private var running = false

    // drifting particles
    private val px = FloatArray(14)
    private val pPhase = FloatArray(14)
    private val pR = FloatArray(14)
    private val pSpeed = FloatArray(14)

    companion object {
        private const val INTRO_MS = 800f
        private const val BAR_MS   = 1500f
        private const val TAGLINE  = "LastZoneBD"
    }

    init {
        setBackgroundColor(Cfg.SPLASH_BG)
        // A fixed seed gives the same particle layout on every launch.
        val rnd = Random(7)
        for (i in px.indices) {
            px[i] = rnd.nextFloat()
            pPhase[i] = rnd.nextFloat()
            pR[i] = (1.4f + rnd.nextFloat() * 2.2f) * density
            // Even indices get speed 1 and odd indices speed 2, so half the dots rise twice per 8
            // s cycle.
            pSpeed[i] = 1f + (i % 2) * 1f
        }
        // Logo bitmap drawn as a quad scaled to 2·logoR and centred on the origin.
        val bs = BitmapShader(logoBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val m  = Matrix()
        // Example: a 500 px wide bitmap at logoR 282 px scales by 1.128, so it exactly fills the
        // -logoR..logoR square drawn in onDraw.
        m.setScale(logoR * 2f / logoBmp.width, logoR * 2f / logoBmp.height)
        m.postTranslate(-logoR, -logoR)
        bs.setLocalMatrix(m)
        logoPaint.shader = bs

        titlePaint.textSize = 38f * density
        loadPaint.textSize  = 12f * density
        loadPaint.letterSpacing = 0.1f
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        cx = w / 2f
        // Example with w=1080, h=1920 and density 3: cx=540, cy=768, titleY=768+360+120+84=1332
        // and loadY=768+360+288+36=1452.
        cy = h * 0.4f
        titleY = cy + ringR + 40f * density + 28f * density
        loadY  = cy + ringR + 96f * density + 12f * density

        val barW = w * 0.2f
        val barH = 6f * density
        val barY = h - h * 0.09f
        // With the same example the bar spans x 216..864 and y 1729.2..1747.2, leaving a 20%
        // margin on each side and sitting 9% of the height above the bottom.
        barRect.set(barW, barY - barH, w - barW, barY)
        fillPaint.shader = LinearGradient(barRect.left, 0f, barRect.right, 0f,
            intArrayOf(Cfg.BLUE, Cfg.BLUE_LIGHT, Cfg.CYAN),
            null, Shader.TileMode.CLAMP)

        // horizontal sheen across centered tagline
        val tw = titlePaint.measureText(TAGLINE)
        // The gradient spans exactly the measured title width around cx, so its colour stops line
        // up with the centred text.
        titlePaint.shader = LinearGradient(cx - tw / 2f, 0f, cx + tw / 2f, 0f,
            intArrayOf(Color.WHITE, 0xFFEFE3FF.toInt(), Cfg.BLUE_LIGHT),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)

        // logo aura
        glowPaint.shader = RadialGradient(0f, 0f, 175f * density,
            intArrayOf(Cfg.BLUE.alphaOf(0.3f), Cfg.BLUE.alphaOf(0.10f), 0),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)

        // light streak gradient
        val half = 34f * density
        shineShader = LinearGradient(-half, 0f, half, 0f,
            intArrayOf(0x00FFFFFF, 0x66FFFFFF, 0x00FFFFFF), null, Shader.TileMode.CLAMP)
        // shineShader is set only here, and onDraw checks it before drawing, so no frame draws
        // before the first layout pass.
        shinePaint.shader = shineShader
    }

    /** Kick off the entrance animation loop. Idempotent. */
    fun start() {
        // A second call is ignored so that startMs is not reset mid-animation.
        if (running) return
        running = true
        startMs = SystemClock.uptimeMillis()
        postInvalidateOnAnimation()
    }

    /** Fade out over 200 ms, then run [onEnd]. */
    fun exit(onEnd: () -> Unit) {
        animate().alpha(0f).scaleX(1.06f).scaleY(1.06f).setDuration(200).withEndAction {
            // Once running is false, onDraw returns before postInvalidateOnAnimation, which ends
            // the frame loop.
            running = false
            onEnd()
        }.start()
    }

    override fun onDraw(c: Canvas) {
        if (!running || !::shineShader.isInitialized) return
        val t = (SystemClock.uptimeMillis() - startMs).toFloat()
        val intro = Ease.c01(t / INTRO_MS)         // 0..1 entrance
        // loop has a 3000 ms period, so the base arc turns once every 3 s.
        val loop  = (t % 3000f) / 3000f            // 0..1 cycle for the rotating arcs
        // overall "live" multiplier — fades up at the very start, then stays full
        val a = Ease.c01(intro / 0.4f)
        val tt = (loop * 2f * PI).toFloat()

        // ── drifting particles (subtle) ──────────────────────────── //
        val slow = (t % 8000f) / 8000f
        for (i in px.indices) {
            val k  =  pSpeed[i] * slow + pPhase[i]
            // prog wraps k into 0..1. Example: phase 0.3, speed 1 and slow 0.5 give k=0.8, so y is
            // 0.2·height, and dots therefore rise from the bottom edge to the top.
            val prog = k % 1f
            val x  =  px[i] * width + sin((k * 2f * PI)).toFloat() * 10f * density
            val y  =  height * (1f - prog)
            dotPaint.color = (if (i % 2 == 0) Cfg.BLUE_LIGHT else Cfg.CYAN)
                .alphaOf((sin((prog * PI)).toFloat()) * 0.55f * a)
            c.drawCircle(x, y, pR[i], dotPaint)
        }

        // ── animated logo aura ─────────────────────────────────── //
        // A soft breathing radial halo, drawn before the logo so it
        // shows around it. The logo is scaled around the same centre.
        val breathe = 0.75f + 0.25f * sin((t / 1600f * 2f * PI)).toFloat()
        // The halo and logo are drawn around the origin after this translate, matching the
        // origin-centred logo shader.
        c.save(); c.translate(cx, cy)

        // soft halo (subtle blue "always-on" glow)
        glowPaint.alpha = (255f * a * breathe).toInt()
        c.drawCircle(0f, 0f, 175f * density, glowPaint)

        // Logo pop-in: gentle alpha reveal + a bouncy scale.
        val lf = Ease.iv(intro, 0.04f, 0.30f, Ease.out)
        val ls = Ease.iv(intro, 0.04f, 0.62f, Ease.outBack)
            .let { 0.2f + 0.8f * it }
        c.save(); c.scale(ls, ls)
        logoPaint.alpha = (255f * lf).toInt()
        c.drawRect(-logoR, -logoR, logoR, logoR, logoPaint)
        c.restore()
        // Two restores match the two saves, so the ring drawing that follows uses the
        // untransformed canvas.
        c.restore()

        // a faint static ring to anchor the emblem
        ringPaint.style = Paint.Style.STROKE
        ringPaint.strokeWidth = 1.5f * density
        ringPaint.color = Cfg.BLUE_LIGHT.alphaOf(a * 0.3f)
        c.drawCircle(cx, cy, ringR, ringPaint)

        // decorative emblem arcs rotating at different speeds and directions
        ring(c, ringR,        tt,          2.042035f, Cfg.BLUE_LIGHT, 4f * density, a)
        // The second arc turns twice as fast in the opposite direction and starts half a turn
        // ahead.
        ring(c, 132f * density,  -2f * tt + PI.toFloat(), 1.2566371f, Cfg.CYAN, 3f * density, a)
        ring(c, 110f * density,   3f * tt + 1f,          0.9424779f, Cfg.BLUE, 2f * density, a)

        // title fades in while sliding up into place
        val tf = Ease.iv(intro, 0.5f, 0.8f, Ease.out)
        val ts = Ease.iv(intro, 0.5f, 0.8f, Ease.outCubic)
        titlePaint.alpha = (255f * tf).toInt()
        // At ts=0 the title sits 0.8·36 dp (28.8 dp) below titleY and then rises into place.
        c.drawText(TAGLINE, cx, titleY + (1f - ts) * 0.8f * 36f * density, titlePaint)

        // ── L O A D I N G ───────────────────────────────────── //
        val lt = Ease.iv(intro, 0.7f, 0.95f, Ease.out)
        // The cosine term gives a 3200 ms cycle from 0 up to 1 and back.
        val pulse = 0.5f - cos(t / 1600f * PI.toFloat()) * 0.5f   // 0..1 smooth
        // The label alpha stays between 55% and 100% of 0.9·lt, so it never fully disappears once
        // shown.
        val ba = 0.9f * lt * (0.55f + 0.45f * pulse)
        loadPaint.color = Cfg.CYAN.alphaOf(ba)
        c.drawText("L O A D I N G", cx, loadY, loadPaint)

        // ── progress bar ─────────────────────────────────────── //
        val barIn = Ease.iv(intro, 0.05f, 0.25f, Ease.out)
        // A corner radius of half the height gives fully rounded ends.
        val r = barRect.height() / 2f
        trackPaint.color = Cfg.BLUE.alphaOf(0.25f * barIn)
        c.drawRoundRect(barRect, r, r, trackPaint)
        val barLoop = Ease.c01(t / BAR_MS)
        val fill = Ease.inOut.getInterpolation(barLoop)
            .times(0.98f).coerceIn(0.02f, 1f)
        fillRect.set(barRect.left, barRect.top,
            barRect.left + barRect.width() * fill, barRect.bottom)
        fillPaint.alpha = (255f * barIn).toInt()
        c.drawRoundRect(fillRect, r, r, fillPaint)

        postInvalidateOnAnimation()
    }

    /**
     * Draws one arc twice: a wider (+6 dp), 22%-alpha pass for glow, then the sharp stroke on top.
     */
    private fun ring(c: Canvas, r: Float, startRad: Float, sweepRad: Float,
                     color: Int, w: Float, a: Float) {
        arcRect.set(cx - r, cy - r, cx + r, cy + r)
        // drawArc takes degrees, so radians are converted; for example a start of π becomes 180°.
        val startDeg = startRad * 180f / PI.toFloat()
        val sweepDeg = sweepRad * 180f / PI.toFloat()
        ringPaint.strokeWidth = w + 6f * density
        ringPaint.color = color.alphaOf(0.22f * a)
        c.drawArc(arcRect, startDeg, sweepDeg, false, ringPaint)
        ringPaint.strokeWidth = w
        ringPaint.color = color.alphaOf(a)
        c.drawArc(arcRect, startDeg, sweepDeg, false, ringPaint)
    }
}
