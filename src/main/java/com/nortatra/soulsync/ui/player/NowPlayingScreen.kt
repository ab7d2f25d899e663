/*
 * Renders the full-screen player. Almost everything it shows is read directly from PlayerEngine,
 * ListeningProgressStore, PlaylistStore and MusicLibrary on each recomposition, and every control
 * calls straight back into those objects. Local remembered flags only decide which menus or sheets
 * are open. If PlayerEngine has no playlist, the screen shows an idle message and skips the main
 * layout. Otherwise a single column stacks the top bar, the artwork, the recited-affirmation
 * block, the transport buttons, the balance slider, the option chips and the progress strip, and
 * the queue sheet is composed after the whole Box.
 */
package com.nortatra.soulsync.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.nortatra.soulsync.R
import com.nortatra.soulsync.audio.PlayerEngine
import com.nortatra.soulsync.audio.PlayerEngine.VoiceSource
import com.nortatra.soulsync.data.ListeningProgressStore
import com.nortatra.soulsync.data.MeridianInfo
import com.nortatra.soulsync.data.MusicLibrary
import com.nortatra.soulsync.data.MusicTrack
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.ui.components.CircleIconButton
import com.nortatra.soulsync.ui.components.MandalaPetals
import com.nortatra.soulsync.ui.components.SheetHeader
import com.nortatra.soulsync.ui.components.SoulBackground
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.theme.Soul

import java.text.DateFormat
import java.util.Date

