/*
 * Decides which update prompt, if any, to draw over the app, and renders it with Compose dialogs.
 * UpdateGateHost asks AppUpdate.gate for the current UpdateGate and routes it by subtype. Optional
 * gets a card that can be dismissed, Notice gets a card with only a message, and Required or
 * Blocked get a full-screen dialog that cannot be closed. Both cards share CardDialog for their
 * layout, and button order in the optional and required views comes from AppSyncConfig.apkFirst,
 * fed by the language code derived from Prefs.lang. Every button hands its action back to
 * AppUpdate through openUpdate, later, dismissNotice or retry.
 */
package com.nortatra.soulsync.update

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.nortatra.soulsync.R
import com.nortatra.soulsync.ui.components.MandalaPetals
import com.nortatra.soulsync.ui.components.SoulBackground
import com.nortatra.soulsync.ui.components.SoulOutlineButton
import com.nortatra.soulsync.ui.components.SoulPrimaryButton
import com.nortatra.soulsync.ui.theme.Soul

/** Código de idioma para el orden de CTAs. */
private fun appLanguageCode(): String =
    when (com.nortatra.soulsync.data.Prefs.lang) {
        // Only Prefs.lang value 2 maps to "zh-Hans". Every other value, including unexpected ones,
        // yields "other", so apkFirst only ever receives these two codes.
        2 -> "zh-Hans"
        else -> "other"
    }

/**
 * Host de la puerta de actualización.
 *
 * [appReady] indica si la app ya está lista; `optional` y `notice` solo aparecen
 * entonces, mientras que los bloqueos se muestran siempre.
 */
@Composable
fun UpdateGateHost(appReady: Boolean) {
    // These two reads, plus appReady, are the remember keys below, so the gate is recomputed
    // whenever any of them changes and reused otherwise.
    val revision = AppUpdate.revision
    val sessionActive = AppUpdate.sessionActive
    val gate = remember(revision, sessionActive, appReady) {
        // Non-blocking gates are held back until appReady is true, while blocking ones pass at
        // once. Example: with appReady false, an Optional gate becomes null and nothing is drawn,
        // but a Required gate still shows BlockingGate.
        AppUpdate.gate(sessionActive)?.let { g ->
            if (appReady || g.isBlocking) g else null
        }
    }
    when (val g = gate) {
        // A null gate means either no pending update or a non-blocking one held back before
        // readiness; nothing is composed.
        null -> Unit
        is UpdateGate.Optional -> OptionalCard(g)
        is UpdateGate.Notice -> CardDialog(
            title = stringResource(R.string.upd_message_title),
            message = g.message,
            onDismiss = { AppUpdate.dismissNotice() },
            buttons = {},
        )
        is UpdateGate.Required, is UpdateGate.Blocked -> BlockingGate(g)
    }
}

@Composable
private fun OptionalCard(optional: UpdateGate.Optional) {
    // The dismissed flag is local and keyed on the Optional instance, so a different Optional
    // starts visible again. Tapping outside or pressing back only sets this flag and does not call
    // AppUpdate.later.
    val dismissed = remember(optional) { mutableStateOf(false) }
    if (dismissed.value) return

    val links = AppSyncConfig.androidLinks(optional.storeUrl)
    // The version line is added only when version is non-null. The blank-line separator is added
    // only if something came before it, so a null version makes the message start directly with
    // the upd_no_play text.
    val message = buildString {
        optional.version?.let { append(stringResource(R.string.upd_available, it)) }
        if (isNotEmpty()) append("\n\n")
        append(stringResource(R.string.upd_no_play))
        if (AppUpdate.linkUnavailable) {
            append("\n\n")
            append(stringResource(R.string.upd_link_unavailable))
        }
    }
    // When openUpdate returns false the card stays up, so the user can still try the other store
    // button.
    val open: (String) -> Unit = { u ->
        // Solo omite el aviso si el enlace se abrió.
        if (AppUpdate.openUpdate(u)) AppUpdate.later()
    }
    val playLabel = stringResource(R.string.upd_google_play)
    val apkLabel = stringResource(R.string.upd_download_apk)
    // directBuild is fixed to false here and in BlockingGate, so only the language code varies the
    // order.
    val apkFirst = AppSyncConfig.apkFirst(appLanguageCode(), directBuild = false)
    CardDialog(
        title = stringResource(R.string.upd_title_available),
        message = message,
        onDismiss = { dismissed.value = true },
    ) {
        // When apkFirst is true the APK link gets the primary style and Play the outline style;
        // otherwise they swap. The muted "later" button always comes last.
        if (apkFirst) {
            SoulPrimaryButton(apkLabel, onClick = { open(links.apk) })
            SoulOutlineButton(playLabel, onClick = { open(links.play) })
        } else {
            SoulPrimaryButton(playLabel, onClick = { open(links.play) })
            SoulOutlineButton(apkLabel, onClick = { open(links.apk) })
        }
        SoulOutlineButton(
            stringResource(R.string.upd_later),
            onClick = { AppUpdate.later() },
            tint = Soul.muted,
        )
    }
}

