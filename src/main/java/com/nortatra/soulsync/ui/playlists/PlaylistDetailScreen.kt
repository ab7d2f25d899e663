/*
 * Renders one playlist's detail page and routes its actions to the app's stores and player. Its
 * data comes from four places: the playlist and items from PlaylistStore, the owner from
 * ProfileStore, journey progress from ListeningProgressStore, and whether this playlist is loaded
 * from PlayerEngine. Local state tracks which menu, sheet or dialog is showing. Playback actions
 * go to PlayerEngine, sharing is checked by AccessManager before falling back to the paywall, and
 * assign and delete write back through PlaylistStore. Navigation goes through AppRouter.
 */
package com.nortatra.soulsync.ui.playlists

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.R
import com.nortatra.soulsync.audio.PlayerEngine
import com.nortatra.soulsync.data.AccessManager
import com.nortatra.soulsync.data.ListeningProgressStore
import com.nortatra.soulsync.data.MeridianInfo
import com.nortatra.soulsync.data.Playlist
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.data.ProfileStore
import com.nortatra.soulsync.ui.components.CircleIconButton
import com.nortatra.soulsync.ui.components.JourneyRing
import com.nortatra.soulsync.ui.components.SoulEmptyState
import com.nortatra.soulsync.ui.components.SoulIconBadge
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.components.SoulOutlineButton
import com.nortatra.soulsync.ui.components.SoulPrimaryButton
import com.nortatra.soulsync.ui.components.SoulSectionHeader
import com.nortatra.soulsync.ui.components.SoulTopBar
import com.nortatra.soulsync.ui.components.soulCard
import com.nortatra.soulsync.ui.profiles.ProfilePickerSheet
import com.nortatra.soulsync.ui.share.ShareSheet
import com.nortatra.soulsync.ui.theme.Soul