/**
 * Full-screen Now Playing wired to the PlayerEngine: play/pause,
 * previous/next, the voice–music balance slider, voice source toggle,
 * music selection, a more-actions menu, the queue sheet and the current
 * journey day.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NowPlayingScreen(onClose: () -> Unit) {
    // The system back gesture calls the same onClose as the chevron button and the idle Close
    // link, for as long as this screen stays in composition.
    BackHandler(onBack = onClose)

    // Observe listening-progress updates too, so the live journey-day/minutes
    // readout recomposes as the session clock ticks.
    ListeningProgressStore.revision
    // These flags live at screen level. The queue flag has to be, because the sheet is composed
    // outside the Box, yet both the Queue chip inside it and the sheet's own dismiss write to it.
    var showQueueSheet by remember { mutableStateOf(false) }
    var showMoreMenu by remember { mutableStateOf(false) }
    // Reading the playlist into a local val lets the null check below smart-cast it, so later uses
    // such as activePlaylist.name and activePlaylist.id need no further null handling.
    val activePlaylist = PlayerEngine.playlist

    // Children of this Box are drawn in order: the backdrop image, then the gradient wash, then
    // the idle message or the player column on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Soul.ink)
            .clickable(enabled = false) {},
    ) {
        SoulBackground(backdrop = R.drawable.bgdark)
        // Top wash over the backdrop.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    listOf(Soul.plum.copy(alpha = 0.35f), Color.Transparent, Soul.ink.copy(alpha = 0.4f)),
                ),
            ),
        )

        // This is the idle branch, shown when no playlist is loaded; it offers only a message and
        // a way to close.
        if (activePlaylist == null) {
            Column(
                Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(SoulIcons.music, null, Modifier.size(40.dp), Soul.cream)
                Text(
                    stringResource(R.string.player_idle),
                    color = Soul.cream,
                    style = Soul.title(17.sp),
                )
                Text(
                    stringResource(R.string.close),
                    modifier = Modifier.clickable(onClick = onClose).padding(8.dp),
                    color = Soul.goldLight,
                    style = Soul.title(15.sp),
                )
            }
            // This return leaves only the Box content lambda. The queue-sheet check after the Box
            // is still evaluated on the same recomposition.
            return@Box
        }

        // The system-bar insets are applied before the fixed 24 dp side and 16 dp bottom padding,
        // so the fixed padding is added on top of whatever the bars take.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp)
                .padding(bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // --- Top bar: chevron down · "NOW PLAYING / playlist" · more ------
            Row(
                Modifier.fillMaxWidth().padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The chevron leaves the screen exactly as back does; playback is not touched.
                RoundButton(SoulIcons.chevronDown, onClose)
                Column(
                    Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        stringResource(R.string.home_now_playing).uppercase(),
                        color = Soul.cream.copy(alpha = 0.7f),
                        style = Soul.title(10.sp).copy(letterSpacing = 1.4.sp),
                    )
                    // The playlist name is limited to one ellipsized line so a long name cannot
                    // push the more button out of the row.
                    Text(
                        activePlaylist.name,
                        color = Soul.cream,
                        style = Soul.title(14.sp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Wrapping the button and the menu in one Box anchors the DropdownMenu to the
                // button's position.
                Box {
                    RoundButton(SoulIcons.more) { showMoreMenu = true }
                    DropdownMenu(
                        expanded = showMoreMenu,
                        onDismissRequest = { showMoreMenu = false },
                    ) {
                        // onClose is passed as the stop callback, so "end session" also leaves
                        // this screen. The second lambda ignores its Boolean and always closes the
                        // menu.
                        SleepTimerMenuItems(onClose) { showMoreMenu = false }
                    }
                }
            }

            // Two equal-weight spacers split the leftover height, so the artwork sits midway
            // between the top bar and the affirmation block.
            Spacer(Modifier.weight(1f))
            Artwork(playing = PlayerEngine.isPlaying)
            Spacer(Modifier.weight(1f))

            // --- Recited affirmation (display only — the voice is the audio) --
            // Minimum-height block so the changing text doesn't shift the
            // artwork above it.
            Column(
                Modifier.fillMaxWidth().heightIn(min = 120.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // In recorded mode there is one continuous recording, so the per-item title,
                // meridian dot and list position are all suppressed below.
                val isRecorded = PlayerEngine.voiceSource == VoiceSource.RECORDED
                val current = PlayerEngine.currentItem
                // -1 stands for the continuous recording.
                val affKey = if (isRecorded) -1 else PlayerEngine.currentIndex
                // The fade runs only when affKey changes. For example, a guided step from index 2
                // to 3 fades the new text in over 500 ms while the old fades out over 300 ms. In
                // recorded mode the key stays -1, so index changes do not animate.
                AnimatedContent(
                    targetState = affKey,
                    transitionSpec = {
                        (fadeIn(tween(500))) togetherWith (fadeOut(tween(300)))
                    },
                    label = "aff",
                    content = ComposableSingletonsNowPlayingScreen.affirmationText,
                )

                // Which meridian this affirmation belongs to — the library as
                // a colour + name.
                if (!isRecorded && current != null) {
                    // The dot's colour comes from MeridianInfo.forLibrary for the current item's
                    // libraryId. It only appears for a guided item that actually exists.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(7.dp).clip(CircleShape)
                                .background(MeridianInfo.forLibrary(current.libraryId).color),
                        )
                        Spacer(Modifier.width(6.dp))
                        // The item title and its library name share one ellipsized line next to
                        // the dot.
                        Text(
                            text = "${current.title} · ${current.libraryName}",
                            color = Soul.cream.copy(alpha = 0.75f),
                            style = Soul.body(13.sp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }

                // "Profile name · 1 of 4" — which affirmation is playing,
                // centered under the recited text (hidden during a single
                // continuous recording, which has no list position).
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // let shows the person icon and name only when a profile name is set; with
                    // null, neither is composed.
                    PlayerEngine.profileName?.let { name ->
                        Icon(SoulIcons.person, null, Modifier.size(13.dp), Soul.cream.copy(alpha = 0.6f))
                        Text(name, color = Soul.cream.copy(alpha = 0.6f), style = Soul.body(12.sp))
                    }
                    // currentIndex is zero-based, so one is added for display: index 0 with 4
                    // items reads as "1 of 4". The position is hidden in recorded mode or when the
                    // item list is empty.
                    if (!isRecorded && PlayerEngine.items.isNotEmpty()) {
                        Text(
                            stringResource(
                                R.string.player_position_fmt,
                                PlayerEngine.currentIndex + 1,
                                PlayerEngine.items.size,
                            ),
                            color = Soul.cream.copy(alpha = 0.6f),
                            style = Soul.body(12.sp),
                        )
                    }
                }

                // The notice stays visible until tapped; tapping calls clearNotice, which makes
                // notice null on the next recomposition.
                PlayerEngine.notice?.let { notice ->
                    Text(
                        notice,
                        modifier = Modifier.clickable { PlayerEngine.clearNotice() },
                        color = Soul.goldLight,
                        style = Soul.body(12.sp),
                        textAlign = TextAlign.Center,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // --- Transport: previous · play/pause · next ----------------------
            Row(
                horizontalArrangement = Arrangement.spacedBy(44.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Previous and next only delegate to the engine; what happens at either end of the
                // list is decided there.
                Icon(
                    SoulIcons.skipPrevious,
                    stringResource(R.string.previous),
                    Modifier.size(36.dp).clip(CircleShape).clickable { PlayerEngine.previous() },
                    Soul.cream,
                )
                // The shadow comes before clip so it is drawn outside the circle. clip comes
                // before background and clickable so both the white fill and the ripple stay
                // circular.
                Box(
                    modifier = Modifier
                        .size(80.dp)
                        .shadow(18.dp, CircleShape, ambientColor = Soul.rose, spotColor = Soul.rose)
                        .clip(CircleShape)
                        .background(Color.White)
                        .clickable { PlayerEngine.togglePlayPause() },
                    contentAlignment = Alignment.Center,
                ) {
                    // The glyph reflects PlayerEngine.isPlaying, not the tap, so it only flips
                    // once the engine's state changes.
                    Icon(
                        if (PlayerEngine.isPlaying) SoulIcons.pause else SoulIcons.play,
                        null,
                        Modifier.size(40.dp),
                        Soul.ink,
                    )
                }
                Icon(
                    SoulIcons.skipNext,
                    stringResource(R.string.next_track),
                    Modifier.size(36.dp).clip(CircleShape).clickable { PlayerEngine.next() },
                    Soul.cream,
                )
            }

            // --- Voice ↔ Music balance slider ---------------------------------
            Column(Modifier.fillMaxWidth().padding(top = 22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Icon(SoulIcons.waveform, null, Modifier.size(14.dp), Soul.cream.copy(alpha = 0.8f))
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(R.string.voice), color = Soul.cream.copy(alpha = 0.8f), style = Soul.body(12.sp))
                    Spacer(Modifier.weight(1f))
                    Text(stringResource(R.string.music), color = Soul.cream.copy(alpha = 0.8f), style = Soul.body(12.sp))
                    Spacer(Modifier.width(4.dp))
                    Icon(SoulIcons.leaf, null, Modifier.size(14.dp), Soul.cream.copy(alpha = 0.8f))
                }
                // The slider holds no local state: it shows PlayerEngine.balance and sends every
                // drag step to setBalance. The 0.05 to 0.95 range keeps either side from being
                // fully muted by the slider.
                Slider(
                    value = PlayerEngine.balance,
                    onValueChange = { PlayerEngine.setBalance(it) },
                    valueRange = 0.05f..0.95f,
                    colors = SliderDefaults.colors(
                        thumbColor = Soul.goldLight,
                        activeTrackColor = Soul.goldLight,
                        inactiveTrackColor = Color.White.copy(alpha = 0.2f),
                    ),
                )
                Text(
                    stringResource(R.string.balance_hint),
                    color = Soul.cream.copy(alpha = 0.55f),
                    style = Soul.body(11.sp),
                    textAlign = TextAlign.Center,
                )
            }

            // --- Option pills: Voice source · Music · Queue -------------------
            Row(
                Modifier.fillMaxWidth().padding(top = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only offer the recording option if this journey has one.
                if (PlaylistStore.hasRecording(activePlaylist.id)) {
                    // This flag is remembered inside the conditional. If the playlist stops having
                    // a recording, the state leaves composition and the menu comes back closed.
                    var showVoiceMenu by remember { mutableStateOf(false) }
                    Box(Modifier.weight(1f)) {
                        // The chip label follows the engine's current voice source, not the last
                        // menu choice.
                        OptionChip(
                            label = stringResource(
                                if (PlayerEngine.voiceSource == VoiceSource.RECORDED) R.string.voice_my
                                else R.string.voice_guided,
                            ),
                            icon = SoulIcons.headphones,
                            onClick = { showVoiceMenu = true },
                        )
                        // Each entry closes the menu first, then switches the engine's voice
                        // source.
                        DropdownMenu(expanded = showVoiceMenu, onDismissRequest = { showVoiceMenu = false }) {
                            DropdownMenuItem(
                                text = ComposableSingletonsNowPlayingScreen.myVoiceText,
                                onClick = { showVoiceMenu = false; PlayerEngine.setVoice(VoiceSource.RECORDED) },
                                leadingIcon = ComposableSingletonsNowPlayingScreen.micIcon,
                            )
                            DropdownMenuItem(
                                text = ComposableSingletonsNowPlayingScreen.guidedVoiceText,
                                onClick = { showVoiceMenu = false; PlayerEngine.setVoice(VoiceSource.GUIDED) },
                                leadingIcon = ComposableSingletonsNowPlayingScreen.headphonesIcon,
                            )
                        }
                    }
                }
                // The MutableState object is kept as well as the delegate so selectTrack, a plain
                // function outside this composable, can close the menu itself.
                val trackMenuState = remember { mutableStateOf(false) }
                var showTrackMenu by trackMenuState
                Box(Modifier.weight(1f)) {
                    OptionChip(
                        label = MusicLibrary.selectedTrack.title,
                        icon = SoulIcons.music,
                        onClick = { showTrackMenu = true },
                    )
                    DropdownMenu(expanded = showTrackMenu, onDismissRequest = { showTrackMenu = false }) {
                        // There is one entry per library track. The leading icon shows a check for
                        // whichever track MusicLibrary reports as selected.
                        MusicLibrary.tracks.forEach { track ->
                            DropdownMenuItem(
                                text = { Text(track.title) },
                                onClick = { selectTrack(track, trackMenuState) },
                                leadingIcon = {
                                    Icon(
                                        if (MusicLibrary.isSelected(track)) SoulIcons.check else SoulIcons.music,
                                        null,
                                    )
                                },
                            )
                        }
                    }
                }
                // The chip only raises the flag; the sheet itself is composed after the Box, at
                // the bottom of this screen.
                Box(Modifier.weight(1f)) {
                    OptionChip(
                        label = stringResource(R.string.player_queue),
                        icon = SoulIcons.list,
                        onClick = { showQueueSheet = true },
                    )
                }
            }

            // --- Journey progress strip --------------------------------------
            // Today's minutes toward the 30-minute daily target, plus the
            // journey day out of the total.
            val dayNumber = ListeningProgressStore.completedDays(activePlaylist.id)
            // Integer truncation drops partial minutes: 1799 seconds gives 29.98, which shows as
            // 29 minutes.
            val todayMin = (ListeningProgressStore.todaySeconds(activePlaylist.id) / 60.0).toInt()
            // The strip pairs the journey readout with an optional sleep-timer end time at its
            // right edge.
            Row(
                Modifier.fillMaxWidth().padding(top = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(SoulIcons.sun, null, Modifier.size(16.dp), Soul.goldLight)
                Spacer(Modifier.width(8.dp))
                // Minutes are capped at 30, so 45 listened minutes still reads 30. The day is
                // floored at 1, so with no completed days the strip shows day 1 out of
                // PROGRAM_DAYS.
                Text(
                    stringResource(
                        R.string.journey_player_fmt,
                        todayMin.coerceAtMost(30),
                        dayNumber.coerceAtLeast(1),
                        ListeningProgressStore.PROGRAM_DAYS,
                    ),
                    modifier = Modifier.weight(1f),
                    color = Soul.cream.copy(alpha = 0.75f),
                    style = Soul.body(12.sp),
                )
                // A positive sleepTimerEnd means a timer is set. It is treated as epoch
                // milliseconds and shown in the device's short time format.
                if (PlayerEngine.sleepTimerEnd > 0) {
                    Icon(SoulIcons.sleep, null, Modifier.size(14.dp), Soul.cream.copy(alpha = 0.75f))
                    Spacer(Modifier.width(4.dp))
                    Text(
                        DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(PlayerEngine.sleepTimerEnd)),
                        color = Soul.cream.copy(alpha = 0.75f),
                        style = Soul.body(12.sp),
                    )
                }
            }
        }
    }

    // The sheet state is created only while the sheet is shown. With skipPartiallyExpanded false,
    // the sheet may rest half-open.
    if (showQueueSheet) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
        ModalBottomSheet(
            onDismissRequest = { showQueueSheet = false },
            sheetState = sheetState,
            containerColor = Soul.cardStrong,
        ) {
            // The sheet's Done action clears the same flag as dismissing the sheet, so both paths
            // hide it.
            QueueSheet(onClose = { showQueueSheet = false })
        }
    }
}

/**
 * Draws a 40 dp circular icon button. The 10 dp inner padding leaves a 20 dp glyph, and clip comes
 * before background and clickable so the fill and ripple stay round.
 */
