package com.nortatra.soulsync.ui.settings

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import com.nortatra.soulsync.R
import com.nortatra.soulsync.update.AppUpdate
import com.nortatra.soulsync.update.ManualResult

/**
 * Manueller Update-Check. Setzt eine Statuszeile ("auf dem neuesten Stand" bzw.
 * "fehlgeschlagen (Grund)" mit der Diagnose aus AppUpdate.lastDiagnostic).
 */
internal suspend fun checkForUpdateAndReport(resources: Resources, notice: MutableState<String>) {
    // Results other than upToDate and failed leave the status line unchanged.
    when (AppUpdate.checkNow()) {
        ManualResult.upToDate -> notice.value = resources.getString(R.string.upd_up_to_date)
        ManualResult.failed -> {
            // The diagnostic is appended in parentheses only when one exists. Otherwise only the
            // plain failure text is shown.
            val detail = AppUpdate.lastDiagnostic?.let { " ($it)" } ?: ""
            notice.value = resources.getString(R.string.upd_check_failed) + detail
        }
        else -> Unit
    }
}
