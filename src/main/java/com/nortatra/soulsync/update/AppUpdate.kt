package com.nortatra.soulsync.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nortatra.soulsync.AppRouter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's one [UpdateEngine]: launch, foreground and manual checks, and observable state for
 * the update gate. The endpoint and key come from the system properties `appsync.endpoint` and
 * `appsync.key` when set, else [AppSyncConfig.ENDPOINT] and no key (checks then fail as
 * notConfigured). The key travels in the [KEY_HEADER] request header.
 */
object AppUpdate {
    const val KEY_HEADER = "X-App-Key"

    private lateinit var appContext: Context
    private lateinit var engine: UpdateEngine

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Observable revision counter: bumped whenever the gate may have changed.
    var revision by mutableIntStateOf(0)
        private set
    var isChecking by mutableStateOf(false)
        private set
    // True after an update link could not be opened.
    var linkUnavailable by mutableStateOf(false)
        private set
    private var running = 0

    /** A scan in progress is an active session: optional offers and notices wait for its end. */
    val sessionActive: Boolean get() = AppRouter.scanRequest != null

    val lastDiagnostic: String? get() = engine.lastFailure?.name?.trimEnd('_')

    fun init(context: Context) {
        appContext = context.applicationContext
        val installed = try {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }.orEmpty()
        val key = System.getProperty("appsync.key")
        engine = UpdateEngine(
            installed, key,
            PrefsUpdateStore(appContext.getSharedPreferences("appsync_update", Context.MODE_PRIVATE)),
            HttpUpdateTransport(System.getProperty("appsync.endpoint") ?: AppSyncConfig.ENDPOINT, key),
            platform = AppSyncConfig.PLATFORM,
        )
        revision++
    }

    fun startLaunchCheck(): Job = scope.launch { run(CheckTrigger.launch) }

    fun onForeground() {
        engine.newVisit()
        scope.launch { run(CheckTrigger.foreground) }
    }

    fun retry() {
        scope.launch { run(CheckTrigger.manual) }
    }

    suspend fun checkNow(): ManualResult = engine.manualResult(run(CheckTrigger.manual))

    fun gate(sessionActive: Boolean): UpdateGate? = engine.gate(sessionActive)

    fun dismissNotice() {
        engine.dismissNotice()
        revision++
    }

    fun later() {
        engine.dismissOptional()
        revision++
    }

    /** Opens a store or APK link that StoreLink accepts; true when it opened. */
    fun openUpdate(url: String): Boolean {
        val opened = StoreLink.isValidFor(url, AppSyncConfig.PLATFORM) && try {
            appContext.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
        linkUnavailable = !opened
        return opened
    }

    private suspend fun run(trigger: CheckTrigger): CheckOutcome? {
        running++
        isChecking = true
        try {
            return engine.check(trigger)
        } finally {
            running--
            isChecking = running > 0
            revision++
        }
    }
}

private class PrefsUpdateStore(private val prefs: SharedPreferences) : UpdateStore {
    override fun getLong(key: String): Long? = if (prefs.contains(key)) prefs.getLong(key, 0L) else null
    override fun getString(key: String): String? = prefs.getString(key, null)
    override fun putLong(key: String, value: Long?) {
        prefs.edit().apply { if (value == null) remove(key) else putLong(key, value) }.apply()
    }
    override fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }
}

/** POSTs the body as JSON; connect and read each time out after [AppSyncConfig.TIMEOUT_MS]. */
internal class HttpUpdateTransport(private val endpoint: String, private val key: String?) : UpdateTransport {
    override suspend fun post(body: String): HttpReply = withContext(Dispatchers.IO) {
        val conn = URL(endpoint).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = AppSyncConfig.TIMEOUT_MS
            conn.readTimeout = AppSyncConfig.TIMEOUT_MS
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            key?.let { conn.setRequestProperty(AppUpdate.KEY_HEADER, it) }
            conn.outputStream.use { it.write(body.toByteArray()) }
            val status = conn.responseCode
            val stream = if (status < 400) conn.inputStream else conn.errorStream
            HttpReply(
                status,
                stream?.bufferedReader()?.use { it.readText() },
                conn.getHeaderField("Retry-After")?.trim()?.toLongOrNull(),
            )
        } finally {
            conn.disconnect()
        }
    }
}
