package com.nortatra.soulsync.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nortatra.soulsync.R
import com.nortatra.soulsync.update.HttpUpdateTransport
import java.io.IOException
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/*
 * Activation-code client of the app's licence server.
 *
 * The server's base URL is the system property `appsync.licence`, e.g. http://127.0.0.1:8766;
 * without it there is no server and every request fails with appsync_error.
 *
 *   POST <base>/activate    {"app":"soulsync","code":"<code>","device":"<install id>"}
 *   POST <base>/deactivate  same body
 *   POST <base>/status      same body
 *
 * Reply (any HTTP status): {"ok":true} when the server accepts, else {"ok":false,"error":"<answer>"}
 * with an answer from [ANSWERS]. An unknown answer or an unreadable reply counts as "error".
 */
object AppSync {
    private const val PROPERTY = "appsync.licence"
    private const val APP = "soulsync"
    // An active code is re-checked with the server at most this often on resume.
    private const val CHECK_INTERVAL_MS = 12 * 60 * 60_000L

    // The server's answers and the text shown for each.
    private val ANSWERS = mapOf(
        "app_disabled" to R.string.appsync_app_disabled, "cancelled" to R.string.appsync_cancelled,
        "code_used" to R.string.appsync_code_used, "device_limit" to R.string.appsync_device_limit,
        "error" to R.string.appsync_error, "expired" to R.string.appsync_expired,
        "expired_renew" to R.string.appsync_expired_renew, "paused" to R.string.appsync_paused,
        "pending" to R.string.appsync_pending, "rate_limited" to R.string.appsync_rate_limited,
        "released" to R.string.appsync_released, "relink" to R.string.appsync_relink,
        "invalid" to R.string.activation_invalid,
    )
    // Answers that say nothing about the code itself, so a status check keeps it.
    private val TRANSIENT = setOf("error", "rate_limited")

    private lateinit var appContext: Context
    private lateinit var prefs: SharedPreferences
    private val ui = Handler(Looper.getMainLooper())

    /** A refusal by the server (or no server); [message] is the text for the UI. */
    private class Refused(val answer: String, message: String) : Exception(message)

    private val _codeActive = mutableStateOf(false)
    /** Backed by Compose state; a change re-syncs AccessManager. */
    val codeActive: Boolean get() = _codeActive.value

    /** The code this device was last activated with. */
    val savedCode: String? get() = prefs.getString("code", null)

    /** A server notice for the app's notice dialog; the dialog clears it. */
    var notice: String? by mutableStateOf(null)

    /** Call once, from AccessManager.init, before codeActive is read. */
    fun init(context: Context) {
        appContext = context.applicationContext
        prefs = appContext.getSharedPreferences("appsync", Context.MODE_PRIVATE)
        _codeActive.value = prefs.getBoolean("active", false)
    }

    /** Sends [code] to the server; on success this device is activated with it. */
    suspend fun activate(code: String): Result<Unit> =
        send("activate", code).onSuccess {
            prefs.edit().putString("code", code).putLong("checked_at", System.currentTimeMillis()).apply()
            setActive(true)
        }

    /** Removes the code from this device, and tells the server so it frees the device's place. */
    suspend fun deactivate(): Result<Unit> {
        val code = savedCode ?: return Result.success(Unit)
        return send("deactivate", code).also { setActive(false) }
    }

    /** Checks the active code with the server at launch. */
    suspend fun launchCheck() = check()

    /** Checks the active code with the server when the last check is older than the interval. */
    suspend fun refreshIfDue() {
        if (System.currentTimeMillis() - prefs.getLong("checked_at", 0) >= CHECK_INTERVAL_MS) check()
    }

    // A refusal ends the code on this device and its text becomes the notice; no answer keeps it.
    private suspend fun check() {
        val code = savedCode
        if (!codeActive || code == null) return
        val refused = send("status", code).also {
            prefs.edit().putLong("checked_at", System.currentTimeMillis()).apply()
        }.exceptionOrNull() as? Refused ?: return
        if (refused.answer in TRANSIENT) return
        setActive(false)
        notice = refused.message
    }

    private fun setActive(value: Boolean) {
        prefs.edit().putBoolean("active", value).apply()
        if (_codeActive.value == value) return
        _codeActive.value = value
        // AccessManager syncs on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) AccessManager.sync()
        else ui.post { AccessManager.sync() }
    }

    private fun refused(answer: String) =
        Result.failure<Unit>(Refused(answer, appContext.getString(ANSWERS.getValue(answer))))

    private suspend fun send(action: String, code: String): Result<Unit> {
        val base = System.getProperty(PROPERTY)?.trimEnd('/') ?: return refused("error")
        return try {
            val body = JSONObject().put("app", APP).put("code", code).put("device", deviceId())
            val reply = JSONObject(HttpUpdateTransport("$base/$action", null).post(body.toString()).body ?: "{}")
            if (reply.optBoolean("ok")) Result.success(Unit)
            else refused(reply.optString("error").takeIf { it in ANSWERS } ?: "error")
        } catch (e: IOException) {
            Result.failure(IOException(appContext.getString(R.string.activation_offline), e))
        } catch (e: JSONException) {
            refused("error")
        }
    }

    // A random id kept per install, so the server can count this device once.
    private fun deviceId(): String = prefs.getString("device", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("device", it).apply() }
}
