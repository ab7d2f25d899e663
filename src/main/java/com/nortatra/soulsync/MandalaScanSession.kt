package com.nortatra.soulsync

import android.os.Handler

/*
 * The scanner's byte protocol. This is the one place it is written down.
 *
 * The scanner serves one GATT service (its UUIDs are in BluetoothLeService). It starts streaming
 * once notifications are enabled on its data characteristic; each notification carries frames,
 * and each write to its command characteristic carries one command.
 *
 * Scanner → app. The first byte names the frame:
 *   'I'               initializing: the scanner (re)starts its reading and has no colour yet.
 *   'R' | 'B' | 'G'   the coherence colour of the last second: red, blue or green; one per second.
 *                     These one-byte frames may come several to a notification.
 *   'E' seq coh flags rateHi rateLo s0Hi s0Lo … s6Hi s6Lo
 *                     ECG samples, one frame per notification (at most 20 bytes, 7 samples):
 *                     seq counts the ECG frames 0–255 and wraps, so a jump tells how many frames
 *                     were lost; coh is 0 initializing, 1 red, 2 blue, 3 green; flags bit 0 set
 *                     means a digital trace (levels, drawn as steps); rate is the number of samples
 *                     per second; each sample is a signed 16-bit value, big-endian.
 *   Any other byte is ignored.
 * App → scanner:
 *   'X'               exit: stop streaming and power off.
 */

/**
 * The app's side of a scan on the scanner: turns the scanner's frames into [Listener] colours and
 * [UiListener] ECG traces on [handler]'s thread, and sends the exit command when the scan stops.
 * Exit commands go out only when [commandsAuthorized].
 */
class MandalaScanSession(
    private val handler: Handler,
    private val commandsAuthorized: Boolean,
    private val writer: (ByteArray) -> Any?,
    private val listener: Listener,
    private val uiListener: UiListener,
) {
    interface Listener {
        fun onScannerInitializing()
        fun onScannerColor(color: Char)
    }

    interface UiListener {
        fun onReset()
        fun onEcg(
            samples: IntArray,
            sampleRate: Int,
            digitalTrace: Boolean,
            missingSamples: Int,
            gapFill: Int,
            resetWindow: Boolean,
            coherence: Int,
        )
    }

    @Volatile private var started = false
    @Volatile private var stopped = false
    // The next ECG frame starts a fresh window: after start() and after the scanner re-initializes.
    @Volatile private var newWindow = true
    private var lastSeq = -1
    private var lastSample = 0

    fun start() {
        if (stopped) return
        started = true
        newWindow = true
        lastSeq = -1
        handler.post { uiListener.onReset() }
    }

    /** Takes one notification from the scanner; may be called on any thread. */
    fun accept(data: ByteArray) {
        if (!started || stopped || data.isEmpty()) return
        if (data[0] == ECG && data.size >= ECG_HEADER && (data.size - ECG_HEADER) % 2 == 0) {
            acceptEcg(data)
            return
        }
        for (b in data) {
            when (val c = (b.toInt() and 0xFF).toChar()) {
                'I' -> {
                    newWindow = true
                    lastSeq = -1
                    handler.post { listener.onScannerInitializing() }
                }
                'R', 'B', 'G' -> handler.post { listener.onScannerColor(c) }
            }
        }
    }

    private fun acceptEcg(data: ByteArray) {
        val seq = data[1].toInt() and 0xFF
        val coherence = data[2].toInt() and 0xFF
        val digital = (data[3].toInt() and 1) != 0
        val rate = ((data[4].toInt() and 0xFF) shl 8) or (data[5].toInt() and 0xFF)
        val samples = IntArray((data.size - ECG_HEADER) / 2) { i ->
            ((data[ECG_HEADER + 2 * i].toInt() shl 8) or (data[ECG_HEADER + 2 * i + 1].toInt() and 0xFF))
        }
        // Frames lost between the last one and this one, counted in samples of this frame's size.
        val missing = if (lastSeq < 0) 0 else ((seq - lastSeq - 1) and 0xFF) * samples.size
        val gapFill = lastSample
        val reset = newWindow
        newWindow = false
        lastSeq = seq
        if (samples.isNotEmpty()) lastSample = samples.last()
        handler.post {
            if (!stopped) uiListener.onEcg(samples, rate, digital, missing, gapFill, reset, coherence)
        }
    }

    /**
     * Ends the session: sends the exit command if allowed, then runs [onDone] (which disconnects)
     * on [handler]'s thread, after a short pause that lets the command go out.
     */
    fun stopAndDisconnect(onDone: () -> Unit) {
        val exit = !stopped && commandsAuthorized
        stopped = true
        if (exit) writer(byteArrayOf(EXIT))
        handler.postDelayed({ onDone() }, if (exit) EXIT_GRACE_MS else 0L)
    }

    companion object {
        const val ECG = 'E'.code.toByte()
        const val EXIT = 'X'.code.toByte()
        const val ECG_HEADER = 6
        private const val EXIT_GRACE_MS = 300L
    }
}
