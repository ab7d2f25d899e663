/*
 * Builds a bottom-sheet editor that creates a new affirmation playlist or edits a stored one,
 * switching between four pages held in local `page` state inside one 92%-height column. The MAIN
 * page edits the name, client profile and order of the working `items` list. The LIBRARY and ITEMS
 * pages stage picks in `picked`, and those picks are merged into `items` only by the LIBRARY
 * header action. Nothing reaches `PlaylistStore` until Save, which writes the ids in their
 * on-screen order and then calls `onSaved` and `onClose`. The helper composables below draw
 * library tile rows, section labels and small round icon buttons.
 */
package com.nortatra.soulsync.ui.playlists

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.R
import com.nortatra.soulsync.data.AccessManager
import com.nortatra.soulsync.data.AffirmationItem
import com.nortatra.soulsync.data.Database
import com.nortatra.soulsync.data.MeridianLibrary
import com.nortatra.soulsync.data.Playlist
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.data.ProfileStore
import com.nortatra.soulsync.ui.components.ProfileAvatar
import com.nortatra.soulsync.ui.components.SheetHeader
import com.nortatra.soulsync.ui.components.SoulIconBadge
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.profiles.ProfilePickerSheet
import com.nortatra.soulsync.ui.scan.MeridianTile
import com.nortatra.soulsync.ui.theme.Soul

import java.util.Locale

/**
 * `playlistId == null` means create mode. `presetProfileId` only seeds the profile when there is
 * no stored playlist to take it from. `onSaved` receives the saved id, or null when creation
 * returned a non-positive id.
 */
