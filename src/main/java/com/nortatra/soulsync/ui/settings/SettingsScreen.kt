/*
 * Builds the settings screen and two bottom-sheet bodies with Compose. SettingsScreen lays out
 * cards for membership, scanner, sound, language and about, reads access state from AccessManager
 * and AppSync, and sends navigation through AppRouter. The notice text and the pending language
 * live in remembered MutableState objects that are passed as they are to top-level helpers such as
 * restoreBackup, checkForUpdateAndReport and applyLanguage. Results that arrive later, in a
 * callback or coroutine, are written back into the screen this way. A non-empty notice shows an
 * alert, and a non-null pending language shows a confirmation. ActivationSheet submits or removes
 * an access code in coroutines guarded by a working flag, and GuideSheet turns a fixed set of
 * string resources into icon rows.
 */
package com.nortatra.soulsync.ui.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.GlobalSheet
import com.nortatra.soulsync.MainActivity
import com.nortatra.soulsync.PurchaseAccess
import com.nortatra.soulsync.R
import com.nortatra.soulsync.data.AccessManager
import com.nortatra.soulsync.data.AppSync
import com.nortatra.soulsync.data.Prefs
import com.nortatra.soulsync.ui.components.MandalaGlowBadge
import com.nortatra.soulsync.ui.components.SheetHeader
import com.nortatra.soulsync.ui.components.SoulIconBadge
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.components.SoulLargeTitle
import com.nortatra.soulsync.ui.components.SoulOutlineButton
import com.nortatra.soulsync.ui.components.SoulPrimaryButton
import com.nortatra.soulsync.ui.components.soulCard
import com.nortatra.soulsync.ui.theme.Soul
import com.nortatra.soulsync.update.AppUpdate
import java.text.DateFormat
import kotlinx.coroutines.launch

/**
 * Pairs the value stored in Prefs.lang with the label shown in the picker; lang is compared by
 * equality only, both for the current label and for the check mark.
 */
private data class LanguageOption(
    val lang: Int,
    /** Endonyms stay in their own script regardless of UI language. */
    val native: String,
)

/**
 * List order is menu order, and the first entry is also the fallback label when the stored value
 * matches no entry.
 */
private val languages = listOf(
    LanguageOption(0, "English"),
    LanguageOption(5, "ภาษาไทย"),
    LanguageOption(2, "简体中文"),
    LanguageOption(3, "日本語"),
    LanguageOption(4, "Русский"),
    LanguageOption(1, "العربية"),
)

/**
 * Remembered state here survives recomposition only; each piece is initialised once, when the
 * screen first enters composition.
 */
