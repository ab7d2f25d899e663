package com.nortatra.soulsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/**
 * The live ECG trace of a binary scanner: the last [WINDOW_SECONDS] seconds of samples, drawn from
 * left to right and scaled to the view's height. [ScanEngine] feeds it.
 */
class MandalaEcgGraphView(context: Context) : View(context) {
    private var rate = 0
    private var window = IntArray(0)
    private var head = 0
    private var count = 0
    private var digital = false
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * resources.displayMetrics.density
        strokeJoin = Paint.Join.ROUND
        color = 0xFFDD8A90.toInt()
    }

    fun reset() {
        head = 0
        count = 0
        invalidate()
    }

    /**
     * Appends [samples]; a gap of [missingSamples] is bridged at the level [gapFill]. A new
     * [sampleRate] or [resetWindow] starts an empty window.
     */
    fun appendSamples(
        samples: IntArray,
        sampleRate: Int,
        digitalTrace: Boolean,
        missingSamples: Int,
        gapFill: Int,
        resetWindow: Boolean,
    ) {
        if (sampleRate <= 0) return
        if (resetWindow || sampleRate != rate) {
            rate = sampleRate
            window = IntArray(sampleRate * WINDOW_SECONDS)
            head = 0
            count = 0
        }
        digital = digitalTrace
        repeat(missingSamples.coerceAtMost(window.size)) { push(gapFill) }
        samples.forEach { push(it) }
        invalidate()
    }

    private fun push(value: Int) {
        window[head] = value
        head = (head + 1) % window.size
        if (count < window.size) count++
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (count < 2) return
        val first = (head - count + window.size) % window.size
        var min = Int.MAX_VALUE
        var max = Int.MIN_VALUE
        for (i in 0 until count) {
            val v = window[(first + i) % window.size]
            if (v < min) min = v
            if (v > max) max = v
        }
        val pad = paint.strokeWidth
        val span = (max - min).coerceAtLeast(1).toFloat()
        val dx = width.toFloat() / (window.size - 1)
        path.reset()
        var lastY = 0f
        for (i in 0 until count) {
            val x = i * dx
            val y = pad + (height - 2 * pad) * (max - window[(first + i) % window.size]) / span
            if (i == 0) path.moveTo(x, y) else {
                // A digital trace holds its level until the next sample, then steps.
                if (digital) path.lineTo(x, lastY)
                path.lineTo(x, y)
            }
            lastY = y
        }
        canvas.drawPath(path, paint)
    }

    companion object {
        const val WINDOW_SECONDS = 4
    }
}
