/*
 * Runs a scan that first picks libraries and then their elements by counting random hits while the
 * scanner shows green, and ends by saving a playlist. start() fills the candidate IDs, then either
 * runs a timer-driven simulation or binds BluetoothLeService, whose callbacks pass bytes to
 * MandalaScanSession; the session reports colours back to handleColor. A green signal starts a
 * worker on a single-thread executor that counts hits on random IDs until scanActive drops. Red,
 * blue or a random cut-off after repeated greens ends the run and posts process() to the main
 * thread. The library pass switches to the element pass; the element pass saves a playlist and
 * calls onComplete. The volatile flags are shared between the main thread and the worker, and
 * stop() releases the binding, session and executor.
 */
package com.nortatra.soulsync

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.View

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.nortatra.soulsync.data.AccessManager
import com.nortatra.soulsync.data.Database
import com.nortatra.soulsync.data.Playlist
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.data.Prefs

import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs a Mandala scan: the BLE connection to the scanner, the colour state
 * machine, the discovery worker and element isolation.
 *
 * Result flow: [onComplete] delivers the saved playlist ID; [onStop] delivers
 * a message when the scan is aborted.
 */
class ScanEngine(
    context: Context,
    private val focusLibraries: List<Int>,
    private val profileId: Int?,
    private val onComplete: (Int) -> Unit,
    private val onStop: (String) -> Unit,
) : BluetoothLeService.BleCallback {

    /**
     * Binding, unbinding and string lookups use the application context, so the engine keeps no
     * reference to the caller's context.
     */
    private val appContext: Context = context.applicationContext
    /**
     * Timeouts, simulation ticks, result processing and the session's callbacks all run on the
     * main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The worker and handleGreen share this generator; mix() and onDataAvailable reseed it, and on
     * SecureRandom a new seed adds to the existing one rather than replacing it.
     */
    private val random = SecureRandom()
    private val entropy = EntropyMixer()
    /**
     * Because the executor has one thread, only one counting worker runs at a time. stop() sets it
     * to null, and startWorker then resets its flags instead of running.
     */
    private var executor: ExecutorService? = Executors.newSingleThreadExecutor()

    private var service: BluetoothLeService? = null
    private var bound = false
    private var session: MandalaScanSession? = null

    /** Practice mode = no device, or a device that is neither MS nor BLE1 → scan simulation. */
    val practiceMode: Boolean = !Prefs.hasScanner ||
        (!Prefs.scannerName.startsWith("MS") && !Prefs.scannerName.startsWith("BLE1"))

    /**
     * This is a snapshot taken at construction. commandsAuthorized compares the current Prefs
     * value against it.
     */
    private val address: String = Prefs.scannerAddress

    /**
     * Set by stop() and by a successful completion. Posted callbacks check it first, so nothing
     * runs after a stop.
     */
    @Volatile private var stopped = false
    /**
     * Blocks colour handling and new workers once teardown or result preparation begins.
     * processElements clears it again when it finds no usable result.
     */
    @Volatile private var finalizing = false
    /**
     * This is the worker's loop condition, so clearing it ends the counting loop.
     */
    @Volatile private var scanActive = false
    /**
     * Marks that a run was ended while the worker was still looping, so the worker posts process()
     * itself when it exits.
     */
    @Volatile private var finishing = false
    @Volatile private var workerRunning = false
    /**
     * Counts greens during the active run and is compared against MAX_CONSECUTIVE_G.
     */
    private var consecutiveG = 0
    private var fakeTick: Runnable? = null

    private val libraryIds = mutableListOf<Int>()
    private val elementIds = mutableListOf<Int>()
    /**
     * Holds a copy of the IDs used by the current run; counts is indexed the same way.
     */
    private var activeIds = IntArray(0)
    @Volatile private var counts = LongArray(0)
    private var activeIsLibrary = true

    /** Current signal shown by the view (0=none, 1=red, 2=blue, 3=green). */
    var signal by mutableIntStateOf(0)
        private set

    /** Second scan step (elements of the recommended libraries) — UI indication. */
    var secondStep by mutableStateOf(false)
        private set

    /** Set once the elements are isolated and the result playlist is being prepared. */
    var preparingResult by mutableStateOf(false)
        private set

    /** Coherence value reported by a binary scanner. */
    var coherence by mutableIntStateOf(0)
        private set

    /** Binary scanner is actually delivering data (graph is fed). */
    var binaryScanner by mutableStateOf(false)
        private set

    /**
     * ECG graph view registered by the host (see [createGraphView]); the engine
     * pushes samples into it.
     */
    private var graph: WeakReference<MandalaEcgGraphView>? = null

    /**
     * Passing null or any other view type clears the registration.
     */
    fun attachGraph(view: View?) {
        graph = (view as? MandalaEcgGraphView)?.let { WeakReference(it) }
    }

    /** Creates the ECG graph view and registers it. */
    fun createGraphView(context: Context): View =
        MandalaEcgGraphView(context).also { graph = WeakReference(it) }

    fun start() {
        stopped = false
        mix()
        // With no focus libraries the scan starts with the library pass. Otherwise it skips
        // straight to the element pass over those libraries' items.
        if (focusLibraries.isEmpty()) {
            secondStep = false
            // Premium libraries are included only when full access is reported.
            val full = AccessManager.checkAccess()
            Database.libraries()
                .filter { full || !it.isPremium }
                .forEach { libraryIds.add(it.id) }
        } else {
            secondStep = true
            focusLibraries.forEach { elementIds.addAll(Database.itemIds(it)) }
        }
        if (practiceMode) {
            startFakeScan()
        } else {
            // The writer lambda drops outgoing data whenever the service is unbound or not
            // connected.
            session = MandalaScanSession(
                main,
                commandsAuthorized(),
                { data -> (service?.takeIf { it.isConnected })?.write(data) },
                object : MandalaScanSession.Listener {
                    override fun onScannerInitializing() = handleInitializing()
                    override fun onScannerColor(color: Char) = handleColor(color)
                },
                object : MandalaScanSession.UiListener {
                    override fun onReset() {
                        binaryScanner = false
                        this@ScanEngine.coherence = 0
                        graph?.get()?.reset()
                    }

                    override fun onEcg(
                        samples: IntArray,
                        sampleRate: Int,
                        digitalTrace: Boolean,
                        missingSamples: Int,
                        gapFill: Int,
                        resetWindow: Boolean,
                        coherence: Int,
                    ) {
                        binaryScanner = true
                        this@ScanEngine.coherence = coherence
                        graph?.get()?.appendSamples(
                            samples, sampleRate, digitalTrace, missingSamples, gapFill, resetWindow
                        )
                    }
                },
            )
            Intent(appContext, BluetoothLeService::class.java).also {
                // bound records whether binding succeeded, so release() only unbinds a real
                // binding.
                bound = appContext.bindService(it, serviceConnection, Context.BIND_AUTO_CREATE)
            }
            // onConnected and stop() remove this timeout. If it fires first, the scan stops.
            main.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS)
        }
    }

    /**
     * Exit commands are only sent when the registered scanner address is set
     * and matches [address], and the stored "bleaddr" marker is empty, "0" or
     * a different address.
     */
    private fun commandsAuthorized(): Boolean {
        // The result is true only when the registered address is set, is not "0" or "None", and
        // matches the captured address ignoring case. In that case the marker must also be empty,
        // "0", or different from the registered value; a marker equal to it yields false.
        val registered = Prefs.scannerAddress
        val authorization = Prefs.raw.getString("bleaddr", "").orEmpty()
        if (registered.isEmpty() ||
            registered == "0" ||
            registered.equals("None", ignoreCase = true) ||
            !registered.equals(address, ignoreCase = true)
        ) {
            return false
        }
        return authorization.isEmpty() ||
            authorization == "0" ||
            !registered.equals(authorization, ignoreCase = true)
    }

    fun stop() {
        // Repeated calls do nothing. Setting finalizing makes pending ticks, colours and
        // disconnect callbacks do nothing, and clearing scanActive ends the worker loop.
        if (stopped) return
        stopped = true
        finalizing = true
        scanActive = false
        main.removeCallbacks(connectTimeout)
        stopFakeScan()
        val svc = service
        svc?.setBleCallback(null)
        val current = session
        if (current != null) {
            // When a session exists, release runs as its completion. Without a session, release
            // runs immediately.
            current.stopAndDisconnect { release(svc) }
        } else {
            release(svc)
        }
        // shutdownNow interrupts the worker thread, but the worker loop only checks scanActive,
        // which was already cleared above.
        executor?.shutdownNow()
        executor = null
    }

    private fun release(svc: BluetoothLeService?) {
        // Errors while disconnecting are ignored so that unbinding still happens.
        try {
            if (svc != null && svc.isConnected) svc.disconnect()
        } catch (_: Exception) {
        }
        if (bound) {
            try {
                appContext.unbindService(serviceConnection)
            } catch (_: IllegalArgumentException) {
            }
            // Resetting the flag prevents a later call from unbinding a second time.
            bound = false
        }
        service = null
    }

    /** Stops the scan on the main thread and reports [message] via [onStop]. */
    private fun stopGently(message: String) {
        // stopped is checked both before posting and inside the post, so several queued stopGently
        // calls report onStop only once.
        if (stopped) return
        main.post {
            if (stopped) return@post
            stop()
            onStop(message)
        }
    }

    // ── BleCallback ──

    override fun onConnected() {
        mix()
        main.removeCallbacks(connectTimeout)
    }

    override fun onDisconnected() {
        mix()
        scanActive = false
        // An unexpected disconnect aborts the scan. Disconnects caused by stop() or by result
        // preparation are ignored because finalizing is already set.
        if (!finalizing) stopGently(appContext.getString(R.string.scan_stop_device))
    }

    override fun onServicesDiscovered() {
        mix()
        // Notifications are enabled and the session is started only while the service is still
        // bound.
        service?.let {
            it.enableNotifications()
            session?.start()
        }
    }

    /** Incoming data feeds the entropy mixer and is passed on to the session. */
    override fun onDataAvailable(data: ByteArray?) {
        // Null or empty packets are ignored, and so is everything after finalizing. Otherwise the
        // arrival time and first byte are mixed into the seed.
        if (data == null || data.isEmpty() || finalizing) return
        entropy.mixLong(System.nanoTime())
        entropy.mixLong((data[0].toLong() and 0xFF))
        random.setSeed(entropy.snapshotSeed())
        session?.accept(data)
    }

    // ── simulation/color state machine (scanner-independent) ──

    private fun startFakeScan() {
        scanActive = false
        consecutiveG = 0
        signal = 0
        // Sends a green signal 3 s after start and then once per second. handleGreen's random
        // cut-off decides when each simulated run ends.
        val tick = object : Runnable {
            override fun run() {
                if (finalizing || stopped) return
                mix()
                handleGreen()
                signal = 3 // green
                // The tick reposts only while fakeTick is set, so stopFakeScan also ends a tick
                // that is already running.
                if (!finalizing && fakeTick != null) main.postDelayed(this, FAKE_SCAN_INTERVAL_MS)
            }
        }
        fakeTick = tick
        main.postDelayed(tick, FAKE_SCAN_FIRST_DELAY_MS)
    }

    private fun stopFakeScan() {
        fakeTick?.let { main.removeCallbacks(it) }
        fakeTick = null
    }

    private fun handleInitializing() {
        if (finalizing) return
        // Clearing scanActive ends any running worker without setting finishing, so that run's
        // counts are not processed.
        scanActive = false
        consecutiveG = 0
        signal = 0
    }

    private fun handleColor(color: Char) {
        if (color == 'G') {
            handleGreen()
            signal = 3
            return
        }
        // wasActive is captured before clearing, so red or blue finishes only a run that was
        // counting; any other colour just resets state.
        val wasActive = scanActive
        scanActive = false
        consecutiveG = 0
        signal = when (color) {
            'R' -> 1
            'B' -> 2
            else -> 0
        }
        if ((color == 'R' || color == 'B') && wasActive) finishActiveScan()
    }

    private fun handleGreen() {
        if (finalizing) return
        // Greens during an active run, or while the worker is still exiting, only advance the
        // counter. For example, greens 2 to 7 raise it to 7, and the eighth reaches 8 and rolls
        // 1..3. A roll of 2 or 3 ends the run; a roll of 1 resets the counter to 1, so the next
        // roll comes seven greens later.
        if (scanActive || workerRunning) {
            consecutiveG++
            if (consecutiveG >= MAX_CONSECUTIVE_G) {
                mix()
                val d = random.nextInt(3) + 1
                if (d > 1) {
                    scanActive = false
                    consecutiveG = 0
                    finishActiveScan()
                } else {
                    consecutiveG = 1
                }
            }
            return
        }
        consecutiveG = 1
        // Library mode applies until secondStep is set.
        startWorker(!secondStep)
    }

    private fun startWorker(libraryMode: Boolean) {
        if (workerRunning || scanActive || finalizing) return
        val ids = if (libraryMode) libraryIds else elementIds
        // With no candidates there is nothing to count, so the scan stops with the unclear
        // message.
        if (ids.isEmpty()) {
            stopGently(appContext.getString(R.string.scan_stop_unclear))
            return
        }
        activeIsLibrary = libraryMode
        activeIds = ids.toIntArray()
        counts = LongArray(activeIds.size)
        val n = activeIds.size
        scanActive = true
        workerRunning = true
        // Counts random hits per ID until the active scan ends
        executor?.execute {
            // The worker counts into a local array and publishes it only on exit, so counts holds
            // either the zeroed array or the finished result.
            val work = LongArray(n)
            while (scanActive) {
                work[random.nextInt(n)]++
            }
            counts = work
            workerRunning = false
            // If finishActiveScan ran while the worker was looping, it left finishing set, and the
            // worker delivers the result here.
            if (finishing) {
                finishing = false
                main.post { process(libraryMode, work) }
            }
        } ?: run {
            // Runs when the executor is null after stop(); no worker starts and the flags are
            // reset.
            workerRunning = false
            scanActive = false
        }
    }

    private fun finishActiveScan() {
        if (finalizing) return
        // finishing is set before scanActive is cleared, so a worker that exits because of this
        // call sees the flag.
        finishing = true
        scanActive = false
        mix()
        // If the worker has already exited, its published counts are processed directly.
        if (!workerRunning) {
            finishing = false
            val localActive = activeIsLibrary
            val local = counts
            main.post { process(localActive, local) }
        }
    }

    /** @param isLibrary true = libraries were discovered, false = elements were discovered */
    private fun process(isLibrary: Boolean, localCounts: LongArray) {
        // Results that arrive after stop() are dropped.
        if (stopped) return
        if (isLibrary) processLibraries(localCounts) else processElements(localCounts)
    }

    private fun processLibraries(localCounts: LongArray) {
        val top = topRanked(activeIds, localCounts, LIBRARY_PERCENT_THRESHOLD, 3)
        if (top.isEmpty()) {
            stopGently(appContext.getString(R.string.scan_stop_unclear))
            return
        }
        // The element list is replaced by the items of up to three top libraries. The flags are
        // reset so the next green starts the element pass, and the simulation restarts if its tick
        // was cleared.
        elementIds.clear()
        top.forEach { elementIds.addAll(Database.itemIds(it)) }
        secondStep = true
        consecutiveG = 0
        scanActive = false
        workerRunning = false
        finishing = false
        if (practiceMode && fakeTick == null && !finalizing) startFakeScan()
    }

    private fun processElements(localCounts: LongArray) {
        if (finalizing) return
        // finalizing is set first so that later colours, greens and the disconnect triggered below
        // are ignored.
        finalizing = true
        stopFakeScan()
        val top = topRanked(activeIds, localCounts, ELEMENT_PERCENT_THRESHOLD, MAX_ELEMENT_RESULTS)
        if (top.isEmpty()) {
            finalizing = false
            stopGently(appContext.getString(R.string.scan_stop_unclear))
            return
        }
        session?.stopAndDisconnect { release(service) }
        preparingResult = true
        // Two 1500 ms delays apply: the playlist is saved after the first, and onComplete is
        // called after the second.
        main.postDelayed({
            if (stopped) return@postDelayed
            val id = PlaylistStore.create(
                appContext.getString(R.string.scansession), profileId, top, Playlist.Source.SCAN
            )
            main.postDelayed({
                if (stopped) return@postDelayed
                // An ID above zero counts as success. Anything else ends the scan with the unclear
                // message.
                if (id > 0) {
                    // stopped is set directly instead of calling stop(), because the session
                    // disconnect above already releases the service.
                    stopped = true
                    executor?.shutdownNow()
                    onComplete(id)
                } else {
                    finalizing = false
                    stopGently(appContext.getString(R.string.scan_stop_unclear))
                }
            }, PLAYLIST_PREVIEW_DELAY_MS)
        }, PLAYLIST_PREVIEW_DELAY_MS)
    }

    /**
     * IDs with hits, sorted by count, at or above [percentThreshold] percent of the
     * range between the lowest and highest count, at most [maxResults].
     */
    private fun topRanked(
        ids: IntArray, localCounts: LongArray, percentThreshold: Int, maxResults: Int,
    ): List<Int> {
        // IDs with zero hits are dropped. For counts A=50, B=40, C=10, D=0, the range is 40,
        // giving A 100% and B 75%; C, at 0%, falls below the threshold of 70. When every count is
        // equal, each scores 100%, and only maxResults limits the list.
        val pairs = ids.indices
            .filter { it < localCounts.size && localCounts[it] > 0 }
            .map { ids[it] to localCounts[it] }
            .sortedByDescending { it.second }
        if (pairs.isEmpty()) return emptyList()
        val minVal = pairs.last().second
        val maxVal = pairs.first().second
        val range = maxVal - minVal
        val result = mutableListOf<Int>()
        for ((id, v) in pairs) {
            val p = if (range == 0L) 100 else (100 * (v - minVal) / range).toInt()
            // The list is sorted by descending count, so percentages never rise and the first
            // value below the threshold ends the scan of the list.
            if (p < percentThreshold) break
            result.add(id)
            if (result.size >= maxResults) break
        }
        return result
    }

    /** Reseed from timestamp + current thread ID. */
    private fun mix() {
        entropy.mixLong(System.nanoTime())
        entropy.mixLong(Thread.currentThread().id)
        random.setSeed(entropy.snapshotSeed())
    }

    // ── Service connection ──

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            val svc = (binder as? BluetoothLeService.LocalBinder)?.getService() ?: return
            service = svc
            if (!svc.isBluetoothReady) {
                stopGently(appContext.getString(R.string.scan_stop_device))
                return
            }
            mix()
            svc.setBleCallback(this@ScanEngine)
            svc.connect(address)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            service = null
        }
    }

    private val connectTimeout = Runnable {
        val svc = service
        if (svc == null || !svc.isConnected) {
            stopGently(appContext.getString(R.string.scan_stop_device))
        }
    }

    /**
     * Entropy collector: a 64-bit state that absorbs timestamps, thread IDs and
     * incoming data bytes via [mixLong]. [snapshotSeed] derives a 32-byte seed from it.
     */
    private class EntropyMixer {
        /**
         * Calls come from the main thread and from BLE and worker threads, so both methods are
         * synchronized on the instance.
         */
        private var state = -7046029254386353131L // 0x9E3779B97F4A7C15

        @Synchronized
        fun mixLong(value: Long) {
            // The new state depends on the input value and on shifted copies of the previous
            // state, then gets a rotate-xor, a multiply and an xor-shift.
            var v = (value + -7046029254386353131L + (state shl 6) + (state ushr 2)) xor state
            v = (v xor java.lang.Long.rotateLeft(v, 17)) * -4658895280553007687L
            state = v xor (v ushr 31)
        }

        @Synchronized
        fun snapshotSeed(): ByteArray {
            // Each snapshot mixes in its own time and thread ID, so two back-to-back snapshots
            // still advance the state.
            val now = System.nanoTime()
            val tid = Thread.currentThread().id
            mixLong(now)
            mixLong(tid)
            val words = longArrayOf(
                state,
                java.lang.Long.rotateLeft(state xor now, 29),
                java.lang.Long.rotateLeft(state xor tid, 43),
                state xor now xor (tid shl 32),
            )
            val seed = ByteArray(32)
            for (i in words.indices) {
                for (j in 0 until 8) {
                    // The four words are written in order, each with its most significant byte
                    // first, filling bytes 0 to 31.
                    seed[i * 8 + j] = (words[i] ushr (56 - j * 8)).toByte()
                }
            }
            return seed
        }
    }

    companion object {
        /**
         * Times are in milliseconds. The thresholds are percentages on topRanked's scale, where 0
         * is the lowest hit count and 100 is the highest.
         */
        private const val CONNECT_TIMEOUT_MS = 15000L
        private const val PLAYLIST_PREVIEW_DELAY_MS = 1500L
        private const val FAKE_SCAN_FIRST_DELAY_MS = 3000L
        private const val FAKE_SCAN_INTERVAL_MS = 1000L
        private const val LIBRARY_PERCENT_THRESHOLD = 70
        private const val ELEMENT_PERCENT_THRESHOLD = 70
        private const val MAX_ELEMENT_RESULTS = 7
        private const val MAX_CONSECUTIVE_G = 8
    }
}