@Composable
fun SettingsScreen() {
    val context = LocalContext.current
    /**
     * Click lambdas are not composable and cannot call stringResource, so callbacks and helpers
     * resolve their strings through this Resources object instead.
     */
    val resources = LocalResources.current
    // The notice for the dialog below; empty shows none. Restore and the update check write it.
    val notice = remember { mutableStateOf("") }
    /**
     * Delegating to the same MutableState that helpers receive means direct writes here and writes
     * from restoreBackup or the update check drive one dialog.
     */
    var message by notice
    // Language picked in the menu, awaiting confirmation before it is applied.
    val pending = remember { mutableStateOf<Int?>(null) }
    /**
     * A non-null value is what opens the language confirmation dialog at the end of this function;
     * clearing it to null closes that dialog.
     */
    var pendingLang by pending
    /**
     * Taken from Prefs.lang once, with no remember key, so later changes to Prefs.lang show here
     * only through applyLanguage writing this state as well.
     */
    val selected = remember { mutableStateOf(Prefs.lang) }
    var selectedLang by selected

    /**
     * This scope belongs to the composition, so an update check launched from it is cancelled if
     * the screen leaves composition.
     */
    val scope = rememberCoroutineScope()
    // Reading the preference revision recomposes this screen when preferences change.
    Prefs.revision

    /**
     * verticalScroll comes before the paddings, so the padding scrolls with the content; the two
     * padding calls add up, giving 28.dp at the bottom and none at the top.
     */
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 0.dp)
            .padding(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        SoulLargeTitle(stringResource(R.string.tab_settings))

        // === Membership status + actions ===
        SectionLabel(stringResource(R.string.membership))
        SettingsCard {
            // Read here in composable scope because the long-click lambda below runs outside
            // composition and cannot read a CompositionLocal.
            val feedback = LocalHapticFeedback.current
            // Status row — tap opens the paywall, long-press opens the activation sheet.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .combinedClickable(
                        onClick = {
                            if (!AccessManager.subscriptionActive) AppRouter.showPaywall()
                        },
                        onLongClick = {
                            feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                            AppRouter.sheet = GlobalSheet.ACTIVATION
                        },
                    )
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // hasAccess picks the filled crown for any kind of access, whether from a
                // subscription or a code.
                SoulIconBadge(
                    icon = if (AccessManager.hasAccess) SoulIcons.crownFilled else SoulIcons.crown,
                    size = 46.dp,
                    tint = Soul.goldDeep,
                    filled = AccessManager.hasAccess,
                )
                Spacer(Modifier.width(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // Title and detail are computed separately: the title also looks at
                    // AppSync.codeActive, while the detail looks only at AccessManager.source.
                    Text(membershipTitle(), color = Soul.ink, style = Soul.title(16.sp))
                    Text(membershipDetail(), color = Soul.muted, style = Soul.body(12.sp))
                }
            }

            // Subscribe and activation-code rows appear only for the FREE source; a subscription
            // or an activated code hides both.
            if (AccessManager.source == AccessManager.Source.FREE) {
                RowDivider()
                SettingsRow(
                    vector = SoulIcons.sparkles,
                    title = stringResource(R.string.subscribe),
                    onClick = { AppRouter.showPaywall() },
                )
                RowDivider()
                SettingsRow(
                    vector = SoulIcons.key,
                    title = stringResource(R.string.activation_code),
                    onClick = { AppRouter.sheet = GlobalSheet.ACTIVATION },
                )
            }
            // Keyed on subscriptionActive rather than source, so this row also shows when a code
            // is active alongside a subscription.
            if (AccessManager.subscriptionActive) {
                RowDivider()
                SettingsRow(
                    vector = SoulIcons.card,
                    title = stringResource(R.string.manage_subscription),
                    onClick = { manageSubscription(context) },
                )
            }
            RowDivider()
            // refresh is started and the fixed recovery text is shown at once; the notice does not
            // wait for or report the refresh outcome.
            SettingsRow(
                vector = SoulIcons.refresh,
                title = stringResource(R.string.web_recover),
                onClick = {
                    AccessManager.refresh()
                    message = resources.getString(R.string.web_recover_text)
                },
            )
            // The row reads "restoring" while AccessManager.restore runs; its result opens the
            // notice.
            RowDivider()
            // The whole notice state is passed, not its value, so the restore callback can set the
            // text after this click handler has returned.
            SettingsRow(
                vector = SoulIcons.restore,
                title = stringResource(
                    if (AccessManager.restoring) R.string.restoring_purchases else R.string.restore
                ),
                onClick = { restoreBackup(resources, notice) },
            )
        }
        // The footer follows the same FREE-only condition as the subscribe and code rows above.
        if (AccessManager.source == AccessManager.Source.FREE) {
            FooterText(stringResource(R.string.membership_footer_direct))
        }

        // === mscan ===
        SectionLabel(stringResource(R.string.mscan))
        // The scanner card body comes from MscanAccessRow, which is given the card's ColumnScope.
        SettingsCard { MscanAccessRow() }

        // === Sound ===
        SectionLabel(stringResource(R.string.sound))
        SettingsCard { SoundPackPickerRow() }

        // === Language ===
        var expanded by remember { mutableStateOf(false) }
        // Stands in for the 10.dp gap that SectionLabel would add, since this card has no section
        // label.
        Spacer(Modifier.height(10.dp))
        SettingsCard {
            // The Box is the anchor for the DropdownMenu, so the menu opens over this row rather
            // than elsewhere on the screen.
            Box {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { expanded = true }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(SoulIcons.globe, null, Modifier.size(22.dp), tint = Soul.plum)
                    Spacer(Modifier.width(14.dp))
                    Text(
                        stringResource(R.string.select_language),
                        modifier = Modifier.weight(1f),
                        color = Soul.ink,
                        style = Soul.body(15.sp),
                    )
                    // For example, if selectedLang holds a value that is in no LanguageOption,
                    // firstOrNull yields null and the first entry's name is shown.
                    Text(
                        (languages.firstOrNull { it.lang == selectedLang } ?: languages.first()).native,
                        color = Soul.muted,
                        style = Soul.body(15.sp),
                    )
                    Spacer(Modifier.width(4.dp))
                    Icon(SoulIcons.chevronDown, null, Modifier.size(20.dp), tint = Soul.muted)
                }
                // The menu only records a choice; nothing is saved until the confirmation dialog's
                // OK calls applyLanguage.
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    containerColor = Soul.cardStrong,
                ) {
                    // Picking the language already selected just closes the menu; any other pick
                    // sets pendingLang, which opens the confirmation dialog.
                    languages.forEach { option ->
                        DropdownMenuItem(
                            text = {
                                Text(option.native, color = Soul.ink, style = Soul.body(15.sp))
                            },
                            trailingIcon = if (option.lang == selectedLang) {
                                { Icon(SoulIcons.check, null, Modifier.size(18.dp), tint = Soul.plum) }
                            } else null,
                            onClick = {
                                expanded = false
                                if (option.lang != selectedLang) pendingLang = option.lang
                            },
                        )
                    }
                }
            }
        }

        // === About ===
        SectionLabel(stringResource(R.string.about))
        SettingsCard {
            // All three about rows go through openUrl, so a device with no handler for the link
            // simply does nothing on tap.
            SettingsRow(
                vector = SoulIcons.document,
                title = stringResource(R.string.termcond),
                onClick = {
                    openUrl(context, "https://privacy.vendor.example/app/termsofservice.html")
                },
            )
            RowDivider()
            SettingsRow(
                vector = SoulIcons.shield,
                title = stringResource(R.string.privacypro),
                onClick = {
                    openUrl(context, "https://privacy.vendor.example/app/index.html")
                },
            )
            RowDivider()
            // The mail link uses the same ACTION_VIEW intent as the web pages, so it opens
            // whatever app handles that scheme.
            SettingsRow(
                vector = SoulIcons.email,
                title = stringResource(R.string.contact_us),
                onClick = {
                    openUrl(context, "mailto:support@vendor.example")
                },
            )
            RowDivider()
            // Check for updates
            val checking = AppUpdate.isChecking
            // While checking, the row is muted and clicks do nothing, so overlapping checks are
            // not started from here; the coroutine is given the notice state to write its result
            // into.
            SettingsRow(
                vector = SoulIcons.refresh,
                title = stringResource(if (checking) R.string.upd_checking else R.string.upd_check),
                color = if (checking) Soul.muted else Soul.plum,
                onClick = {
                    if (!checking) scope.launch { checkForUpdateAndReport(resources, notice) }
                },
            )
            RowDivider()
            // This row has no click handler; it only shows the version string.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    stringResource(R.string.version),
                    modifier = Modifier.weight(1f),
                    color = Soul.ink,
                    style = Soul.body(15.sp),
                )
                // appVersion returns an empty string on failure, so the value side of this row may
                // be blank.
                Text(
                    appVersion(context),
                    color = Soul.muted,
                    style = Soul.body(15.sp),
                )
            }
        }
        // The footer sits outside every card, below the about section.
        FooterText(stringResource(R.string.nortatra))
    }

    /**
     * An empty string is what hides the dialog, so both dismiss and OK close it by writing an
     * empty string.
     */
    val feedback = message
    if (feedback.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { message = "" },
            confirmButton = {
                TextButton(onClick = { message = "" }) { Text(stringResource(R.string.ok)) }
            },
            title = { Text(stringResource(R.string.appname)) },
            text = { Text(feedback, style = Soul.body(14.sp)) },
            containerColor = Soul.cardStrong,
        )
    }

    /**
     * Copied to a local so that it smart-casts to non-null and the OK lambda captures the exact
     * value being confirmed.
     */
    val lang = pendingLang
    if (lang != null) {
        // The steps run in order: close the dialog, persist, update the label, then restart. When
        // the context is not MainActivity, nothing restarts, but the choice is still saved and
        // shown.
        AlertDialog(
            onDismissRequest = { pendingLang = null },
            confirmButton = {
                TextButton(onClick = { applyLanguage(lang, context, pending, selected) }) {
                    Text(stringResource(R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingLang = null }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.select_language)) },
            text = { Text(stringResource(R.string.app_will_exit)) },
            containerColor = Soul.cardStrong,
        )
    }
}

