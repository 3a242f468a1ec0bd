/*
 * Watches frame timings and, once rendering stays slow, switches the app into a lite mode that
 * only ever turns on. start registers a frame-metrics listener that ignores the first five
 * seconds, averages frame durations over batches of 45 and counts consecutive slow batches. The
 * third slow batch in a row sets lite, then on the main thread asks setRefresh for a mode near 60
 * Hz and runs every callback given to onLite. setRefresh uses the activity stored by start and
 * does nothing before start has run.
 */
package com.fensanex.hassan.lastzonebd

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.Display
import android.view.FrameMetrics
import kotlin.math.abs

object Perf {
    /**
     * Volatile because the frame thread writes it and other threads read it; nothing in this
     * object sets it back to false.
     */
    @Volatile var lite = false
        private set
    private var activity: Activity? = null
    private var started = false
    private var startTime = 0L
    private var frameCount = 0
    private var sumNs = 0L
    /**
     * Counts consecutive slow batches; any batch averaging 22 ms or less resets it to zero.
     */
    private var bad = 0
    private val listeners = ArrayList<() -> Unit>()

    fun onLite(l: () -> Unit) {
        listeners.add(l)
    }

    fun start(a: Activity) {
        if (started) {
            return
        }
        started = true
        activity = a
        startTime = SystemClock.uptimeMillis()
        try {
            // Frame callbacks arrive on this thread's looper, so the counters are updated off the
            // main thread.
            HandlerThread("tbb-frames").also { it.start() }.also { ht ->
                a.window.addOnFrameMetricsAvailableListener({ _, m, _ ->
                    if (lite) {
                        return@addOnFrameMetricsAvailableListener
                    }
                    if (SystemClock.uptimeMillis() - startTime < 5000) {
                        return@addOnFrameMetricsAvailableListener
                    }
                    frameCount++
                    sumNs += m.getMetric(FrameMetrics.TOTAL_DURATION)
                    if (frameCount >= 45) {
                        // Example: 45 frames summing 1,350,000,000 ns average 30 ms, which is over
                        // 22 and adds one to bad.
                        val avgMs = sumNs / frameCount / 1_000_000.0
                        frameCount = 0
                        sumNs = 0
                        bad = if (avgMs > 22.0) bad + 1 else 0
                        if (bad >= 3) {
                            lite = true
                            Handler(a.mainLooper).post {
                                setRefresh(false)
                                for (l in listeners) {
                                    l()
                                }
                            }
                        }
                    }
                }, Handler(ht.looper))
            }
        } catch (t: Throwable) {
        }
    }

    fun setRefresh(high: Boolean) {
        val a = activity ?: return
        try {
            val d = if (Build.VERSION.SDK_INT >= 30) {
                a.display
            } else {
                @Suppress("DEPRECATION")
                a.windowManager.defaultDisplay
            }
            if (d == null) {
                return
            }
            val cur = d.mode
            var best: Display.Mode = cur
            for (m in d.supportedModes) {
                // Only modes with the current resolution are candidates; with 60, 90 and 120 Hz
                // available, high picks 120 and low picks 60.
                if (m.physicalWidth == cur.physicalWidth && m.physicalHeight == cur.physicalHeight) {
                    if (high) {
                        if (m.refreshRate > best.refreshRate) {
                            best = m
                        }
                    } else if (abs(m.refreshRate - 60f) < abs(best.refreshRate - 60f)) {
                        best = m
                    }
                }
            }
            val lp = a.window.attributes
            lp.preferredDisplayModeId = best.modeId
            a.window.attributes = lp
        } catch (t: Throwable) {
        }
    }
}