@Composable
private fun RoundButton(icon: ImageVector, onClick: () -> Unit) {
    Icon(
        icon,
        null,
        Modifier.size(40.dp).clip(CircleShape)
            .background(Color.White.copy(alpha = 0.12f))
            .clickable(onClick = onClick)
            .padding(10.dp),
        Soul.cream,
    )
}

/**
 * Draws a pill-shaped chip, since RoundedCornerShape(50) means 50 percent corners. The weighted
 * label keeps the trailing chevron pinned right, and with maxLines 1 and no overflow set, a long
 * label is clipped rather than ellipsized.
 */
@Composable
private fun OptionChip(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color.White.copy(alpha = 0.14f))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(14.dp), Soul.cream.copy(alpha = 0.9f))
        Spacer(Modifier.width(6.dp))
        Text(label, modifier = Modifier.weight(1f), color = Soul.cream, style = Soul.body(12.sp), maxLines = 1)
        Icon(SoulIcons.chevronDown, null, Modifier.size(14.dp), Soul.cream.copy(alpha = 0.75f))
    }
}

// Entries of the overflow menu: sleep timer presets, timer cancel and stop & exit.
@Composable
private fun SleepTimerMenuItems(onStop: () -> Unit, onMenu: (Boolean) -> Unit) {
    // This heading is plain text, not a menu item, so tapping it does nothing.
    Text(
        stringResource(R.string.sleep_timer),
        color = Soul.muted,
        style = Soul.title(13.sp),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
    )
    // Each preset value in minutes is passed to setSleepTimer after the menu is told to close.
    listOf(15, 30, 45, 60).forEach { min ->
        DropdownMenuItem(
            text = { Text(stringResource(R.string.minutes_fmt, min)) },
            onClick = { onMenu(false); PlayerEngine.setSleepTimer(min) },
            leadingIcon = { Icon(Icons.Default.Timer, null) }
        )
    }
    // The cancel entry exists only while a timer is active; it passes null to setSleepTimer.
    if (PlayerEngine.sleepTimerEnd > 0L) {
        DropdownMenuItem(
            text = ComposableSingletonsNowPlayingScreen.sleepOffText,
            onClick = { onMenu(false); PlayerEngine.setSleepTimer(null) },
            leadingIcon = ComposableSingletonsNowPlayingScreen.sleepIcon
        )
    }
    HorizontalDivider()
    // The order matters: close the menu, stop the engine, then call onStop, which from
    // NowPlayingScreen closes the whole screen.
    DropdownMenuItem(
        text = ComposableSingletonsNowPlayingScreen.endSessionText,
        onClick = { onMenu(false); PlayerEngine.stop(); onStop() },
        leadingIcon = ComposableSingletonsNowPlayingScreen.endSessionIcon
    )
}