// The scanner card: demo or the stored scanner, set up / change device, forget. The settings
// singletons hold the bodies of both cards.
@Composable
private fun ColumnScope.MscanAccessRow() = ComposableSingletonsSettingsScreen.deviceCardContent(this)

// The sound card: background music and the guide.
@Composable
private fun ColumnScope.SoundPackPickerRow() = ComposableSingletonsSettingsScreen.soundCardContent(this)

/**
 * Every label brings its own 10.dp spacer above it, which spaces one section from the next.
 */
@Composable
fun SectionLabel(text: String) {
    Spacer(Modifier.height(10.dp))
    Text(
        text = text,
        color = Soul.muted,
        style = Soul.body(12.sp).copy(letterSpacing = 1.4.sp),
        modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
    )
}

/**
 * clip comes before background so the fill and row click ripples stay inside the rounded corners;
 * the border is drawn with the same 18.dp shape on top.
 */
@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Soul.cardStrong)
            .border(1.dp, Soul.cardBorder, RoundedCornerShape(18.dp)),
    ) { content() }
}

/**
 * A 1.dp full-width line in the card border colour, placed between rows inside a card.
 */
@Composable
fun RowDivider() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(Soul.cardBorder))
}

/**
 * Icon tint rule: with the default ink colour the icon is plum; any other colour tints icon and
 * title alike. For example, the update row passes muted while checking, so both are muted, and
 * plum otherwise, so both are plum.
 */
