/*
 * Builds a share file for one playlist and hands it either to a mail flow or to the share-to-apps
 * route. Each send button calls prepare, which launches a coroutine that makes the PDF or the
 * mixed audio and then calls the chosen send function. While job is set, both buttons are disabled
 * and a progress row with cancel is shown. Results come back as state: message for errors and
 * notes, emailApps to open the app picker dialog, and sent for a toast that hides itself after two
 * seconds.
 */
package com.nortatra.soulsync.ui.share

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap

import com.nortatra.soulsync.R
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.data.Prefs
import com.nortatra.soulsync.data.ProfileStore
import com.nortatra.soulsync.export.ExportService
import com.nortatra.soulsync.export.ShareHelper
import com.nortatra.soulsync.ui.components.SheetHeader
import com.nortatra.soulsync.ui.components.SoulChip
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.components.SoulOutlineButton
import com.nortatra.soulsync.ui.components.SoulPrimaryButton
import com.nortatra.soulsync.ui.components.soulCard
import com.nortatra.soulsync.ui.profiles.SoulField
import com.nortatra.soulsync.ui.theme.Soul

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shares a playlist as the PDF of its affirmations or as the voice mixed with the music, handed
 * to any app or sent by e-mail. The file is made on each send; while it is made the sheet shows
 * its progress and can cancel it.
 */
