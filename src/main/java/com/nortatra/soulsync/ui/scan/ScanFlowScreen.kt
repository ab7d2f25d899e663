/*
 * Runs a scan as a small state machine: a remembered `Step` value picks what is drawn, and
 * callbacks from each screen move it forward or back. Scanning and result steps take the whole
 * screen, while profile, focus, prepare and retry share one scaffold with a top bar of progress
 * dots, a scrolling body and a pinned bottom button. Profile, focus and smart-scan choices live in
 * this screen's state, so they survive moves between steps. Without a paired scanner, `Prefs`
 * practice-scan counters gate the start button, and `Prefs.revision` is read so those parts
 * recompose when prefs change.
 */
package com.nortatra.soulsync.ui.scan

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.R
import com.nortatra.soulsync.ScanRequest
import com.nortatra.soulsync.audio.PlayerEngine
import com.nortatra.soulsync.data.Prefs
import com.nortatra.soulsync.data.ProfileStore
import com.nortatra.soulsync.ui.components.CircleIconButton
import com.nortatra.soulsync.ui.components.ProfileAvatar
import com.nortatra.soulsync.ui.components.SoulBackground
import com.nortatra.soulsync.ui.components.SoulIconBadge
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.components.SoulOutlineButton
import com.nortatra.soulsync.ui.components.SoulPrimaryButton
import com.nortatra.soulsync.ui.components.soulCard
import com.nortatra.soulsync.ui.device.DeviceSheet
import com.nortatra.soulsync.ui.profiles.ProfileChoiceList
import com.nortatra.soulsync.ui.profiles.ProfileEditorSheet
import com.nortatra.soulsync.ui.theme.Soul

