package com.nortatra.soulsync.ui.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortatra.soulsync.MainActivity
import com.nortatra.soulsync.PurchaseAccess
import com.nortatra.soulsync.R
import com.nortatra.soulsync.data.AccessManager
import com.nortatra.soulsync.data.AppSync
import com.nortatra.soulsync.data.Prefs
import com.nortatra.soulsync.ui.theme.Soul
import java.text.DateFormat

// Starts a restore unless one is already running and reports the outcome in the status text.
private fun restoreBackup(resources: Resources, status: MutableState<String>) {
    // A second tap during a running restore is ignored, so only one callback ever writes the
    // status text.
    if (AccessManager.restoring) return
    AccessManager.restore { result ->
        status.value = resources.getString(
            when (result) {
                AccessManager.RestoreResult.RESTORED -> R.string.restore_ok
                AccessManager.RestoreResult.NONE -> R.string.restore_none
                AccessManager.RestoreResult.ERROR -> R.string.restore_error
            }
        )
    }
}

// Closes the language picker and marks the chosen language as pending if it differs from the current one.
private fun selectLanguage(
    option: LanguageOption,
    expanded: MutableState<Boolean>,
    currentLang: MutableState<Int>,
    pendingLang: MutableState<Int?>
) {
    expanded.value = false
    // Picking the language already in use closes the menu without leaving a pending choice.
    if (option.lang != currentLang.value) {
        pendingLang.value = option.lang
    }
}

// Stores the chosen language, updates the current value and restarts the activity for the new language.
private fun applyLanguage(lang: Int, context: Context, pendingLang: MutableState<Int?>, currentLang: MutableState<Int>) {
    // If the context is not a MainActivity, the language is still stored and updated but no
    // restart happens.
    pendingLang.value = null
    Prefs.setLang(lang)
    currentLang.value = lang
    (context as? MainActivity)?.restartForLanguage()
}

@Composable
private fun membershipTitle(): String = stringResource(
    when {
        // Order matters: the combined status must be checked first, because a source check alone
        // would show only one kind of access when a code and a subscription are both active.
        AppSync.codeActive && AccessManager.subscriptionActive -> R.string.code_status_both
        AccessManager.source == AccessManager.Source.ACTIVATION -> R.string.code_status_lifetime
        AccessManager.source == AccessManager.Source.SUBSCRIPTION -> R.string.access_premium
        else -> R.string.access_free
    }
)

@Composable
private fun membershipDetail(): String = when (AccessManager.source) {
    AccessManager.Source.FREE -> stringResource(R.string.access_free_detail)
    AccessManager.Source.ACTIVATION -> stringResource(R.string.code_detail)
    AccessManager.Source.SUBSCRIPTION -> {
        val expiry = AccessManager.expiryDate
        when {
            // With no known expiry date, only a generic subscription line is shown.
            expiry == null -> stringResource(R.string.access_sub_detail)
            // A subscription that will not renew shows the date access ends; a renewing one shows
            // the next renewal date.
            !AccessManager.willRenew -> stringResource(
                R.string.access_until_fmt,
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(expiry)
            )
            else -> stringResource(
                R.string.access_renews_fmt,
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(expiry)
            )
        }
    }
}

// Opens the subscription management page, or shows a toast when none is available.
private fun manageSubscription(context: Context) {
    val url = PurchaseAccess.managementUrl(context)
    // An empty URL means there is no management page, and it gets the same toast as when no app
    // can open the link.
    if (url.isEmpty()) {
        Toast.makeText(context, R.string.subscription_management_unavailable, Toast.LENGTH_LONG).show()
        return
    }
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, R.string.subscription_management_unavailable, Toast.LENGTH_LONG).show()
    }
}

fun openUrl(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        // No browser available — silently ignore.
    }
}

/**
 * Any lookup failure or a null versionName yields an empty string.
 */
private fun appVersion(context: Context): String = try {
    @Suppress("DEPRECATION")
    context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
} catch (e: Exception) {
    ""
}

@Composable
fun SectionLabel(text: String) {
    // Kotlin's uppercase() uses locale-invariant rules, so labels are not cased by the device
    // locale.
    Text(
        text = text.uppercase(),
        style = Soul.title(12.sp).copy(letterSpacing = 0.8.sp),
        color = Soul.muted,
        modifier = Modifier.padding(start = 6.dp, top = 14.dp, bottom = 2.dp)
    )
}

@Composable
fun FooterText(text: String) {
    Text(
        text = text,
        style = Soul.body(12.sp),
        color = Soul.muted,
        modifier = Modifier.padding(horizontal = 6.dp)
    )
}