@Composable
fun SettingsRow(
    vector: ImageVector,
    title: String,
    subtitle: String? = null,
    blackText: Boolean = false,
    color: Color = Soul.ink,
    onClick: () -> Unit,
) {
    // clickable is applied before padding, so the tap area and ripple cover the padded row, not
    // just its contents.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(vector, null, Modifier.size(22.dp), tint = if (color == Soul.ink) Soul.plum else color)
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            // When blackText is set, text and chevron are drawn black, overriding color, while the
            // icon keeps its tint.
            Text(title, color = if (blackText) Color.Black else color, style = Soul.body(15.sp))
            if (subtitle != null) {
                // The subtitle line is drawn only when one is given, so most rows here are a
                // single line.
                Text(subtitle, color = if (blackText) Color.Black.copy(alpha = 0.7f) else Soul.muted, style = Soul.body(12.sp))
            }
        }
        // The trailing chevron is drawn on every row, whatever the colour.
        Icon(SoulIcons.chevronRight, null, Modifier.size(18.dp), tint = if (blackText) Color.Black.copy(alpha = 0.6f) else Soul.muted)
    }
}

@Composable
private fun FooterText(text: String) {
    Text(
        text = text,
        color = Soul.muted,
        style = Soul.body(12.sp),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 8.dp),
    )
}

// Starts a restore unless one is already running and reports the outcome in the status text.
private fun restoreBackup(resources: Resources, status: MutableState<String>) {
    // Returning early while a restore runs keeps repeated taps from starting a second restore.
    if (AccessManager.restoring) return
    // The callback writes into the given state, which SettingsScreen passes as its notice, so the
    // outcome appears in the notice dialog; each RestoreResult maps to its own message.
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
    if (option.lang != currentLang.value) {
        pendingLang.value = option.lang
    }
}

// Stores the chosen language, updates the current value and restarts the activity for the new language.
private fun applyLanguage(lang: Int, context: Context, pendingLang: MutableState<Int?>, currentLang: MutableState<Int>) {
    pendingLang.value = null
    // Saved before any restart, so the restarted activity reads the new language from Prefs.
    Prefs.lang = lang
    // Updating the picker label as well keeps it right in the case where nothing restarts.
    currentLang.value = lang
    (context as? MainActivity)?.restartForLanguage()
}

/**
 * Conditions are checked in order, and the combined title wins first. For example, codeActive true
 * with subscriptionActive true shows the combined status whatever the source; codeActive true with
 * no subscription and source ACTIVATION shows the lifetime status.
 */
