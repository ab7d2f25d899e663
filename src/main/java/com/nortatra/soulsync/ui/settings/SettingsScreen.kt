package com.nortatra.soulsync.ui.settings

import android.app.Activity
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.GlobalSheet
import com.nortatra.soulsync.R
import com.nortatra.soulsync.data.AccessManager
import com.nortatra.soulsync.data.Prefs
import com.nortatra.soulsync.ui.components.SoulIconBadge
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.components.SoulLargeTitle
import com.nortatra.soulsync.ui.theme.Soul
import com.nortatra.soulsync.update.AppUpdate

/**
 * The lang value is the stored preference code. Menu order comes from the list order below, not
 * from these codes.
 */
private data class LanguageOption(
    val lang: Int,
    /** Endonyms stay in their own script regardless of UI language. */
    val native: String,
)

/**
 * The first entry is also the fallback label when the stored code matches no option, so English
 * should stay at the head of the list.
 */
private val languages = listOf(
    LanguageOption(0, "English"),
    LanguageOption(5, "ภาษาไทย"),
    LanguageOption(2, "简体中文"),
    LanguageOption(3, "日本語"),
    LanguageOption(4, "Русский"),
    LanguageOption(1, "العربية"),
)

@Composable
fun SettingsScreen() {
    val context = LocalContext.current
    /**
     * Click lambdas are not composable and cannot call stringResource, so they read strings
     * through these resources instead.
     */
    val resources = LocalResources.current
    var message by remember { mutableStateOf<String?>(null) }
    // Language picked in the menu, awaiting confirmation before it is applied.
    var pendingLang by remember { mutableStateOf<Int?>(null) }
    /**
     * This is read from Prefs once and kept across recompositions. Afterwards it changes only when
     * a language switch is confirmed, not when an item is merely picked.
     */
    var selectedLang by remember { mutableStateOf(Prefs.lang) }

    val scope = rememberCoroutineScope()
    // Reading the preference revision recomposes this screen when preferences change.
    val revision = Prefs.revision

    /**
     * Scrolling is applied before the padding, so the padding scrolls with the content. The 28dp
     * bottom padding keeps the footer clear of the screen edge.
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
            // This is read here because the click lambdas below cannot read composition locals
            // themselves.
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
                            AppRouter.setSheet(GlobalSheet.ACTIVATION)
                        },
                    )
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The filled crown follows hasAccess, while tapping the row follows
                // subscriptionActive. Access can be shown even when a tap does nothing.
                SoulIconBadge(
                    icon = if (AccessManager.hasAccess) SoulIcons.crownFilled else SoulIcons.crown,
                    size = 46.dp,
                    tint = Soul.goldDeep,
                    filled = AccessManager.hasAccess,
                )
                Spacer(Modifier.width(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(membershipTitle(), color = Soul.ink, style = Soul.title(16.sp))
                    Text(membershipDetail(), color = Soul.muted, style = Soul.body(12.sp))
                }
            }

            // This check and the subscriptionActive check are independent. Both groups, one, or
            // neither may appear depending on AccessManager state.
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
                    onClick = { AppRouter.setSheet(GlobalSheet.ACTIVATION) },
                )
            }
            if (AccessManager.subscriptionActive) {
                RowDivider()
                SettingsRow(
                    vector = SoulIcons.card,
                    title = stringResource(R.string.manage_subscription),
                    onClick = { manageSubscription(context) },
                )
            }
            // The recover row is always shown. The notice is set right after refresh() is called,
            // whatever the result of that call.
            RowDivider()
            SettingsRow(
                vector = SoulIcons.refresh,
                title = stringResource(R.string.web_recover),
                onClick = {
                    AccessManager.refresh()
                    message = resources.getString(R.string.web_recover_text)
                },
            )
        }
        if (AccessManager.source == AccessManager.Source.FREE) {
            FooterText(stringResource(R.string.membership_footer_direct))
        }

        // === mscan ===
        SectionLabel(stringResource(R.string.mscan))
        SettingsCard { MscanAccessRow() }

        // === Sound ===
        SectionLabel(stringResource(R.string.sound))
        SettingsCard { SoundPackPickerRow() }

        // === Language ===
        var expanded by remember { mutableStateOf(false) }
        // The language card has no SectionLabel, so this spacer supplies the same 10dp gap a label
        // would add.
        Spacer(Modifier.height(10.dp))
        SettingsCard {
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
                    // A stored code missing from the list shows the first option instead of
                    // failing.
                    Text(
                        (languages.firstOrNull { it.lang == selectedLang } ?: languages.first()).native,
                        color = Soul.muted,
                        style = Soul.body(15.sp),
                    )
                    Spacer(Modifier.width(4.dp))
                    Icon(SoulIcons.chevronDown, null, Modifier.size(20.dp), tint = Soul.muted)
                }
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    containerColor = Soul.cardStrong,
                ) {
                    // Picking the language already selected only closes the menu. Any other choice
                    // waits in pendingLang for the confirmation dialog.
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
            // While a check runs, the label switches to the checking text and the row is drawn in
            // the muted colour.
            SettingsRow(
                vector = SoulIcons.refresh,
                title = stringResource(if (checking) R.string.upd_checking else R.string.upd_check),
                color = if (checking) Soul.muted else Soul.plum,
                onClick = {
                    checkForUpdates(scope, resources, checking,
                        onMessage = { message = it },
                        onBusy = {
                            message = it
                        },
                    )
                },
            )
            RowDivider()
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
                Text(
                    appVersion(context),
                    color = Soul.muted,
                    style = Soul.body(15.sp),
                )
            }
        }
        FooterText(stringResource(R.string.nortatra))
    }

    /**
     * This is copied into a local because a delegated state property cannot be smart-cast to
     * non-null.
     */
    val feedback = message
    if (feedback != null) {
        // Only one notice is held at a time, and a newer message replaces an unread one.
        // Confirming or dismissing clears it.
        AlertDialog(
            onDismissRequest = { message = null },
            confirmButton = {
                TextButton(onClick = { message = null }) { Text(stringResource(R.string.ok)) }
            },
            title = { Text(stringResource(R.string.dialog_notice)) },
            text = { Text(feedback, style = Soul.body(14.sp)) },
            containerColor = Soul.cardStrong,
        )
    }

    /**
     * This is copied into a local for the smart cast, and so the confirm lambda applies the
     * language that opened this dialog.
     */
    val lang = pendingLang
    if (lang != null) {
        // The steps run in order: close the dialog, persist, update the label, then restart. When
        // the context is not an Activity, nothing restarts, but the choice is still saved and
        // shown.
        AlertDialog(
            onDismissRequest = { pendingLang = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingLang = null
                    Prefs.lang = lang
                    selectedLang = lang
                    (context as? Activity)?.recreate()
                }) { Text(stringResource(R.string.switch_to_english)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingLang = null }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.confirm_language_title)) },
            text = { Text(stringResource(R.string.confirm_language_message)) },
            containerColor = Soul.cardStrong,
        )
    }
}