/**
 * The scan flow: pick who → pick focus → prepare the scanner → scanning → result.
 *
 * Profile, focus and smart-scan choices are kept here for the current request.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanFlowScreen(request: ScanRequest, onDismiss: () -> Unit) {
    // Keyed on `request.key`, so a new request resets the step and the choices below. A preset
    // profile skips the profile step: a request with `profileId = 5` opens straight on Focus with
    // `profileId` already 5.
    var step by remember(request.key) {
        mutableStateOf<Step>(if (request.profileId != null) Step.Focus else Step.Profile)
    }
    var profileId by remember(request.key) { mutableStateOf(request.profileId) }
    var smartScan by remember(request.key) { mutableStateOf(true) }
    var focusIds by remember(request.key) { mutableStateOf(setOf<Int>()) }
    // The sheet flags are not keyed on the request, so an open sheet stays open if the request
    // changes while it is showing.
    var showProfileEditor by remember { mutableStateOf(false) }
    var showDevice by remember { mutableStateOf(false) }

    // Each step maps to one back target. Retry and Prepare go to Focus, and Scanning goes to
    // Prepare. Profile and Result fall into `else` and close the flow. Focus closes the flow only
    // when the profile was preset.
    fun back() {
        when (step) {
            Step.Focus -> {
                // With a preset profile, back from focus closes the flow;
                // otherwise it returns to the profile step.
                if (request.profileId == null) step = Step.Profile else onDismiss()
            }
            is Step.Retry, Step.Prepare -> step = Step.Focus
            is Step.Scanning -> step = Step.Prepare
            else -> onDismiss()
        }
    }
    // System back and the top bar button both call `back()`, so they always agree.
    BackHandler { back() }

    Box(Modifier.fillMaxSize()) {
        // `step` is captured in `s` because a delegated `var` cannot be smart-cast. While
        // scanning, smart scan sends an empty focus list and otherwise the sorted focus ids, so
        // `{3, 1}` becomes `[1, 3]`. `onStop` shows Retry with the given message, and `onCancel`
        // returns to Prepare.
        when (val s = step) {
            is Step.Scanning -> ScanningScreen(
                focusLibraries = if (smartScan) emptyList() else focusIds.sorted(),
                profileId = profileId,
                sessionKey = s.session,
                onComplete = { playlistId -> step = Step.Result(playlistId) },
                onStop = { msg -> step = Step.Retry(msg) },
                onCancel = { step = Step.Prepare },
            )
            is Step.Result -> ScanResultScreen(
                playlistId = s.playlistId,
                onDone = onDismiss,
            )
            else -> {
                // The background is drawn before the column, so the column lies on top of it.
                SoulBackground(R.drawable.bg)
                Column(Modifier.fillMaxSize().statusBarsPadding()) {
                    TopBar(step = step, presetProfile = request.profileId != null, onBack = ::back)

                    val scroll = rememberScrollState()
                    // `weight(1f)` gives the scrolling body all height left after the top bar,
                    // which keeps `BottomButton` pinned below it instead of scrolling away.
                    Column(
                        Modifier
                            .weight(1f)
                            .verticalScroll(scroll)
                            .padding(horizontal = 18.dp)
                            .padding(bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // `Scanning` and `Result` are listed only to keep this `when` complete;
                        // the outer `when` has already drawn them.
                        when (s) {
                            Step.Profile -> {
                                StepTitle(
                                    stringResource(R.string.scan_who_title),
                                    stringResource(R.string.scan_who_text),
                                )
                                // Picking any entry moves straight to Focus. Adding a profile
                                // opens the editor sheet instead, and the new profile arrives
                                // through its `onSaved`.
                                ProfileChoiceList(
                                    selectedId = profileId,
                                    allowGeneral = true,
                                    onSelect = { id ->
                                        profileId = id
                                        step = Step.Focus
                                    },
                                    onAdd = { showProfileEditor = true },
                                    modifier = Modifier.padding(horizontal = 0.dp),
                                )
                            }
                            Step.Focus -> {
                                // Shows whose scan this is.
                                val who = ProfileStore.profile(profileId)
                                if (who != null) {
                                    Row(
                                        Modifier
                                            .align(Alignment.CenterHorizontally)
                                            .clip(CircleShape)
                                            .background(Soul.card)
                                            .padding(horizontal = 12.dp, vertical = 6.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        ProfileAvatar(who.name, who.colorIndex, 26.dp)
                                        Spacer(Modifier.width(8.dp))
                                        Text(
                                            stringResource(R.string.scan_for_fmt, who.name),
                                            color = Soul.ink,
                                            style = Soul.title(13.sp),
                                        )
                                    }
                                }
                                StepTitle(
                                    stringResource(R.string.scan_focus_title),
                                    stringResource(R.string.scan_focus_text),
                                )
                                // The focus set and the smart-scan flag are written back into this
                                // screen's state, so returning from Prepare shows the same
                                // choices.
                                MeridianFocus(
                                    selected = focusIds,
                                    onSelectedChange = { focusIds = it },
                                    smartScan = smartScan,
                                    onSmartScanChange = { smartScan = it },
                                    onPremiumClick = { AppRouter.showPaywall() },
                                )
                            }
                            // Only the count of focus ids is passed on, because the prepare
                            // summary shows a number and not the ids.
                            Step.Prepare -> PrepareStep(
                                profileId = profileId,
                                smartScan = smartScan,
                                focusCount = focusIds.size,
                                onDevice = { showDevice = true },
                            )
                            is Step.Retry -> RetryStep(s.message)
                            is Step.Scanning, is Step.Result -> Unit
                        }
                    }

                    // `onBegin` checks the same lock the button uses before doing anything.
                    // Without a scanner, each start adds one to `practiceScansUsed`. It pauses
                    // playback, then enters Scanning keyed by `System.nanoTime()`, so every start,
                    // including one from Retry, gets a fresh session key. Example: no scanner and
                    // `practiceScansLeft` 0 makes the click do nothing.
                    BottomButton(
                        step = step,
                        smartScan = smartScan,
                        focusCount = focusIds.size,
                        onContinue = { step = Step.Prepare },
                        onBegin = {
                            // Without a scanner, each scan uses up one practice scan.
                            if (!Prefs.hasScanner && Prefs.practiceScansLeft <= 0) return@BottomButton
                            if (!Prefs.hasScanner) Prefs.practiceScansUsed += 1
                            PlayerEngine.pause()
                            step = Step.Scanning(System.nanoTime())
                        },
                    )
                }
            }
        }

        // The editor closes only through `onClose`. A non-null saved id selects the new profile
        // and jumps to Focus, while a null id leaves the step as it was.
        if (showProfileEditor) {
            ModalBottomSheet(
                onDismissRequest = { showProfileEditor = false },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                containerColor = Soul.cardStrong,
            ) {
                ProfileEditorSheet(
                    null,
                    onSaved = { id -> if (id != null) { profileId = id; step = Step.Focus } },
                    onClose = { showProfileEditor = false },
                )
            }
        }
        // Device changes made in this sheet reach `PrepareStep` and `BottomButton` through
        // `Prefs.revision`, which both read.
        if (showDevice) {
            ModalBottomSheet(
                onDismissRequest = { showDevice = false },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                containerColor = Soul.cardStrong,
            ) {
                DeviceSheet(onClose = { showDevice = false })
            }
        }
    }
}

/**
 * Prepare and Retry share the last dot. `showClose` is true exactly in the cases where `back()`
 * closes the flow, so the icon matches what a press will do.
 */