@Composable
private fun membershipTitle(): String = stringResource(
    when {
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
        // With no expiry date a generic subscription line is shown; otherwise the date is
        // formatted in the default locale's medium style as an until date when willRenew is false,
        // or as a renewal date when it is true.
        val expiry = AccessManager.expiryDate
        when {
            expiry == null -> stringResource(R.string.access_sub_detail)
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
    // An empty URL and a missing handler for it lead to the same toast, so the user sees one
    // message either way.
    val url = PurchaseAccess.managementUrl(context)
    if (url.isEmpty()) {
        Toast.makeText(context, R.string.subscription_management_unavailable, Toast.LENGTH_LONG).show()
        return
    }
    try {
        // ACTION_VIEW hands the URL to whatever app claims it; only ActivityNotFoundException is
        // caught here.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, R.string.subscription_management_unavailable, Toast.LENGTH_LONG).show()
    }
}

/**
 * Only a missing handler is swallowed; any other exception from startActivity reaches the caller.
 */
fun openUrl(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        // No browser available — silently ignore.
    }
}

/**
 * getPackageInfo can throw, and versionName can be null; both cases end in an empty string rather
 * than an error.
 */
private fun appVersion(context: Context): String = try {
    // This getPackageInfo overload is deprecated on newer API levels, hence the suppression.
    @Suppress("DEPRECATION")
    context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
} catch (e: Exception) {
    ""
}

/**
 * Sheet to enter the access code, or to show and deactivate an active one.
 */
@Composable
fun ActivationSheet(onClose: () -> Unit) {
    // Both coroutines below run in this scope, which is tied to the sheet's time in composition.
    val scope = rememberCoroutineScope()
    val resources = LocalResources.current
    // While true, the activate button becomes a spinner and the deactivate button is disabled, so
    // neither action can be started twice at once.
    var working by remember { mutableStateOf(false) }
    // The field is prefilled with the saved code only when no code is active; the value is taken
    // once when the sheet first composes.
    var input by remember { mutableStateOf(if (AppSync.codeActive) "" else AppSync.savedCode ?: "") }
    // A null status shows nothing; success text and error text both land here and use the same
    // style.
    var status by remember { mutableStateOf<String?>(null) }
    var confirmDeactivate by remember { mutableStateOf(false) }
    // Read fresh on every composition rather than remembered, so the sheet chooses its branch from
    // the current AppSync state.
    val active = AppSync.codeActive

    // Shared by the button and the keyboard Done action. The input is trimmed first, so "  abc "
    // is sent as "abc". A blank code, or a call while working, returns without doing anything.
    fun activate() {
        val code = input.trim()
        if (working || code.isBlank()) return
        working = true
        // Clearing the status first removes the previous message while the new attempt runs.
        status = null
        scope.launch {
            // On failure the exception's message is shown; since that message can be null, a
            // failure may leave no visible text.
            AppSync.activate(code).fold(
                onSuccess = { status = resources.getString(R.string.activation_done) },
                onFailure = { status = it.message },
            )
            // Reset after fold has set the status on either path, which brings the button back.
            working = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SoulIconBadge(
            icon = if (active) SoulIcons.checkCircle else SoulIcons.key,
            size = 60.dp,
            tint = Soul.goldDeep,
            filled = active,
        )
        Text(
            stringResource(if (active) R.string.activation_done else R.string.activation_code),
            style = Soul.title(21.sp), color = Soul.ink,
        )
        // The active branch offers only Done, which calls onClose, and deactivate, which opens the
        // confirmation dialog rather than acting at once.
        if (active) {
            Text(
                stringResource(R.string.access_code_detail),
                style = Soul.body(14.sp), color = Soul.inkSoft, textAlign = TextAlign.Center,
            )
            SoulPrimaryButton(stringResource(R.string.done), onClick = onClose)
            SoulOutlineButton(
                stringResource(R.string.appsync_deactivate),
                tint = Soul.glow,
                enabled = !working,
                onClick = { confirmDeactivate = true },
            )
        } else {
            Text(
                stringResource(R.string.activation_text),
                style = Soul.body(14.sp), color = Soul.muted, textAlign = TextAlign.Center,
            )
            // The Box stacks the placeholder and the text field in the same centred spot, and the
            // placeholder is drawn only while the input is empty.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Soul.cardStrong, RoundedCornerShape(16.dp))
                    .border(1.2.dp, Soul.plum.copy(alpha = 0.4f), RoundedCornerShape(16.dp))
                    .padding(horizontal = 12.dp, vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Placeholder y campo con el mismo font y alineación al centro,
                // para que coincidan.
                if (input.isEmpty()) {
                    Text(
                        stringResource(R.string.activation_placeholder),
                        style = Soul.title(18.sp), color = Soul.faint,
                    )
                }
                // Typed text is stored as entered: Characters capitalization asks the keyboard for
                // capitals, but onValueChange does not convert anything. The Done key calls
                // activate, whose own guards ignore a blank code.
                BasicTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = Soul.title(18.sp).copy(color = Soul.ink, textAlign = TextAlign.Center),
                    singleLine = true,
                    // El código de acceso se captura en mayúsculas.
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { activate() }),
                    cursorBrush = SolidColor(Soul.plum),
                )
            }
            // The spinner takes the button's place for the whole activate or deactivate coroutine.
            if (working) {
                CircularProgressIndicator(modifier = Modifier.size(34.dp), color = Soul.plum)
            } else {
                // Enabled on the same blank check that activate applies, so a blank code cannot be
                // submitted from here either.
                SoulPrimaryButton(
                    text = stringResource(R.string.activate),
                    enabled = input.isNotBlank(),
                    onClick = { activate() },
                )
            }
        }
        // The status is shown under both branches, so a message from deactivation stays visible
        // when the sheet switches to the inactive layout.
        status?.let {
            Text(it, style = Soul.body(13.sp), color = Soul.glow, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(4.dp))
    }

    if (confirmDeactivate) {
        // Confirming closes the dialog and sets working before launching, so the deactivate button
        // is disabled during the call.
        AlertDialog(
            onDismissRequest = { confirmDeactivate = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeactivate = false
                    working = true
                    scope.launch {
                        AppSync.deactivate()
                        // The deactivated message is set after deactivate returns.
                        status = resources.getString(R.string.appsync_deactivated)
                        working = false
                    }
                }) {
                    Text(stringResource(R.string.appsync_remove), color = Soul.glow)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDeactivate = false }) {
                    Text(stringResource(R.string.cancel), color = Soul.muted)
                }
            },
            title = {
                Text(stringResource(R.string.appsync_deactivate), color = Soul.ink)
            },
            text = {
                Text(stringResource(R.string.appsync_deactivate_confirm), color = Soul.inkSoft)
            },
            containerColor = Soul.cardStrong,
        )
    }
}

