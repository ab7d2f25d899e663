package com.nortatra.soulsync.ui.profiles

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.data.ClientProfile
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.data.ProfileStore
import com.nortatra.soulsync.ui.playlists.PlaylistEditor
import com.nortatra.soulsync.ui.theme.SIcons
import com.nortatra.soulsync.ui.theme.Soul

/**
 * Shows one client with its contacts, notes and playlists; which sheet is open and whether the
 * delete dialog shows are local remembered state, and at most one sheet is open at a time.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfileDetailScreen(profile: ClientProfile) {
    // Read from the store on every recomposition rather than remembered, so the count and rows
    // come from whatever the store returns at that moment.
    val playlists = PlaylistStore.playlistsFor(profile.id)
    var sheet by remember { mutableStateOf<ProfileSheet?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // System back pops the same route as the arrow button, so both exits behave alike.
    androidx.activity.compose.BackHandler { AppRouter.pop() }

    Column(Modifier.fillMaxSize().background(Soul.bg).verticalScroll(rememberScrollState())) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { AppRouter.pop() }) {
                Icon(SIcons.ArrowBack, contentDescription = "Back", tint = Soul.plum)
            }
        }

        Column(Modifier.padding(horizontal = 24.dp, vertical = 16.dp)) {
            Text("\u270E \u00B7 Client", color = Soul.eyebrow, style = Soul.eyebrow(11.sp))
            Spacer(Modifier.height(12.dp))
            Text(profile.name, color = Soul.ink, style = Soul.display(30.sp))
            if (profile.mood.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(profile.mood, color = Soul.body, style = Soul.body(12.sp))
            }
        }

        // Contact strip
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (profile.email.isNotBlank()) {
                ContactChip(profile.email, SIcons.Mail, onClick = {
                    runCatching {
                        // startActivity throws when no installed app handles the mailto or tel
                        // URI; runCatching turns that tap into a no-op instead of a crash.
                        context.startActivity(
                            Intent(
                                Intent.ACTION_SENDTO,
                                Uri.parse("mailto:${profile.email}"),
                            )
                        )
                    }
                })
            }
            if (profile.phone.isNotBlank()) {
                ContactChip(profile.phone, SIcons.Person, onClick = {
                    runCatching {
                        // Keep only digits and '+' so formatted numbers still dial.
                        val clean = profile.phone.filter { it.isDigit() || it == '+' }
                        // ACTION_DIAL only opens the dialer with the number filled in and never
                        // places the call, so no call permission is needed. For example, "+1 (555)
                        // 010-2030" dials as "+15550102030".
                        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$clean")))
                    }
                })
            }
        }

        // Notes
        if (profile.notes.isNotBlank()) {
            Column(Modifier.padding(horizontal = 24.dp, vertical = 12.dp)) {
                Text("Context", color = Soul.eyebrow, style = Soul.eyebrow(11.sp))
                Spacer(Modifier.height(4.dp))
                Text(profile.notes, color = Soul.body, style = Soul.body(13.sp))
            }
        }

        // Playlists header + new
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("PLAYLISTS \u00B7 ${playlists.size}", color = Soul.eyebrow, style = Soul.eyebrow(11.sp))
            // The weighted spacer pushes the New button to the far end of the row.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { sheet = ProfileSheet.NEW_PLAYLIST }) {
                Icon(SIcons.Add, contentDescription = "New", tint = Soul.hotPink)
                Spacer(Modifier.width(4.dp))
                Text("New", color = Soul.ink, style = Soul.label(12.sp))
            }
        }

        if (playlists.isEmpty()) {
            Text(
                "No playlists for this client yet.",
                color = Soul.body,
                style = Soul.body(13.sp),
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
            )
        } else {
            playlists.forEach { playlist ->
                PlaylistRowItem(playlist)
            }
        }

        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp)) {
            // Both buttons take weight 1f, so they split the row width equally around the spacer.
            OutlinedButton(
                onClick = { sheet = ProfileSheet.EDIT },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(14.dp),
            ) { Text("Edit details", style = Soul.label(12.sp)) }
            Spacer(Modifier.width(12.dp))
            OutlinedButton(
                onClick = { confirmDelete = true },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(14.dp),
            ) { Text("Delete client", color = Soul.hotPink, style = Soul.label(12.sp)) }
        }

        Spacer(Modifier.height(40.dp))
    }

    if (sheet != null) {
        ModalBottomSheet(onDismissRequest = { sheet = null }) {
            // The null branch keeps this when exhaustive, since the delegated sheet property is
            // not smart-cast by the enclosing null check.
            when (sheet) {
                // Both editors close the sheet through the first callback; the second callback is
                // left empty here.
                ProfileSheet.EDIT -> ProfileEditorSheet(profile, { sheet = null }, {})
                ProfileSheet.NEW_PLAYLIST -> PlaylistEditor(null, profile.id, { sheet = null }, {})
                null -> {}
            }
        }
    }

    if (confirmDelete) {
        // Confirming clears the flag, deletes the profile, then pops the route, so this screen
        // does not stay on a profile that no longer exists.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete ${profile.name}?") },
            text = { Text("The client's playlists stay, but lose this assignment.") },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; ProfileStore.delete(profile); AppRouter.pop() }) {
                    Text("Delete", color = Soul.hotPink)
                }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
        )
    }
}

/**
 * clip comes before background and clickable so both the fill and the ripple follow the circle;
 * padding comes after clickable so the whole chip is tappable.
 */
@Composable
private fun ContactChip(text: String, icon: androidx.compose.ui.graphics.vector.ImageVector, onClick: () -> Unit) {
    Row(
        Modifier
            .clip(CircleShape)
            .background(Soul.chip)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the text beside it carries the meaning.
        Icon(icon, contentDescription = null, tint = Soul.plum, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(6.dp))
        Text(text, color = Soul.plum, maxLines = 1, style = Soul.body(12.sp))
    }
}