@Composable
private fun TopBar(step: Step, presetProfile: Boolean, onBack: () -> Unit) {
    val index = when (step) { Step.Profile -> 0; Step.Focus -> 1; else -> 2 }
    val showClose = step == Step.Profile || (step == Step.Focus && presetProfile)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircleIconButton(
            icon = if (showClose) SoulIcons.close else SoulIcons.back,
            onClick = onBack,
            tint = Soul.ink,
            size = 40.dp,
        )
        Spacer(Modifier.weight(1f))
        // `animateContentSize` animates the row's width as the wide dot moves between steps.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.animateContentSize(),
        ) {
            // Each dot up to the current one is filled with the gradient, and only the current dot
            // is widened. Example on Focus (index 1): dots 0 and 1 are filled, dot 1 is 26dp wide,
            // and dot 2 is a plain 8dp border-coloured dot.
            repeat(3) { i ->
                val active = i == index
                Box(
                    Modifier
                        .height(8.dp)
                        .width(if (active) 26.dp else 8.dp)
                        .clip(CircleShape)
                        .background(
                            if (i <= index) Soul.primaryGradient else SolidColor(Soul.cardBorder),
                        ),
                )
            }
        }
        Spacer(Modifier.weight(1f))
        Spacer(Modifier.width(40.dp)) // mirror the button so the progress dots stay centered
    }
}

/**
 * Centres both lines across the full width, whatever the caller's alignment is.
 */
@Composable
private fun StepTitle(title: String, subtitle: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, color = Soul.ink, style = Soul.title(24.sp), textAlign = TextAlign.Center)
        Text(subtitle, color = Soul.muted, style = Soul.body(14.sp), textAlign = TextAlign.Center)
    }
}

/**
 * Emits its parts straight into the caller's scrolling `Column` without a container of its own, so
 * the caller's 16dp spacing separates each card and button.
 */
@Composable
private fun PrepareStep(
    profileId: Int?,
    smartScan: Boolean,
    focusCount: Int,
    onDevice: () -> Unit,
) {
    // Reading the revision makes this step recompose when prefs change.
    Prefs.revision
    // Read once, so the card, the button label and the device text all come from the same value in
    // one composition.
    val hasScanner = Prefs.hasScanner

    StepTitle(
        stringResource(R.string.scan_ready_title),
        stringResource(R.string.scan_ready_text),
    )

    // With a scanner, the card shows the scanner artwork and `Prefs.scannerName`. Without one, it
    // shows the practice-scan card with the count of practice scans left.
    if (hasScanner) {
        // Scanner artwork and the paired device name.
        Column(
            Modifier.fillMaxWidth().soulCard(radius = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Image(
                painter = painterResource(R.drawable.mscannotice),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp),
            )
            Text(
                stringResource(R.string.turnonMScan),
                color = Soul.inkSoft,
                style = Soul.body(15.sp),
                textAlign = TextAlign.Center,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(SoulIcons.bluetooth, null, Modifier.size(16.dp), Soul.calm)
                Spacer(Modifier.width(6.dp))
                Text(Prefs.scannerName, color = Soul.calm, style = Soul.title(13.sp))
            }
        }
    } else {
        Column(
            Modifier.fillMaxWidth().soulCard(radius = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SoulIconBadge(icon = SoulIcons.wand, size = 56.dp, tint = Soul.goldDeep)
            Text(stringResource(R.string.demo_title), color = Soul.ink, style = Soul.title(17.sp))
            Text(
                stringResource(R.string.blankscan),
                color = Soul.inkSoft,
                style = Soul.body(14.sp),
                textAlign = TextAlign.Center,
            )
            // The count comes from `Prefs.practiceScansLeft` and updates after a start, because
            // the revision read above forces recomposition.
            Text(
                stringResource(R.string.demo_remaining_fmt, Prefs.practiceScansLeft),
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Soul.goldLight.copy(alpha = 0.5f))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = Soul.goldDeep,
                style = Soul.title(13.sp),
            )
        }
    }

    // The label changes with scanner state, but both versions open the same device sheet through
    // `onDevice`.
    SoulOutlineButton(
        text = stringResource(if (hasScanner) R.string.change_device else R.string.setup_scan),
        icon = SoulIcons.bluetoothSearch,
        onClick = onDevice,
    )

    // Summary of who the scan is for and what it focuses on.
    Column(
        Modifier.fillMaxWidth().soulCard(radius = Soul.smallCorner),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val forLabel = stringResource(R.string.scan_summary_for)
        // A null id, or an id with no stored profile, shows the general label.
        val whoLabel = ProfileStore.profile(profileId)?.name ?: stringResource(R.string.filter_general)
        SummaryRow(forLabel, whoLabel, SoulIcons.person)
        val focusLabel = stringResource(R.string.scan_summary_focus)
        // Smart scan overrides the focus count in the summary. Focus ids chosen earlier are kept
        // but ignored, matching the empty list sent to scanning.
        val focusValue = if (smartScan) stringResource(R.string.smartscan)
        else stringResource(R.string.focus_count_fmt, focusCount)
        SummaryRow(focusLabel, focusValue, if (smartScan) SoulIcons.sparkles else SoulIcons.scope)
    }
}

