package com.nortatra.soulsync.ui.profiles

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.R
import com.nortatra.soulsync.Route
import com.nortatra.soulsync.data.ClientProfile
import com.nortatra.soulsync.ui.components.*
import com.nortatra.soulsync.ui.theme.Soul

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfilesScreen() {
    val vm: ProfilesViewModel = viewModel()
    val profilesState by vm.profiles.collectAsState()
    val ctaMap by vm.profileCtaMap.collectAsState()
    var editing by remember { mutableStateOf<ClientProfile?>(null) }
    // One sheet state serves both the create and edit sheets below. skipPartiallyExpanded opens
    // each sheet straight at full height, with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var showCreate by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize().background(Soul.cream)) {
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(bottom = 80.dp)) {
            item {
                Row(Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { AppRouter.pop() }) {
                        Icon(SoulIcons.chevronLeft, null, tint = Soul.lavenderDeep)
                    }
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.profiles_eyebrow_format,
                                stringResource(R.string.profiles_eyebrow_what)), style = Soul.label(10.sp), color = Soul.pink)
                        Text(stringResource(R.string.profiles_title),
                            style = Soul.title(30.sp), color = Soul.ink)
                    }
                    Box(Modifier.size(38.dp).clip(CircleShape)
                        .clickable(interactionSource = null, indication = null) { showCreate = true }
                        .background(Brush.linearGradient(listOf(Soul.plum, Soul.lavender))),
                        contentAlignment = Alignment.Center) {
                        Icon(SoulIcons.plus, stringResource(R.string.profiles_create_cd), tint = Soul.cream, modifier = Modifier.size(18.dp))
                    }
                }
            }
            item { SoulLabel(stringResource(R.string.profiles_section_clients, profilesState.size), Modifier.padding(vertical = 10.dp)) }
            if (profilesState.isEmpty()) {
                // With no profiles, the empty state's action opens the same create sheet as the
                // header button.
                item { EmptyError(stringResource(R.string.profiles_empty_title), stringResource(R.string.profiles_empty_message), stringResource(R.string.profiles_empty_cta)) { showCreate = true } }
            } else {
                // Keying by id ties each card's composition state to its profile rather than to
                // its position, so inserts and deletes don't move state onto the wrong row.
                items(profilesState, key = { it.id }) { p ->
                    ProfileCtaCard(p, ctaMap[p.id], onClick = { editing = p })
                }
            }
        }
        if (showCreate) ModalBottomSheet(onDismissRequest = { showCreate = false }, sheetState = sheetState, containerColor = Soul.cream) {
            // onOpen is typed Int?, so the callback guards null before building a detail route.
            ProfileEditorSheet(null, onDismiss = { showCreate = false }, onOpen = { id -> if (id != null) AppRouter.push(Route.ProfileDetail(id)) })
        }
        // Copied to a local val because a delegated var can't be smart-cast; ed is then a non-null
        // ClientProfile inside the sheet.
        val ed = editing
        if (ed != null) ModalBottomSheet(onDismissRequest = { editing = null }, sheetState = sheetState, containerColor = Soul.cream) {
            ProfileEditorSheet(ed, onDismiss = { editing = null }, onOpen = { id -> if (id != null) AppRouter.push(Route.ProfileDetail(id)) })
        }
    }
}

/**
 * Unlike ProfileCtaCard, this card has no click handler and takes the playlist count as a separate
 * argument rather than reading it from the profile.
 */
