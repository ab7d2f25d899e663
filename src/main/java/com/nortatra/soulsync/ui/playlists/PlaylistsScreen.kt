/*
 * Shows the playlists tab, a searchable and filterable list of playlists read from PlaylistStore
 * and ProfileStore, along with the create sheet and the delete dialog it can open. PlaylistsScreen
 * keeps the filter, the search text and the pending-delete state locally, and it recomputes the
 * visible list on every recomposition. Rows receive the shared state holders, so a playlist that a
 * row stores in pendingDelete raises the delete dialog. The add button checks AccessManager and
 * opens either the create sheet or the paywall. SearchField and DeletePlaylistDialog are stateless
 * and report through callbacks, while PlaylistRowCard reads player and listening-progress state to
 * draw one playlist.
 */
package com.nortatra.soulsync.ui.playlists

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.R
import com.nortatra.soulsync.Route
import com.nortatra.soulsync.audio.PlayerEngine
import com.nortatra.soulsync.data.AccessManager
import com.nortatra.soulsync.data.ListeningProgressStore
import com.nortatra.soulsync.data.Playlist
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.data.ProfileStore
import com.nortatra.soulsync.ui.components.CircleIconButton
import com.nortatra.soulsync.ui.components.MiniJourneyBar
import com.nortatra.soulsync.ui.components.ProfileAvatar
import com.nortatra.soulsync.ui.components.SoulChip
import com.nortatra.soulsync.ui.components.SoulIconBadge
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.components.SoulLargeTitle
import com.nortatra.soulsync.ui.components.soulCard
import com.nortatra.soulsync.ui.theme.Soul