/**
 * Guide bottom sheet: a header, an intro block, and a list of feature rows with their icons.
 * Entries whose text is empty after stripping "* " are left out.
 */
@Composable
fun GuideSheet(onClose: () -> Unit) {
    val res = LocalResources.current
    // Keyed on Resources, so the list is rebuilt when the Resources object changes. zip pairs
    // icons and strings by position, and both lists have seven entries. Every "* " is removed, not
    // only a leading one: "* Rest" becomes "Rest", and a string that is just "* " becomes empty
    // and is dropped.
    val items = remember(res) {
        listOf(SoulIcons.refresh, SoulIcons.headphones, SoulIcons.waveform, SoulIcons.music, SoulIcons.quote, SoulIcons.moon, SoulIcons.sleep)
            .zip(listOf(R.string.infoPsi1, R.string.infoPsi2, R.string.infoPsi3, R.string.infoPsi4, R.string.infoPsi5, R.string.infoPsi6, R.string.infoPsi7))
            .mapNotNull { (icon, id) -> res.getString(id).replace("* ", "").trim().takeIf { it.isNotEmpty() }?.let { icon to it } }
    }
    // The whole sheet, header included, scrolls as one column.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 28.dp)) {
        // The header's Done action is the sheet's only way to close here, calling onClose.
        SheetHeader(stringResource(R.string.guide_title), action = stringResource(R.string.done), onAction = onClose)
        Column(
            modifier = Modifier.padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Mandala header
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                MandalaGlowBadge(size = 140.dp)
                Spacer(Modifier.height(10.dp))
                Text(stringResource(R.string.infoHeading), color = Soul.ink, style = Soul.title(22.sp))
            }
            Text(
                text = stringResource(R.string.infoDes),
                color = Soul.inkSoft,
                style = Soul.body(15.sp).copy(lineHeight = 22.sp),
                modifier = Modifier.fillMaxWidth().soulCard(),
            )
            // The heading and every kept feature row share one card, spaced 12.dp apart.
            Column(Modifier.fillMaxWidth().soulCard(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.infoNote), color = Soul.ink, style = Soul.title(17.sp))
                // Rows are aligned to the top, so wrapped text starts level with its badge rather
                // than being centred on it.
                items.forEach { (icon, text) ->
                    Row(verticalAlignment = Alignment.Top) {
                        SoulIconBadge(icon, size = 32.dp)
                        Spacer(Modifier.width(12.dp))
                        Text(text, color = Soul.inkSoft, style = Soul.body(14.sp), modifier = Modifier.weight(1f))
                    }
                }
            }
            // The closing note is centred below the feature card.
            Text(
                stringResource(R.string.moreinfo),
                color = Soul.muted, style = Soul.body(12.sp),
                modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
            )
        }
    }
}

// Small state-setter functions that the settings screen's composables pass as callbacks.

private fun settingsScreenSetText(state: MutableState<String>, value: String) { state.value = value }
private fun settingsScreenSetNumber(state: MutableState<Int?>, value: Int?) { state.value = value }

private fun activationSheetSetFirst(state: MutableState<String>, value: String) { state.value = value }
private fun activationSheetSetSecond(state: MutableState<String>, value: String) { state.value = value }