@Composable
fun SectionLabel(text: String) {
    // This adds to the parent's 6dp spacing, giving about 16dp above each label.
    Spacer(Modifier.height(10.dp))
    Text(
        text = text,
        color = Soul.muted,
        style = Soul.body(12.sp).copy(letterSpacing = 1.4.sp),
        modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
    )
}

/**
 * The clip comes before the background so that the fill takes the rounded corners. The border uses
 * the same 18dp shape so it follows that outline.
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

@Composable
fun RowDivider() {
    // This draws a full-width 1dp line. Callers place it only between rows, never before the first
    // row.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Soul.cardBorder))
}

@Composable
fun SettingsRow(
    vector: ImageVector,
    title: String,
    subtitle: String? = null,
    flag: Boolean = false,
    color: Color = Soul.ink,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With the default ink colour the icon is tinted plum. Any other colour tints the icon and
        // title alike.
        Icon(vector, null, Modifier.size(22.dp), tint = if (color == Soul.ink) Soul.plum else color)
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            // When flag is set, text and chevron are drawn black, overriding color, while the icon
            // keeps its tint.
            Text(title, color = if (flag) Color.Black else color, style = Soul.body(15.sp))
            if (subtitle != null) {
                Text(subtitle, color = if (flag) Color.Black.copy(alpha = 0.7f) else Soul.muted, style = Soul.body(12.sp))
            }
        }
        Icon(SoulIcons.chevronRight, null, Modifier.size(18.dp), tint = if (flag) Color.Black.copy(alpha = 0.6f) else Soul.muted)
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