@Composable
fun PlaylistEditor(
    playlistId: Int?,
    presetProfileId: Int?,
    onClose: () -> Unit,
    onSaved: (Int?) -> Unit
) {
    // This is looked up again on every recomposition, but only its first values matter because the
    // `remember` blocks below seed once. If an id is given but no playlist is found, the name
    // falls back to `defaultName` and the profile to `presetProfileId`.
    val existing = playlistId?.let { PlaylistStore.playlist(it) }
    // `stringResource` can only be read during composition, so the default name is resolved here
    // rather than inside the `remember` lambda.
    val defaultName = stringResource(R.string.custom_program)
    var name      by remember { mutableStateOf(existing?.name ?: defaultName) }
    var profileId by remember { mutableStateOf(existing?.profileId ?: presetProfileId) }
    // Seeded once from the store. Later reorders, removals and additions stay in this snapshot
    // list until Save writes them back.
    val items     = remember { mutableStateListOf<AffirmationItem>().apply { if (playlistId != null) addAll(PlaylistStore.items(playlistId)) } }

    var page        by remember { mutableStateOf(EditorPage.MAIN) }
    var openLibrary by remember { mutableStateOf<MeridianLibrary?>(null) }   // library opened on the ITEMS page
    // Items staged while browsing the LIBRARY and ITEMS pages. It is cleared each time the library
    // is opened from MAIN, and it feeds the tile highlight in `LibraryRow` and the Add count in
    // the header.
    val picked      = remember { mutableStateListOf<AffirmationItem>() }

    Column(Modifier.fillMaxWidth().fillMaxHeight(0.92f)) {
        when (page) {
            EditorPage.MAIN -> {
                // Save is enabled only when at least one item exists. `onSaved` runs before
                // `onClose`. In create mode a returned id of, for example, 0 or -1 reaches
                // `onSaved` as null.
                SheetHeader(
                    title = if (playlistId == null) stringResource(R.string.custom_program) else stringResource(R.string.edit),
                    cancel = stringResource(R.string.cancel), onCancel = onClose,
                    action = stringResource(R.string.save), actionEnabled = items.isNotEmpty(),
                    onAction = {
                        val ids = items.map { it.id }
                        if (playlistId != null) { PlaylistStore.update(playlistId, name, profileId, ids); onSaved(playlistId) }
                        else { val newId = PlaylistStore.create(name, profileId, ids, Playlist.Source.CUSTOM); onSaved(newId.takeIf { it > 0 }) }
                        onClose()
                    }
                )
                LazyColumn(
                    contentPadding = PaddingValues(18.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    item {
                        Text(stringResource(R.string.playlist_details), style = Soul.title(15.sp))
                        Text(stringResource(R.string.playlist_helper),
                            color = Soul.muted, style = Soul.body(12.sp), modifier = Modifier.padding(top = 4.dp))
                    }
                    item {
                        Column(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                                .background(Soul.card).border(1.dp, Soul.cardBorder, RoundedCornerShape(16.dp))
                        ) {
                            Box(Modifier.fillMaxWidth().padding(14.dp)) {
                                // `BasicTextField` draws no placeholder of its own, so the hint
                                // text sits under it in the same Box and shows only while the name
                                // is empty.
                                if (name.isEmpty()) Text(stringResource(R.string.playlist_name_placeholder),
                                    color = Soul.faint, style = Soul.body(17.sp))
                                BasicTextField(
                                    value = name, onValueChange = { name = it },
                                    textStyle = Soul.body(17.sp).copy(color = Soul.ink),
                                    singleLine = true, cursorBrush = SolidColor(Soul.plum),
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                            Box(Modifier.fillMaxWidth().height(1.dp).background(Soul.cardBorder))
                            Row(
                                Modifier.fillMaxWidth().clickable { page = EditorPage.PROFILE }.padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // When no profile is returned for `profileId`, including the case
                                // where nothing is chosen, the row shows a generic badge and a
                                // "choose client" prompt in the accent colour.
                                val p = ProfileStore.profile(profileId)
                                if (p != null) {
                                    ProfileAvatar(p.name, p.colorIndex, 30.dp); Spacer(Modifier.width(12.dp))
                                    Text(p.name, Modifier.weight(1f), style = Soul.body(16.sp), color = Soul.ink)
                                } else {
                                    SoulIconBadge(SoulIcons.person, 30.dp); Spacer(Modifier.width(12.dp))
                                    Text(stringResource(R.string.choose_client), Modifier.weight(1f),
                                        style = Soul.body(16.sp), color = Soul.plum)
                                }
                                Icon(SoulIcons.chevronRight, null, tint = Soul.faint)
                            }
                        }
                    }

                    item { SectionLabel(stringResource(R.string.affirmation_count_short_fmt, items.size)) }
                    if (items.isEmpty()) {
                        item {
                            Text(stringResource(R.string.editor_empty),
                                color = Soul.muted, style = Soul.body(13.sp), modifier = Modifier.padding(vertical = 8.dp))
                        }
                    }
                    // Rows are keyed by affirmation id, so ids in `items` must stay unique. The
                    // LIBRARY merge keeps them unique by skipping ids that are already present.
                    itemsIndexed(items, key = { _, it -> it.id }) { i, it ->
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                .background(Soul.card).border(1.dp, Soul.cardBorder, RoundedCornerShape(12.dp))
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(SoulIcons.drag, null, tint = Soul.faint)
                            Spacer(Modifier.width(10.dp))
                            Text(it.affirmation, Modifier.weight(1f), color = Soul.ink, style = Soul.body(14.sp))
                            Text("${i + 1}", style = Soul.mono(11.sp), color = Soul.faint)
                            Spacer(Modifier.width(6.dp))
                            // up / down reorder + remove
                            SmallIcon(SoulIcons.expandLess, enabled = i > 0) {
                                java.util.Collections.swap(items, i, i - 1)
                            }
                            // The button is disabled on the last row, so `i + 1` stays within
                            // `items.size - 1`.
                            SmallIcon(SoulIcons.chevronDown, enabled = i < items.size - 1) {
                                java.util.Collections.swap(items, i, i + 1)
                            }
                            // Uses the index captured for this row in the current composition.
                            // Removing an item renumbers every row after it.
                            SmallIcon(SoulIcons.close) { items.removeAt(i) }
                        }
                    }

                    item {
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(Soul.smallCorner))
                                .clickable { picked.clear(); page = EditorPage.LIBRARY }.padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(SoulIcons.addCircle, null, tint = Soul.plum)
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.add_affirmations),
                                style = Soul.title(15.sp), color = Soul.plum)
                        }
                    }

                    item {
                        Text(stringResource(R.string.editor_footer), textAlign = TextAlign.Center,
                            color = Soul.muted, style = Soul.body(13.sp),
                            modifier = Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 18.dp))
                    }
                }
            }

            EditorPage.LIBRARY -> {
                // Browse: meridian libraries first, then the other categories
                val dirs    = remember { Database.libraries() }
                SheetHeader(
                    title = stringResource(R.string.library),
                    cancel = stringResource(R.string.cancel), onCancel = { page = EditorPage.MAIN },
                    action = if (picked.isEmpty()) stringResource(R.string.done) else stringResource(R.string.add_count_fmt, picked.size),
                    onAction = {
                        for (p in picked) if (items.none { it.id == p.id }) items.add(p)
                        page = EditorPage.MAIN
                    }
                )
                LazyColumn(contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    item {
                        Text(stringResource(R.string.meridians), style = Soul.title(15.sp),
                            color = Soul.ink, modifier = Modifier.padding(top = 6.dp))
                        Text(stringResource(R.string.library_client_improvement),
                            color = Soul.muted, style = Soul.body(12.sp))
                    }
                    // Libraries are laid out two per row. Five meridian libraries become rows of
                    // 2, 2 and 1, and `LibraryRow` pads the single tile out to half width.
                    val meridians = dirs.filter { it.isMeridian }
                    items(meridians.chunked(2)) { row ->
                        LibraryRow(row, picked) { dir -> openLibrary = dir; page = EditorPage.ITEMS }
                    }
                    item {
                        Text(stringResource(R.string.life_themes), style = Soul.title(15.sp),
                            color = Soul.ink, modifier = Modifier.padding(top = 10.dp))
                        Text(stringResource(R.string.library_max_denser),
                            color = Soul.muted, style = Soul.body(12.sp))
                    }
                    val others = dirs.filter { !it.isMeridian }
                    items(others.chunked(2)) { row ->
                        LibraryRow(row, picked) { dir -> openLibrary = dir; page = EditorPage.ITEMS }
                    }
                }
            }

            EditorPage.ITEMS -> {
                // affirmations of the library opened from a tile
                val dir     = openLibrary
                // Keyed on the library id, so the list reloads only when a different library is
                // opened. With no library set it is empty and the header title is blank.
                val raw     = remember(dir?.id) { dir?.let { Database.items(it.id) } ?: emptyList() }
                SheetHeader(
                    title = dir?.name ?: "",
                    cancel = stringResource(R.string.library), onCancel = { page = EditorPage.LIBRARY },
                    action = stringResource(R.string.done), onAction = { page = EditorPage.LIBRARY }
                )
                LazyColumn(contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (dir != null) {
                        item { Text(dir.description, color = Soul.muted, style = Soul.body(13.sp)) }
                    }
                    items(raw, key = { it.id }) { it ->
                        val locked = dir?.isPremium == true && !AccessManager.hasAccess
                        // An item counts as added if it is already in the playlist or currently
                        // staged, and either case shows a gold check. Tapping an item that is only
                        // in the playlist stages it, and the merge later skips it as a duplicate.
                        val added  = items.any { existing -> existing.id == it.id } || picked.any { existing -> existing.id == it.id }
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                .background(Soul.card).border(1.dp, Soul.cardBorder, RoundedCornerShape(12.dp))
                                .clickable {
                                    // Tapping toggles membership in `picked` by id, so a second
                                    // tap unstages an item without touching `items`.
                                    if (locked) AppRouter.showPaywall()
                                    else if (picked.any { existing -> existing.id == it.id }) picked.removeAll { existing -> existing.id == it.id }
                                    else picked.add(it)
                                }
                                .then(if (locked) Modifier.alpha(0.55f) else Modifier)
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(it.affirmation, Modifier.weight(1f), color = if (locked) Soul.muted else Soul.ink,
                                style = Soul.body(14.sp), lineHeight = 18.sp, maxLines = 5)
                            Spacer(Modifier.width(8.dp))
                            Icon(
                                when {
                                    // The lock takes priority over the check, so a locked item
                                    // never shows as added, even though its tint can still turn
                                    // gold when `added` is true.
                                    locked -> SoulIcons.lock
                                    added  -> SoulIcons.checkCircle
                                    else   -> SoulIcons.circle
                                },
                                null, tint = if (added) Soul.gold else Soul.faint
                            )
                        }
                    }
                }
            }

            // The picker's close and pick callbacks both return to MAIN. A pick overwrites
            // `profileId`, which the MAIN row and Save then use.
            EditorPage.PROFILE -> ProfilePickerSheet(
                title = stringResource(R.string.choose_client),
                selectedId = profileId,
                allowGeneral = true,
                onClose = { page = EditorPage.MAIN },
                onPick = { profileId = it; page = EditorPage.MAIN }
            )
        }
    }
}