// Detail view of one playlist: top bar with menu, playlist card, play / record / share actions,
// its affirmations, and the edit / record / share / assign sheets and the delete dialog.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistDetailScreen(playlistId: Int) {
    // version bumps on every edit, assignment and new recording, so the items are read again then.
    val version = PlaylistStore.version
    // This is looked up again on every composition rather than remembered, so a playlist deleted
    // elsewhere turns into null here and switches the screen to its missing state.
    val playlist = PlaylistStore.playlist(playlistId)
    // The remember keys mean the list is reloaded only when the id or the store version changes;
    // other recompositions reuse the cached list.
    val items = remember(playlistId, version) { PlaylistStore.items(playlistId) }
    // The profile may be absent. Its name is then left out of the subtitle line, because that line
    // joins its parts with listOfNotNull.
    val profile = ProfileStore.profile(playlist?.profileId)
    // Reading `revision` makes the journey line recompose when ListeningProgressStore changes.
    val progressRevision = ListeningProgressStore.revision
    // This one flag drives the badge highlight, the play button's label and action, and whether
    // tapping a row restarts playback.
    val isCurrent = PlayerEngine.isCurrent(playlistId)

    // Null means no sheet is shown; one value keeps a single sheet open at a time.
    var sheet by remember { mutableStateOf<DetailSheet?>(null) }
    // The menu and delete flags are kept apart from the sheet, so opening the menu does not close
    // a sheet state and the dialog can show without a sheet.
    var menuOpen by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        SoulTopBar(
            onBack = { AppRouter.pop() },
            actions = {
                if (playlist != null) Box {
                    // The dropdown is anchored to this Box, so it opens next to the more button.
                    CircleIconButton(SoulIcons.more, { menuOpen = true })
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // Each menu item closes the menu before opening its sheet or dialog, so
                        // the menu is not left floating over it.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.edit_short)) },
                            leadingIcon = { Icon(SoulIcons.edit, null, tint = Soul.calm) },
                            onClick = { menuOpen = false; sheet = DetailSheet.EDIT },
                        )
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.assign_client)) },
                            leadingIcon = { Icon(SoulIcons.person, null, tint = Soul.plum) },
                            onClick = { menuOpen = false; sheet = DetailSheet.ASSIGN },
                        )
                        // The delete label is shared composable content, and its red-tinted icon
                        // marks the item as destructive.
                        DropdownMenuItem(
                            text = PlaylistsScreenSingletons.deleteText,
                            leadingIcon = { Icon(SoulIcons.delete, null, tint = Soul.softAlert) },
                            onClick = { menuOpen = false; confirmDelete = true },
                        )
                    }
                }
            },
        )

        // A missing playlist, e.g. one deleted elsewhere, shows only the top bar and this state.
        if (playlist == null) {
            SoulEmptyState(SoulIcons.playlist, stringResource(R.string.playlist_missing),
                stringResource(R.string.playlist_missing_text))
            // Returning from the Column stops the list from being built. The sheet and dialog code
            // after the Column still runs, which is why the sheet block checks for null again.
            return@Column
        }

        LazyColumn(
            contentPadding = PaddingValues(start = 18.dp, end = 18.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Column(
                    Modifier.fillMaxWidth().soulCard(radius = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Scanned playlists get the sparkles icon and others the book. The badge
                    // lights up with the gradient while this playlist is loaded in the player.
                    SoulIconBadge(
                        if (playlist.source == Playlist.Source.SCAN) SoulIcons.sparkles else SoulIcons.book,
                        size = 56.dp, highlight = isCurrent,
                    )
                    Text(playlist.name, color = Soul.ink, style = Soul.title(22.sp), textAlign = TextAlign.Center)
                    val source = stringResource(
                        if (playlist.source == Playlist.Source.SCAN) R.string.source_scan else R.string.source_custom
                    )
                    // Missing parts are skipped, so a playlist with no profile shows only its
                    // source label and creation text, separated by " · ".
                    Text(listOfNotNull(profile?.name, source, playlist.createdText).joinToString(" · "),
                        color = Soul.muted, style = Soul.body(13.sp), textAlign = TextAlign.Center)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        JourneyRing(ListeningProgressStore.todayFraction(playlistId),
                            ListeningProgressStore.completedDays(playlistId), size = 48.dp)
                        Spacer(Modifier.width(12.dp))
                        // Seconds are divided by 60 and the remainder is dropped, so 150 seconds
                        // shows as 2 minutes.
                        Text(stringResource(R.string.journey_today_fmt, (ListeningProgressStore.todaySeconds(playlistId) / 60).toInt()),
                            color = Soul.inkSoft, style = Soul.body(13.sp))
                    }
                }
            }
            item {
                // The current playlist only toggles play and pause; any other starts from scratch.
                val playing = isCurrent && PlayerEngine.isPlaying
                // The label has three states: pause while this playlist plays, resume when it is
                // loaded but paused, and play otherwise. The icon shows pause only in the first
                // state.
                SoulPrimaryButton(
                    text = stringResource(if (playing) R.string.pause else if (isCurrent) R.string.resume else R.string.play_playlist),
                    modifier = Modifier.fillMaxWidth(),
                    icon = if (playing) SoulIcons.pause else SoulIcons.play,
                    onClick = { if (isCurrent) PlayerEngine.togglePlayPause() else PlayerEngine.start(playlist) },
                )
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Recording opens its sheet straight away, with no access check, unlike the
                    // share button next to it.
                    SoulOutlineButton(stringResource(R.string.recordVoice), Modifier.weight(1f), SoulIcons.mic) {
                        sheet = DetailSheet.RECORD
                    }
                    // Sharing is access-gated, as on the scan result.
                    SoulOutlineButton(stringResource(R.string.share), Modifier.weight(1f), SoulIcons.share) {
                        if (AccessManager.checkAccess()) sheet = DetailSheet.SHARE else AppRouter.showPaywall()
                    }
                }
            }
            // The header count comes from the cached items, so it shows 0 when the playlist is
            // empty.
            item { SoulSectionHeader(stringResource(R.string.affirmation_count_fmt, items.size)) }
            // The placeholder card appears only for an empty list; itemsIndexed then emits no
            // rows.
            if (items.isEmpty()) item {
                Box(Modifier.soulCard()) {
                    SoulEmptyState(SoulIcons.quote, stringResource(R.string.playlist_no_items),
                        stringResource(R.string.playlist_no_items_text))
                }
            }
            // Tapping an affirmation plays the guided voice from it.
            itemsIndexed(items, key = { _, it -> it.id }) { i, it ->
                val tone = MeridianInfo.forLibrary(it.libraryId).color
                // The clip comes before clickable, so the ripple follows the card's 18 dp corners.
                // Because soulCard's padding is applied after clickable, the padding is part of
                // the tap area.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                        .clickable {
                            // Start must come before jump so that the index applies to this
                            // playlist. When this playlist is already loaded, only the jump runs
                            // and the current voice source is kept.
                            if (!isCurrent) PlayerEngine.start(playlist, PlayerEngine.VoiceSource.GUIDED)
                            PlayerEngine.jump(i)
                        }
                        .soulCard(14.dp, 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(28.dp).clip(CircleShape).background(tone.copy(alpha = 0.18f)),
                        contentAlignment = Alignment.Center) {
                        // The index is zero-based, so rows are numbered from 1.
                        Text("${i + 1}", color = tone, style = Soul.title(13.sp))
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(it.title, color = Soul.ink, style = Soul.title(14.sp))
                        Text(it.affirmation, color = Soul.inkSoft, style = Soul.body(13.sp))
                    }
                }
            }
        }
    }

    // The sheet's state opens it fully expanded, skipping the half-height stop.
    sheet?.let { which ->
        if (playlist == null) return@let
        // While a take is being recorded the sheet can't be swiped or tapped away.
        ModalBottomSheet(
            onDismissRequest = { sheet = null },
            sheetState = rememberModalBottomSheetState(true, confirmValueChange = { it != SheetValue.Hidden || !AppRouter.recording }),
            containerColor = Soul.cardStrong,
        ) {
            when (which) {
                DetailSheet.EDIT -> PlaylistEditor(playlistId, playlist.profileId, { sheet = null }, {})
                // The recording sheet gets every affirmation as one text, with a blank line
                // between them; three items a, b and c become "a\n\nb\n\nc".
                DetailSheet.RECORD -> VoiceRecordSheet(playlistId, items.joinToString("\n\n") { it.affirmation }) { sheet = null }
                DetailSheet.SHARE -> ShareSheet(playlistId, onClose = { sheet = null })
                // The picker marks the playlist's current profile. Picking assigns the playlist
                // and then closes the sheet, and the assignment bumps the store version, which
                // reloads this screen's data.
                DetailSheet.ASSIGN -> ProfilePickerSheet(
                    title = stringResource(R.string.assign_client),
                    selectedId = playlist.profileId,
                    allowGeneral = true,
                    onClose = { sheet = null },
                    onPick = { PlaylistStore.assign(playlistId, it); sheet = null },
                )
            }
        }
    }

    // Confirming deletes the playlist and leaves this screen.
    if (confirmDelete) {
        // The dialog flag is cleared before deleting, so the dialog is not drawn again over the
        // missing-playlist state while the screen pops.
        DeletePlaylistDialog(
            onConfirm = {
                confirmDelete = false
                PlaylistStore.delete(playlistId)
                AppRouter.pop()
            },
            onDismiss = { confirmDelete = false },
        )
    }
}
