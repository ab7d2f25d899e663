package com.nortatra.soulsync.ui.profiles

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.R
import com.nortatra.soulsync.Route
import com.nortatra.soulsync.data.AccessManager
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.data.ProfileStore
import com.nortatra.soulsync.ui.components.CircleIconButton
import com.nortatra.soulsync.ui.components.ProfileAvatar
import com.nortatra.soulsync.ui.components.SoulEmptyState
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.components.SoulOutlineButton
import com.nortatra.soulsync.ui.components.SoulPrimaryButton
import com.nortatra.soulsync.ui.components.SoulSectionHeader
import com.nortatra.soulsync.ui.components.SoulTopBar
import com.nortatra.soulsync.ui.components.soulCard
import com.nortatra.soulsync.ui.playlists.PlaylistRowCard
import com.nortatra.soulsync.ui.theme.Soul

// Detail view of one client profile: top bar with menu, profile card, actions,
// playlist history, and the edit/new-playlist sheet and delete dialog.
@Composable
fun ProfileDetailScreen(profileId: Int) {
    // Both values are read again on every recomposition rather than remembered. History holds only
    // playlists whose profileId matches this screen.
    val profile = ProfileStore.profile(profileId)
    val playlists = PlaylistStore.playlists.filter { it.profileId == profileId }
    val context = LocalContext.current

    // Null means no sheet is shown, and a single value ensures only one sheet, edit or new
    // playlist, is open at a time.
    var sheet by remember { mutableStateOf<ProfileSheet?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        // Header
        SoulTopBar(
            onBack = { AppRouter.pop() },
            backIcon = SoulIcons.back,
            actions = {
                if (profile != null) {
                    // The Box anchors the dropdown to the overflow button, and the menu only
                    // exists while a profile is loaded.
                    Box {
                        CircleIconButton(SoulIcons.more, { menuOpen = true })
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.profile_edit)) },
                                leadingIcon = { Icon(SoulIcons.edit, null, tint = Soul.calm) },
                                onClick = { menuOpen = false; sheet = ProfileSheet.EDIT },
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.profile_delete)) },
                                leadingIcon = { Icon(SoulIcons.delete, null, tint = Soul.softAlert) },
                                onClick = { menuOpen = false; confirmDelete = true },
                            )
                        }
                    }
                }
            },
        )

        // A missing profile, for example one deleted elsewhere, shows only the top bar and this
        // empty state. The sheet and dialog below check for null on their own.
        if (profile == null) {
            SoulEmptyState(
                icon = SoulIcons.person,
                title = stringResource(R.string.profile_missing),
                text = "",
            )
            // Leaves the outer Column early, so the card, actions and history are never composed
            // without a profile.
            return@Column
        }

        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Profile card
            Column(
                Modifier.fillMaxWidth().soulCard(radius = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                ProfileAvatar(profile.name, profile.colorIndex, size = 86.dp)
                Text(profile.name, color = Soul.ink, style = Soul.title(24.sp), textAlign = TextAlign.Center)

                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Contact chips appear only for non-empty fields, so the row is empty when the
                    // profile has neither email nor phone.
                    if (profile.email.isNotEmpty()) {
                        ContactChip(profile.email, SoulIcons.email) { onEmailContact(context, profile) }
                    }
                    if (profile.phone.isNotEmpty()) {
                        ContactChip(profile.phone, SoulIcons.phone) { onPhoneContact(context, profile) }
                    }
                }
                if (profile.note.isNotEmpty()) {
                    Text(profile.note, color = Soul.inkSoft, style = Soul.body(14.sp), textAlign = TextAlign.Center)
                }
            }

            // Actions
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                SoulPrimaryButton(
                    text = stringResource(R.string.profile_scan),
                    icon = SoulIcons.sparkles,
                    onClick = { AppRouter.startScan(profile.id) },
                    modifier = Modifier.weight(1f),
                )
                // Only new playlists go through AccessManager. Without access the paywall opens
                // and the sheet stays closed, while scanning is not checked here.
                SoulOutlineButton(
                    text = stringResource(R.string.profile_new_playlist),
                    icon = SoulIcons.add,
                    onClick = {
                        if (AccessManager.checkAccess()) sheet = ProfileSheet.NEW_PLAYLIST
                        else AppRouter.showPaywall()
                    },
                    modifier = Modifier.weight(1f),
                )
            }

            // History
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SoulSectionHeader(
                    title = stringResource(R.string.profile_history),
                    subtitle = stringResource(R.string.profile_history_fmt, playlists.size, profile.name),
                )
                if (playlists.isEmpty()) {
                    Box(Modifier.soulCard()) {
                        SoulEmptyState(
                            icon = SoulIcons.sparkles,
                            title = stringResource(R.string.profile_history_empty),
                            text = stringResource(R.string.profile_history_empty_text),
                        )
                    }
                } else {
                    // Each row opens that playlist's detail screen. Rows appear in the store's
                    // order.
                    playlists.forEach { p ->
                        Box(Modifier.clickable { AppRouter.push(Route.PlaylistDetail(p.id)) }) {
                            PlaylistRowCard(p)
                        }
                    }
                }
            }
        }
    }

    // New playlist / edit profile sheet
    sheet?.let { which ->
        if (profile == null) return@let
        // skipPartiallyExpanded opens the sheet fully, so the text field and button are visible at
        // once.
        ModalBottomSheet(
            onDismissRequest = { sheet = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Soul.cardStrong,
        ) {
            when (which) {
                ProfileSheet.NEW_PLAYLIST -> {
                    // The typed name is remembered inside the sheet content, so it is dropped when
                    // the sheet closes and every new-playlist sheet starts empty.
                    var name by remember { mutableStateOf("") }
                    Column(
                        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp).padding(bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(stringResource(R.string.profile_pl_title), color = Soul.ink, style = Soul.title(18.sp))
                        OutlinedTextField(
                            value = name,
                            onValueChange = { name = it },
                            label = { Text(stringResource(R.string.profile_pl_name)) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Blank names keep the button disabled. The name is passed to
                        // createPlaylist exactly as typed, without trimming.
                        SoulPrimaryButton(
                            text = stringResource(R.string.profile_pl_create),
                            enabled = name.isNotBlank(),
                            onClick = {
                                val p = PlaylistStore.createPlaylist(profile.id, name)
                                sheet = null
                                AppRouter.push(Route.PlaylistDetail(p.id))
                            },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                // The editor closes the sheet after every action. Deleted also removes the profile
                // and pops this screen, and Created is ignored because the editor is given an
                // existing profile here.
                ProfileSheet.EDIT -> ProfileEditor(
                    existing = profile,
                    note = stringResource(R.string.profile_edit_note),
                    onCancel = { sheet = null },
                    onDone = { action ->
                        when (action) {
                            is EditorAction.Updated -> ProfileStore.updateProfile(action.profile)
                            is EditorAction.Deleted -> {
                                // Delete before popping so the previous screen does not read a
                                // profile that is about to go.
                                ProfileStore.deleteProfile(action.profileId)
                                sheet = null
                                AppRouter.pop()
                            }
                            is EditorAction.Created -> Unit
                        }
                        sheet = null
                    },
                )
            }
        }
    }

    // The dialog needs a live profile. Confirming deletes it, clears the flag and pops, so this
    // screen is left instead of showing the missing-profile state.
    if (confirmDelete && profile != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(stringResource(R.string.profile_delete_title)) },
            text = { Text(stringResource(R.string.profile_delete_text)) },
            confirmButton = {
                TextButton(onClick = {
                    ProfileStore.deleteProfile(profile.id)
                    confirmDelete = false
                    AppRouter.pop()
                }) { Text(stringResource(R.string.profile_delete_confirm), color = Soul.softAlert) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.cancel)) }
            },
            containerColor = Soul.cardStrong,
        )
    }
}