/**
 * Draws one row of up to two library tiles with equal weight. A locked tile opens the paywall, and
 * any other tile calls `onOpen`. A tile is highlighted only when a staged pick has a matching
 * `libraryId`; items already in the playlist do not highlight it.
 */
@Composable
internal fun LibraryRow(row: List<MeridianLibrary>, picked: List<AffirmationItem>, onOpen: (MeridianLibrary) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        row.forEach { d ->
            val locked = d.isPremium && !AccessManager.hasAccess
            Box(Modifier.weight(1f).clip(RoundedCornerShape(Soul.smallCorner))
                .clickable { if (locked) AppRouter.showPaywall() else onOpen(d) }
            ) {
                MeridianTile(d, picked.any { p -> p.libraryId == d.id }, locked)
            }
        }
        // Fills the empty second slot so a lone tile keeps half the width instead of stretching
        // across the row.
        if (row.size == 1) Spacer(Modifier.weight(1f))
    }
}

@Composable
internal fun SectionLabel(text: String) {
    // `Locale.ROOT` keeps the uppercasing independent of the device locale, so letters such as i
    // do not change form under locale-specific case rules.
    Text(text.uppercase(Locale.ROOT), color = Soul.muted, style = Soul.title(12.sp).copy(letterSpacing = 0.8.sp),
        modifier = Modifier.padding(top = 6.dp))
}

/**
 * Draws a 32dp round touch target holding a 20dp icon. When `enabled` is false the box is dimmed
 * to 30% opacity and its click is switched off, which is what stops the reorder buttons from
 * moving past either end of the list.
 */
@Composable
internal fun SmallIcon(icon: ImageVector, enabled: Boolean = true,
                      tint: Color = Soul.muted, onClick: () -> Unit) {
    Box(
        Modifier.size(32.dp).alpha(if (enabled) 1f else 0.3f)
            .clip(CircleShape).clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, null, tint = tint, modifier = Modifier.size(20.dp))
    }
}