/**
 * The opt-in covers ModalBottomSheet and rememberModalBottomSheetState. The screen starts with
 * filter All, an empty search, and no sheet or dialog open.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun PlaylistsScreen() {
    val playlists = PlaylistStore.playlists
    val profiles = ProfileStore.profiles
    // Filter and search use remember, not rememberSaveable, so they survive recomposition but
    // reset when the screen leaves the composition.
    var filter by remember { mutableStateOf<Filter>(Filter.All) }
    var search by remember { mutableStateOf("") }
    var showCreate by remember { mutableStateOf(false) }
    // Playlist pendiente de confirmación de borrado.
    val pendingDelete = remember { mutableStateOf<Playlist?>(null) }
    // This delegates to the same holder that is handed to the rows, so a row writing pendingDelete
    // and this screen reading deletingPlaylist always see one value.
    var deletingPlaylist by pendingDelete
    // Fila cuyo menú de acciones está abierto.
    val manageTargetId = remember { mutableStateOf<Int?>(null) }

    // A playlist passes when it matches both the chip filter and the search text. For example,
    // with filter All and search "  ana ", q becomes "ana", and a playlist named "Morning" still
    // passes if its profile is called "Ana", because both comparisons ignore case.
    val filtered = playlists.filter { p ->
        val byFilter = when (filter) {
            Filter.All -> true
            // General also takes playlists whose profileId no longer resolves to a profile, so
            // those playlists stay reachable. The null check comes first, so the lookup runs only
            // for ids that are set.
            Filter.General -> p.profileId == null || ProfileStore.profile(p.profileId) == null
            is Filter.Profile -> p.profileId == (filter as Filter.Profile).id
        }
        val q = search.trim()
        // An empty or blank query lets every playlist that matched the filter through. The
        // profile-name test compares with == true, so a missing profile counts as no match.
        byFilter && (q.isEmpty() || p.name.contains(q, true) ||
                ProfileStore.profile(p.profileId)?.name?.contains(q, true) == true)
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 18.dp, end = 18.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            SoulLargeTitle(stringResource(R.string.tab_playlists)) {
                // Sin acceso, el "+" abre el paywall en lugar del formulario de creación.
                CircleIconButton(SoulIcons.add, onClick = {
                    if (AccessManager.checkAccess()) showCreate = true
                    else AppRouter.showPaywall()
                }, contentDesc = stringResource(R.string.custom_program))
            }
        }
        // The field is controlled: each keystroke replaces search and produces a new filtered
        // list.
        item { SearchField(search, { search = it }, stringResource(R.string.playlists_search)) }
        item {
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A chip is highlighted when its Filter equals the current one. Profile chips
                // compare against a freshly built Filter.Profile(p.id), so their selection depends
                // on Filter.Profile comparing by id.
                SoulChip(stringResource(R.string.filter_all), SoulIcons.list,
                    filter == Filter.All) { filter = Filter.All }
                SoulChip(stringResource(R.string.filter_general), SoulIcons.tray,
                    filter == Filter.General) { filter = Filter.General }
                // The screen adds one chip per profile. Choosing a profile chip also makes that
                // profile the preset for a playlist created from the sheet.
                profiles.forEach { p ->
                    SoulChip(p.name, SoulIcons.person,
                        filter == Filter.Profile(p.id)) { filter = Filter.Profile(p.id) }
                }
            }
        }
        when {
            // This case is checked before filtered, so an empty store shows the empty state and
            // not the no-results message.
            playlists.isEmpty() -> item(content = PlaylistsScreenSingletons.emptyPlaylistsState)
            // A filter or search that hides every playlist gets its own message.
            filtered.isEmpty() -> item(content = PlaylistsScreenSingletons.noResultsState)
            // Toque: abre el detalle; pulsación larga: menú de acciones de la fila (reproducir, borrar).
            else -> items(filtered.size, key = { filtered[it].id }) {
                // The row receives the filtered list, its index and both shared holders. Keys are
                // playlist ids, so ids must be unique within filtered, because LazyColumn rejects
                // duplicate keys.
                PlaylistItemContent(filtered, manageTargetId, pendingDelete)(this, it)
            }
        }
    }

    if (showCreate) {
        // skipPartiallyExpanded makes the sheet open at full height instead of stopping halfway.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { showCreate = false },
            sheetState = sheetState,
            containerColor = Soul.cardStrong
        ) {
            // Passing null asks for a new playlist. With a profile chip selected, its id is
            // preset; All and General preset none. A save that reports a null id leaves navigation
            // unchanged.
            PlaylistEditor(
                null,
                presetProfileId = (filter as? Filter.Profile)?.id,
                onClose = { showCreate = false },
                onSaved = { id ->
                    if (id != null) AppRouter.push(Route.PlaylistDetail(id))
                }
            )
        }
    }

    // The playlist is captured when the dialog shows, so confirming deletes that id even if the
    // list changes meanwhile. Both callbacks clear the holder, which removes the dialog on the
    // next recomposition.
    deletingPlaylist?.let { playlist ->
        DeletePlaylistDialog(
            onConfirm = {
                PlaylistStore.delete(playlist.id)
                deletingPlaylist = null
            },
            onDismiss = { deletingPlaylist = null }
        )
    }
}

/**
 * The dialog holds no state: the caller decides what confirming does. Tapping outside or pressing
 * back calls onDismiss, the same as Cancel.
 */
@Composable
fun DeletePlaylistDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm, content = PlaylistsScreenSingletons.deleteButtonText) },
        dismissButton = { TextButton(onClick = onDismiss, content = PlaylistsScreenSingletons.cancelButtonText) },
        title = PlaylistsScreenSingletons.confirmDeleteTitle,
        text = PlaylistsScreenSingletons.confirmDeleteDescription,
        containerColor = Soul.cardStrong
    )
}

/**
 * The text shown is always value, and both edits and the clear icon go through onChange, so the
 * caller's state is the only source of truth.
 */
@Composable
fun SearchField(value: String, onChange: (String) -> Unit, placeholder: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Soul.smallCorner))
            .background(Soul.card)
            .border(1.dp, Soul.cardBorder, RoundedCornerShape(Soul.smallCorner))
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(SoulIcons.search, null, Modifier.size(18.dp), tint = Soul.muted)
        Spacer(Modifier.width(8.dp))
        // The placeholder is drawn first and the text field on top of it in the same Box. The
        // placeholder appears only while value is empty, so it never overlaps typed text.
        // weight(1f) leaves room for the icons on either side.
        Box(Modifier.weight(1f)) {
            if (value.isEmpty()) Text(placeholder, style = Soul.body(15.sp), color = Soul.faint, maxLines = 1)
            BasicTextField(
                value = value,
                onValueChange = onChange,
                textStyle = Soul.body(15.sp).copy(color = Soul.ink),
                singleLine = true,
                cursorBrush = SolidColor(Soul.plum),
                modifier = Modifier.fillMaxWidth()
            )
        }
        // The clear icon appears only when there is text, and it resets the field through
        // onChange("") instead of changing anything locally.
        if (value.isNotEmpty()) {
            Icon(SoulIcons.close, null,
                Modifier.size(18.dp).clip(CircleShape).clickable { onChange("") },
                tint = Soul.faint)
        }
    }
}