@Composable
fun ProfileRowCard(profile: ClientProfile, playlistCount: Int) {
    Row(Modifier.fillMaxWidth().soulCard(12.dp, 18.dp),
        verticalAlignment = Alignment.CenterVertically) {
        ProfileAvatar(profile.name, profile.colorIndex, 48.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(profile.name, style = Soul.title(16.sp), color = Soul.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Falls back from e-mail to phone, then to a "no contact" placeholder.
            Text(text = profile.email.ifEmpty { profile.phone.ifEmpty { stringResource(R.string.profile_no_contact) } }, style = Soul.body(12.sp), color = Soul.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("$playlistCount", style = Soul.title(17.sp), color = Soul.plum)
            Text(stringResource(R.string.profile_playlists_short), style = Soul.body(10.sp), color = Soul.muted)
        }
        Spacer(Modifier.width(6.dp))
        Icon(SoulIcons.chevronRight, null, tint = Soul.faint)
    }
}

@Composable
private fun ProfileCtaCard(profile: ClientProfile, cta: ProfileCtaState?, onClick: () -> Unit) {
    // The vertical padding comes before clickable, so the 6dp gap between cards does not respond
    // to taps.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp).soulCard(pad = 14.dp).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically) {
        ProfileAvatar(profile.name, profile.colorIndex, 48.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(profile.name, style = Soul.title(16.sp), color = Soul.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(text = profile.email.ifEmpty { profile.phone.ifEmpty { stringResource(R.string.profile_no_contact) } }, style = Soul.body(12.sp), color = Soul.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The CTA line appears only when ctaMap has an entry for this profile's id; otherwise
            // the card has just name and contact.
            if (cta != null) {
                Spacer(Modifier.height(4.dp))
                Text(text = cta.text, style = Soul.label(9.sp), color = ctaColor(cta.tone), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("${profile.playlistCount}", style = Soul.title(17.sp), color = Soul.plum)
            Text(stringResource(R.string.profile_playlists_short), style = Soul.body(10.sp), color = Soul.muted)
        }
        Spacer(Modifier.width(6.dp))
        Icon(SoulIcons.chevronRight, null, tint = Soul.faint)
    }
}

/**
 * Used as an expression, so the when must cover every CtaTone. A new tone won't compile until it
 * gets a colour here.
 */
private fun ctaColor(tone: CtaTone): Color = when (tone) {
    CtaTone.Default  -> Soul.muted
    CtaTone.Pink     -> Soul.pink
    CtaTone.Coral    -> Soul.coral
    CtaTone.Lavender -> Soul.lavenderDeep
}

@Composable
fun ProfileEditorSheet(profile: ClientProfile?, onDismiss: () -> Unit, onOpen: (Int?) -> Unit) {
    val vm: ProfilesViewModel = viewModel()
    // remember has no key, so these fields are seeded from profile only when the sheet enters
    // composition. A different profile passed later won't reset them.
    var name by remember { mutableStateOf(profile?.name ?: "") }
    var notes by remember { mutableStateOf(profile?.notes ?: "") }
    var source by remember { mutableStateOf(profile?.source ?: "") }
    var color by remember { mutableStateOf(profile?.colorIndex ?: 0) }
    // Resolved here because stringResource is composable and can't be called from inside the
    // onClick lambda below.
    val errName = stringResource(R.string.err_name_required)
    var err by remember { mutableStateOf<String?>(null) }
    var confirmDel by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp).navigationBarsPadding().imePadding()) {
        SoulLabel(if (profile == null) stringResource(R.string.profile_editor_eyebrow_new) else stringResource(R.string.profile_editor_eyebrow_edit))
        Text(if (profile == null) stringResource(R.string.profile_editor_title_new) else stringResource(R.string.profile_editor_title_edit),
            style = Soul.title(24.sp), color = Soul.ink)
        Spacer(Modifier.height(14.dp))
        SoulTextField(name, { name = it }, stringResource(R.string.profile_field_name), Modifier.fillMaxWidth(), error = err)
        SoulTextField(notes, { notes = it }, stringResource(R.string.profile_field_notes),
            Modifier.fillMaxWidth().padding(top = 10.dp), singleLine = false, minLines = 3)
        Spacer(Modifier.height(10.dp))
        SoulLabel(stringResource(R.string.profile_label_color))
        Row(Modifier.padding(top = 6.dp)) {
            // The selected index is stored as colorIndex. A new profile starts at 0, the first
            // palette entry, and the chosen swatch gets a 3dp ink ring.
            profilePalette.forEachIndexed { i, c ->
                Box(Modifier.size(30.dp).clip(CircleShape).background(c)
                    .border(3.dp, if (i == color) Soul.ink else Color.Transparent, CircleShape)
                    .clickable(interactionSource = null, indication = null) { color = i })
                Spacer(Modifier.width(8.dp))
            }
        }
        SoulTextField(source, { source = it }, stringResource(R.string.profile_field_source_new),
            Modifier.fillMaxWidth().padding(top = 12.dp))
        err?.let { Text(it, color = MaterialTheme.colorScheme.error, style = Soul.body(13.sp),
            modifier = Modifier.padding(top = 8.dp)) }
        SoulButton(if (profile == null) stringResource(R.string.profile_editor_save_create) else stringResource(R.string.profile_editor_save_edit),
            onClick = {
                if (name.isBlank()) { err = errName; return@SoulButton }
                val id = if (profile == null)
                    vm.createProfile(name, "", "", notes, color, source).toInt()
                else {
                    // copy keeps the id and every field not listed here from the loaded profile.
                    vm.updateProfile(profile.copy(name = name, notes = notes, colorIndex = color))
                    profile.id
                }
                onDismiss(); onOpen(id)
            },
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp))
        Spacer(Modifier.height(8.dp))
        SoulButton(stringResource(R.string.common_cancel), onClick = onDismiss, variant = ButtonVariant.Ghost,
            modifier = Modifier.fillMaxWidth())
        if (profile != null) {
            SoulButton(stringResource(R.string.profile_editor_delete), onClick = { confirmDel = true },
                variant = ButtonVariant.Danger, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
        }
    }
    // The delete dialog only exists for an existing profile. Checking profile here also lets the
    // lambdas below use profile.id and profile.name without null handling.
    if (confirmDel && profile != null) {
        AlertDialog(onDismissRequest = { confirmDel = false },
            title = { Text(stringResource(R.string.profile_editor_delete_confirm_title)) },
            text = { Text(stringResource(R.string.profile_editor_delete_confirm_body, profile.name)) },
            confirmButton = { TextButton(onClick = { vm.deleteProfile(profile.id); confirmDel = false; onDismiss() }) { Text(stringResource(R.string.profile_editor_delete)) } },
            dismissButton = { TextButton(onClick = { confirmDel = false }) { Text(stringResource(R.string.common_cancel)) } })
    }
}