/**
 * The title takes the spare width, so the value sits at the right edge on one line.
 */
@Composable
private fun SummaryRow(title: String, value: String, icon: ImageVector) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(16.dp), Soul.muted)
        Spacer(Modifier.width(6.dp))
        Text(title, Modifier.weight(1f), color = Soul.muted, style = Soul.body(13.sp))
        Text(value, color = Soul.ink, style = Soul.title(13.sp), maxLines = 1)
    }
}

/**
 * `message` is the text that `ScanningScreen` passed to `onStop`.
 */
@Composable
private fun RetryStep(message: String) {
    Column(
        Modifier.fillMaxWidth().padding(top = 30.dp).soulCard(radius = Soul.corner),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SoulIconBadge(icon = SoulIcons.leaf, size = 70.dp, tint = Soul.calm)
        Text(stringResource(R.string.retry_title), color = Soul.ink, style = Soul.title(22.sp))
        Text(message, color = Soul.inkSoft, style = Soul.body(15.sp), textAlign = TextAlign.Center)
        Text(stringResource(R.string.retry_tip), color = Soul.muted, style = Soul.body(13.sp), textAlign = TextAlign.Center)
    }
}

/**
 * Focus shows a continue button, Prepare and Retry show a start button, and every other step shows
 * nothing.
 */
@Composable
private fun BottomButton(
    step: Step,
    smartScan: Boolean,
    focusCount: Int,
    onContinue: () -> Unit,
    onBegin: () -> Unit,
) {
    Prefs.revision // recompose when the practice-trial counter ticks
    Box(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 18.dp, vertical = 10.dp),
    ) {
        when (step) {
            // Continue needs smart scan or at least one focus id. Example: smart scan off with 0
            // ids gives a disabled button, and smart scan off with 2 ids gives an enabled button
            // whose label is formatted with 2.
            Step.Focus -> SoulPrimaryButton(
                text = if (smartScan) stringResource(R.string.continue_smart)
                else stringResource(R.string.continue_focus_fmt, focusCount),
                enabled = smartScan || focusCount > 0,
                onClick = onContinue,
            )
            Step.Prepare, is Step.Retry -> {
                // Without a scanner, the start button is locked once the practice scans are used up.
                val demoLocked = !Prefs.hasScanner && Prefs.practiceScansLeft <= 0
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    SoulPrimaryButton(
                        text = stringResource(R.string.start_scan),
                        enabled = !demoLocked,
                        onClick = onBegin,
                        icon = SoulIcons.sparkles,
                    )
                    // The used-up note appears only together with the disabled button, so a
                    // disabled start always comes with its reason.
                    if (demoLocked) {
                        Text(
                            stringResource(R.string.demo_used_up),
                            color = Soul.muted,
                            style = Soul.body(12.sp),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
            else -> Unit
        }
    }
}