// Fila-tarjeta de una playlist (icono, perfil, progreso y círculo de play/pause).
// Con `showPlayButton` en false, el círculo de play se reemplaza por un chevron `›`.
@Composable
fun PlaylistRowCard(playlist: Playlist, showPlayButton: Boolean = true) {
    // Reading `revision` makes this row recompose when ListeningProgressStore changes.
    val completionRevision = ListeningProgressStore.revision
    // isCurrent drives the border, the badge highlight and the play-button behavior together. A
    // current row gets a half-transparent rose border at 1.5 dp instead of the 1 dp card border.
    val isCurrent = PlayerEngine.isCurrent(playlist.id)
    // A null or unknown profileId yields no profile, which hides both the avatar and the name
    // prefix below.
    val prof = ProfileStore.profile(playlist.profileId)
    val completedDaysProgress = ListeningProgressStore.completedDays(playlist.id)
    Row(
        Modifier
            .fillMaxWidth()
            .soulCard(12.dp, 18.dp,
                if (isCurrent) Soul.rose.copy(alpha = 0.5f) else Soul.cardBorder,
                if (isCurrent) 1.5.dp else 1.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box {
            // Playlists whose source is SCAN get the sparkles icon; every other source gets the
            // book.
            SoulIconBadge(
                if (playlist.source == Playlist.Source.SCAN) SoulIcons.sparkles else SoulIcons.book,
                size = 48.dp, highlight = isCurrent
            )
            // The 30 dp start and top padding push the 20 dp avatar onto the lower-right corner of
            // the 48 dp badge.
            if (prof != null) Box(
                Modifier.align(Alignment.BottomEnd).padding(start = 30.dp, top = 30.dp)
            ) { ProfileAvatar(prof.name, prof.colorIndex, size = 20.dp) }
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(playlist.name, style = Soul.title(15.sp), color = Soul.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row {
                if (prof != null) {
                    Text(prof.name, style = Soul.body(12.sp), color = Soul.plum, maxLines = 1)
                    Text(" · ", style = Soul.body(12.sp), color = Soul.faint)
                }
                // The creation text follows the profile name and separator when there is a
                // profile, and otherwise stands alone.
                Text(playlist.createdText, style = Soul.body(12.sp), color = Soul.muted,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Journey progress: mini bar + completed days out of 21.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The same completed-days count feeds both the bar and the label. For example, 5
                // completed days is formatted through journey_short_fmt together with
                // PROGRAM_DAYS.
                MiniJourneyBar(completedDaysProgress)
                Spacer(Modifier.width(6.dp))
                Text(
                    stringResource(R.string.journey_short_fmt, completedDaysProgress, ListeningProgressStore.PROGRAM_DAYS),
                    style = Soul.body(11.sp), color = Soul.muted
                )
            }
        }
        Spacer(Modifier.width(4.dp))
        if (showPlayButton) {
            Box(
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Soul.primaryGradient)
                    .clickable {
                        // Tapping the current playlist only toggles play and pause. Any other
                        // playlist starts from scratch.
                        if (isCurrent) PlayerEngine.togglePlayPause()
                        else PlayerEngine.start(playlist)
                    },
                contentAlignment = Alignment.Center
            ) {
                // Pause shows only when this row is the current playlist and the engine is
                // playing. A paused current playlist, or any other playlist, shows play.
                Icon(
                    if (isCurrent && PlayerEngine.isPlaying) SoulIcons.pause else SoulIcons.play,
                    null, Modifier.size(22.dp), tint = Color.White
                )
            }
        } else {
            // Sin botón de play, un chevron `›` indica la navegación de la fila.
            Icon(SoulIcons.chevronRight, null, tint = Soul.faint)
        }
    }
    Spacer(Modifier.height(0.dp))
}