@Composable
fun ShareSheet(playlistId: Int, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both lookups are remembered by key, so they rerun only when playlistId or the found playlist
    // changes. Either may be null.
    val playlist = remember(playlistId) { PlaylistStore.playlist(playlistId) }
    val profile = remember(playlist) { ProfileStore.profile(playlist?.profileId) }

    var audio by remember { mutableStateOf(false) }
    // Starts as the profile's e-mail, or empty. Because remember has no key, later edits by the
    // user are kept across recompositions.
    var email by remember { mutableStateOf(profile?.email ?: "") }
    // Held as a state object rather than a delegate, because it is handed to updatePreparingText
    // from the progress callback.
    val preparingText = remember { mutableStateOf("") }
    // Non-null while an export runs: both send buttons are disabled and the progress row with
    // cancel is shown.
    var job by remember { mutableStateOf<Job?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var emailApps by remember { mutableStateOf<List<ShareHelper.EmailApp>>(emptyList()) }
    var sent by remember { mutableStateOf(false) }

    // These strings are read here because stringResource is composable, while prepare and
    // sendEmail run from click handlers outside composition.
    val preparing = stringResource(R.string.share_preparing)
    val mixing = stringResource(R.string.share_preparing_audio)
    val title = stringResource(R.string.share_title)
    val notSetUp = stringResource(R.string.share_mail_not_setup)

    // Each time sent turns true, the toast stays for 2000 ms and then sent is reset. Setting it
    // true while it is already true does not restart the timer, because the key is unchanged.
    LaunchedEffect(sent) {
        if (sent) {
            delay(2000)
            sent = false
        }
    }

    // Makes the chosen file, then hands it to [send]. An export error is shown in the sheet.
    fun prepare(send: (File) -> Unit) {
        // Without a playlist nothing happens. Otherwise any earlier message is cleared before the
        // new attempt.
        val list = playlist ?: return
        message = null
        // Audio starts at 0%, so the row shows a number before the first progress callback.
        preparingText.value = if (audio) "$mixing  0%" else preparing
        job = scope.launch {
            try {
                val items = PlaylistStore.items(list.id)
                val file = if (audio) {
                    // Several callbacks can land on the same percent, and shown filters them. For
                    // example, fractions 0.251 and 0.259 both give 25, and only the first launches
                    // an update.
                    var shown = 0
                    ExportService.makeAudio(
                        context, list, items, profile,
                        PlaylistStore.hasRecording(list.id), Prefs.mixBalance,
                    ) { fraction ->
                        val percent = (fraction * 100).toInt()
                        if (percent != shown) {
                            shown = percent
                            scope.launch { updatePreparingText(mixing, percent, preparingText) }
                        }
                    }
                } else {
                    // The PDF is made on the IO dispatcher rather than on the UI dispatcher that
                    // rememberCoroutineScope provides.
                    withContext(Dispatchers.IO) { makeSharePdf(context, list, items, profile) }
                }
                // Send runs only once a file was made. On an ExportException its message is shown
                // instead.
                send(file)
            } catch (e: ExportService.ExportException) {
                message = e.message
            } finally {
                // Finally also runs when cancel throws CancellationException, which is not caught
                // here. So job is cleared, and the buttons come back after a cancel as well.
                job = null
            }
        }
    }

    fun sendEmail(file: File) {
        val list = playlist ?: return
        // The greeting names the profile when it has a name. The three parts of the body are
        // joined with a blank line between them.
        val greeting = profile?.name?.let { context.getString(R.string.share_mail_greeting_fmt, it) }
            ?: context.getString(R.string.share_mail_greeting)
        val body = listOf(
            greeting,
            context.getString(R.string.share_mail_body),
            context.getString(R.string.share_mail_signoff),
        ).joinToString("\n\n")
        // When no mail app is reported, the app list is skipped and the fallback below is taken.
        val apps = if (ShareHelper.hasEmailApp(context)) {
            ShareHelper.emailApps(context, listOf(file), email, list.name, body)
        } else emptyList()
        if (apps.isNotEmpty()) {
            // A non-empty list opens the picker dialog at the end of ShareSheet.
            emailApps = apps
        } else {
            // Without a mail app the files go through the system chooser instead.
            message = notSetUp
            // The not-set-up note is shown, and sent takes the fallback's result, so the toast
            // appears only when that result is true.
            sent = ShareHelper.emailFallback(context, listOf(file), email, list.name, body, title)
        }
    }

    Box(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
        ) {
            SheetHeader(title = title, action = stringResource(R.string.done), onAction = onClose)
            Column(
                Modifier.padding(horizontal = 18.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(stringResource(R.string.share_what), color = Soul.ink, style = Soul.title(15.sp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    SoulChip(stringResource(R.string.exportpdf), SoulIcons.document, !audio) { audio = false }
                    SoulChip(stringResource(R.string.exportm4a), SoulIcons.waveform, audio) { audio = true }
                }
                Text(
                    stringResource(if (audio) R.string.share_audio_text else R.string.share_pdf_text),
                    color = Soul.muted, style = Soul.body(13.sp),
                )

                // Shown only while job is set. Cancel stops the coroutine, and the finally block
                // in prepare then hides this row.
                if (job != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(preparingText.value, Modifier.weight(1f), color = Soul.plum, style = Soul.body(14.sp))
                        TextButton(
                            onClick = { job?.cancel() },
                            content = ComposableSingletonsShareSheet.cancelButtonText,
                        )
                    }
                }
                message?.let { Text(it, color = Soul.plum, style = Soul.body(13.sp)) }

                Column(
                    Modifier.fillMaxWidth().soulCard(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(stringResource(R.string.share_email), color = Soul.ink, style = Soul.title(15.sp))
                    Text(stringResource(R.string.share_email_text), color = Soul.muted, style = Soul.body(13.sp))
                    SoulField(email, { email = it }, stringResource(R.string.share_email_placeholder), KeyboardType.Email)
                    // Makes the file, then sendEmail either offers the mail apps for it or falls
                    // back.
                    SoulPrimaryButton(
                        stringResource(R.string.share_email_button),
                        Modifier.fillMaxWidth(),
                        icon = SoulIcons.send,
                        enabled = job == null,
                        onClick = { prepare(::sendEmail) },
                    )
                }

                Column(
                    Modifier.fillMaxWidth().soulCard(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(stringResource(R.string.share_apps), color = Soul.ink, style = Soul.title(15.sp))
                    Text(stringResource(R.string.share_apps_text), color = Soul.muted, style = Soul.body(13.sp))
                    // Makes the file and passes it to shareToApps; that call's result drives the
                    // sent toast.
                    SoulOutlineButton(
                        stringResource(R.string.share_apps_button),
                        Modifier.fillMaxWidth(),
                        icon = SoulIcons.share,
                        enabled = job == null,
                        onClick = { prepare { sent = ShareHelper.shareToApps(context, listOf(it), title) } },
                    )
                }

                Text(
                    stringResource(R.string.share_privacy),
                    Modifier.fillMaxWidth(),
                    color = Soul.muted,
                    textAlign = TextAlign.Center,
                    style = Soul.body(12.sp),
                )
            }
        }
        AnimatedVisibility(
            visible = sent,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp),
            content = ComposableSingletonsShareSheet.sentToast,
        )
    }

    // The mail apps that take this file; the chosen one opens with it attached.
    if (emailApps.isNotEmpty()) {
        // Dismissing the dialog or pressing cancel clears emailApps, which removes the dialog.
        AlertDialog(
            onDismissRequest = { emailApps = emptyList() },
            confirmButton = ComposableSingletonsShareSheet.emptyContent,
            dismissButton = {
                TextButton(
                    onClick = { emailApps = emptyList() },
                    content = ComposableSingletonsShareSheet.cancelButtonText,
                )
            },
            title = ComposableSingletonsShareSheet.emailTitle,
            text = {
                Column {
                    emailApps.forEach { app ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The list is cleared first, so the dialog closes whatever
                                    // openEmail returns; sent takes that result.
                                    emailApps = emptyList()
                                    sent = ShareHelper.openEmail(context, app)
                                }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Apps without an icon show only their label. The drawable is
                            // converted to a bitmap on each composition.
                            app.icon?.let { Image(it.toBitmap().asImageBitmap(), null, Modifier.size(32.dp)) }
                            Text(app.label, color = Soul.ink, style = Soul.body(16.sp))
                        }
                    }
                }
            },
            containerColor = Soul.cardStrong,
        )
    }
}