// Content of the queue bottom sheet; dismissing it hides the sheet.
@Composable
private fun ColumnScope.QueueSheetContent(showQueueState: MutableState<Boolean>) {
    // The local delegate writes through to the caller's MutableState, so setting it to false hides
    // the caller's sheet when Done is tapped.
    var showQueue by showQueueState
    QueueSheet { showQueue = false }
}

// Picks a track from the track menu, closes the menu and reloads the player.
private fun selectTrack(track: MusicTrack, trackMenuState: MutableState<Boolean>) {
    // The same write-through pattern as the queue sheet: assigning false closes the caller's track
    // menu. Selecting before refreshMusicTrack lets the engine reload with the new choice.
    var showTracks by trackMenuState
    showTracks = false
    MusicLibrary.select(track)
    PlayerEngine.refreshMusicTrack()
}

// ── The artwork — the logo with a rotating mandala around it ── //

@Composable
private fun Artwork(playing: Boolean) {
    // The transition keeps running whether or not music plays; the glow value is simply ignored
    // while paused.
    val infinite = rememberInfiniteTransition(label = "art")
    // The glow swings between 0.92 and 1.08, taking 3.5 seconds each way and reversing, so one
    // full pulse takes 7 seconds.
    val glow by infinite.animateFloat(
        initialValue = 0.92f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(tween(3500), RepeatMode.Reverse),
        label = "glow"
    )
    Box(
        modifier = Modifier.height(260.dp).fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // Mandala petals rotating behind the logo
        MandalaPetals(Modifier.size(250.dp), petals = 12, durationMillis = 60_000, playing = playing, petalColor = Soul.goldLight.copy(alpha = 0.35f))

        // Soft rose glow that pulses while playing
        Canvas(Modifier.size(280.dp).scale(if (playing) glow else 0.92f)) {
            // A radius of half the smaller side fits the gradient to the canvas. When paused, the
            // scale holds at 0.92, the glow's lower bound, so starting playback begins the pulse
            // from that size.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(Soul.rose.copy(alpha = 0.55f), Color.Transparent),
                    center = center,
                    radius = size.minDimension / 2f
                )
            )
        }

        // The shadow is drawn before clip so it falls outside the circle; the border comes after
        // clip so it traces the clipped edge.
        Image(
            painter = painterResource(R.drawable.notxtlogopro),
            contentDescription = null,
            modifier = Modifier
                .size(150.dp)
                .shadow(24.dp, CircleShape, ambientColor = Soul.rose, spotColor = Soul.rose)
                .clip(CircleShape)
                .border(2.dp, Color.White.copy(alpha = 0.3f), CircleShape)
        )
    }
}

/**
 * Lists the engine's items with one-based numbers. The header's Done action calls onClose, and
 * each row's play button jumps the engine to that item.
 */
@Composable
private fun QueueSheet(onClose: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        SheetHeader(title = stringResource(R.string.player_queue), action = stringResource(R.string.done), onAction = onClose)
        LazyColumn(contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows come from PlayerEngine.items and their positions in that list.
            itemsIndexed(PlayerEngine.items) { index, item ->
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${index + 1}", modifier = Modifier.width(24.dp), color = Soul.muted, fontFamily = FontFamily.Monospace)
                    Column(Modifier.weight(1f)) {
                        Text(item.title, color = Soul.ink, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(item.libraryName, color = Soul.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // jump gets the zero-based index, so the button plays the row whose label
                    // shows index + 1.
                    CircleIconButton(SoulIcons.play, onClick = { PlayerEngine.jump(index) }, size = 38.dp)
                }
            }
        }
    }
}

/**
 * Returns the state's current value; reading it during composition subscribes the caller to later
 * changes.
 */
private fun artworkValue(state: State<Float>): Float = state.value