/** Tarjeta centrada reutilizable. */
@Composable
private fun CardDialog(
    title: String,
    message: String?,
    onDismiss: () -> Unit,
    buttons: @Composable () -> Unit,
) {
    // usePlatformDefaultWidth = false drops the platform width, so the Column's 28.dp side padding
    // and 380.dp cap alone decide the card width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Modifier order matters here: the shadow is drawn before clipping so it stays visible
        // outside the rounded corners. The background follows the clip so it fills only the
        // rounded shape, and the last padding insets the content inside the card.
        Column(
            modifier = Modifier
                .padding(horizontal = 28.dp)
                .widthIn(max = 380.dp)
                .fillMaxWidth()
                .shadow(18.dp, RoundedCornerShape(28.dp))
                .clip(RoundedCornerShape(28.dp))
                .background(Soul.cardStrong)
                .padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Image(
                painter = painterResource(R.drawable.notxtlogo),
                contentDescription = null,
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape),
            )
            Text(title, style = Soul.title(19.sp), color = Soul.ink, textAlign = TextAlign.Center)
            // A null or blank message omits the body text entirely, leaving only the logo and
            // title above the buttons.
            if (!message.isNullOrBlank()) {
                Text(
                    message,
                    style = Soul.body(14.sp),
                    color = Soul.inkSoft,
                    textAlign = TextAlign.Center,
                )
            }
            // The spacer adds 4.dp on top of the 12.dp spacing, setting the buttons slightly apart
            // from the text.
            Spacer(Modifier.height(4.dp))
            // Columna de botones que rellena el ancho disponible.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) { buttons() }
        }
    }
}

/** Puerta bloqueante a pantalla completa: no se puede cerrar ni operar. */
@Composable
private fun BlockingGate(gate: UpdateGate) {
    // An empty onDismissRequest, together with outside-click and back-press dismissal both turned
    // off, leaves no user gesture that closes this dialog.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnClickOutside = false,
            dismissOnBackPress = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Consumes back presses inside the dialog's own window as well, so back never reaches the
        // app beneath.
        BackHandler(enabled = true, onBack = {})

        // The host only routes Required and Blocked here, so whenever required is null the gate is
        // a Blocked.
        val required = gate as? UpdateGate.Required
        val blocked = gate as? UpdateGate.Blocked
        val title = if (required != null) {
            stringResource(R.string.upd_required_title)
        } else {
            stringResource(R.string.upd_unavailable_title)
        }
        val body = if (required != null) {
            stringResource(R.string.upd_required_text)
        } else {
            // A Blocked gate shows its own message only when it is non-blank; a null or blank
            // message falls back to the generic try-later text.
            blocked?.message?.takeIf { it.isNotBlank() }
                ?: stringResource(R.string.upd_try_later)
        }
        // Store links exist only for Required, so a Blocked gate shows no store buttons, just the
        // retry button.
        val links = required?.let { AppSyncConfig.androidLinks(it.storeUrl) }
        val apkFirst = AppSyncConfig.apkFirst(appLanguageCode(), directBuild = false)
        // isChecking is read once per composition and drives both the retry button's label and its
        // enabled state.
        val checking: Boolean = AppUpdate.isChecking
        val playLabel = stringResource(R.string.upd_google_play)
        val apkLabel = stringResource(R.string.upd_download_apk)

        // decorFitsSystemWindows = false lets the background reach behind the system bars, which
        // is why the Column below adds status-bar and navigation-bar padding.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            SoulBackground(backdrop = R.drawable.bgdark)
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(horizontal = 28.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // Logo con pétalos de mándala girando.
                Box(modifier = Modifier.size(180.dp), contentAlignment = Alignment.Center) {
                    MandalaPetals(
                        Modifier.fillMaxSize(),
                        petalColor = Soul.goldLight.copy(alpha = 0.3f),
                        durationMillis = 40_000,
                    )
                    Image(
                        painter = painterResource(R.drawable.notxtlogo),
                        contentDescription = null,
                        modifier = Modifier
                            .size(96.dp)
                            .shadow(16.dp, CircleShape)
                            .clip(CircleShape),
                    )
                }

                Spacer(Modifier.height(24.dp))
                Text(
                    title,
                    style = Soul.title(24.sp),
                    color = Soul.cream,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    body,
                    style = Soul.body(15.sp),
                    color = Soul.cream.copy(alpha = 0.85f),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.widthIn(max = 420.dp),
                )
                // Shown only when AppUpdate reports the store link as unavailable, matching the
                // extra line in OptionalCard.
                if (AppUpdate.linkUnavailable) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        stringResource(R.string.upd_link_unavailable),
                        style = Soul.body(13.sp),
                        color = Soul.cream.copy(alpha = 0.7f),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.widthIn(max = 420.dp),
                    )
                }

                Spacer(Modifier.height(32.dp))
                Column(
                    modifier = Modifier
                        .widthIn(max = 420.dp)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (links != null) {
                        // Pairing each label with its URL keeps text and target swapped together,
                        // so a button never opens the other store's link.
                        val first = if (apkFirst) apkLabel to links.apk else playLabel to links.play
                        val second = if (apkFirst) playLabel to links.play else apkLabel to links.apk
                        SoulPrimaryButton(
                            text = first.first,
                            onClick = { AppUpdate.openUpdate(first.second) },
                        )
                        SoulOutlineButton(
                            text = second.first,
                            onClick = { AppUpdate.openUpdate(second.second) },
                        )
                        Text(
                            stringResource(R.string.upd_no_play),
                            style = Soul.body(13.sp),
                            color = Soul.cream.copy(alpha = 0.7f),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // While a check runs, the button shows the checking label and is disabled, and
                    // the onClick guard also drops a tap that arrives while checking.
                    SoulOutlineButton(
                        text = stringResource(
                            if (checking) R.string.upd_checking else R.string.upd_retry
                        ),
                        enabled = !checking,
                        onClick = { if (!checking) AppUpdate.retry() },
                    )
                }
            }
        }
    }
}
