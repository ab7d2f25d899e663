/*
 * Builds the Compose screens for client profiles: a searchable profile list, a profile detail
 * view, an editor sheet for new or existing profiles, and a picker sheet that chooses a profile.
 * Profiles and playlists are read from ProfileStore and PlaylistStore on each composition, and
 * moving between screens goes through AppRouter. Each screen keeps its own UI state in remembered
 * mutableState values: the search query, which sheet is open, whether the menu or the delete
 * dialog shows, and the editor's field texts. Saving always passes through ProfileEditorSheet,
 * which writes to ProfileStore and then calls onSaved before onClose. ProfileEditor turns that
 * callback into an EditorAction, and each caller decides what else happens after the save.
 */
package com.nortatra.soulsync.ui.profiles

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.R
import com.nortatra.soulsync.Route
import com.nortatra.soulsync.data.AccessManager
import com.nortatra.soulsync.data.ClientProfile
import com.nortatra.soulsync.data.Playlist
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.data.ProfileStore
import com.nortatra.soulsync.export.ShareHelper
import com.nortatra.soulsync.ui.components.CircleIconButton
import com.nortatra.soulsync.ui.components.ProfileAvatar
import com.nortatra.soulsync.ui.components.SheetHeader
import com.nortatra.soulsync.ui.components.SoulEmptyState
import com.nortatra.soulsync.ui.components.SoulIconBadge
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.components.SoulLargeTitle
import com.nortatra.soulsync.ui.components.SoulOutlineButton
import com.nortatra.soulsync.ui.components.SoulPrimaryButton
import com.nortatra.soulsync.ui.components.SoulSectionHeader
import com.nortatra.soulsync.ui.components.SoulTopBar
import com.nortatra.soulsync.ui.components.soulCard
import com.nortatra.soulsync.ui.playlists.PlaylistRowCard
import com.nortatra.soulsync.ui.playlists.SearchField
import com.nortatra.soulsync.ui.theme.Soul

/**
 * Root profile list. It shows one ProfileCard per profile, each with the playlists whose profileId
 * matches. Both the add button in the title and the empty-state action set addingProfile, and that
 * flag shows the editor sheet below the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfilesScreen() {
    val profiles = ProfileStore.profiles
    // All playlists are read once here, and each row filters this list by its own profile id, so a
    // playlist with no matching profile appears under no row.
    val playlists = PlaylistStore.playlists
    var query by remember { mutableStateOf("") }
    var addingProfile by remember { mutableStateOf(false) }
    // The search field only appears once there are more than three profiles, and the query
    // filters only while it shows.
    val searchShown = profiles.size > 3
    // Worked example: with four profiles and a query of " ann ", q is "ann", and a profile whose
    // email contains "Ann" matches because the match ignores case. If the list drops to three
    // profiles, q becomes "" and every profile shows, while query still holds " ann " and comes
    // back when the field reappears.
    val q = if (searchShown) query.trim() else ""
    // An empty q returns the store's list as it is. A query that matches nothing gives an empty
    // list here.
    val filtered = if (q.isEmpty()) profiles else profiles.filter {
        it.name.contains(q, true) || it.email.contains(q, true) || it.phone.contains(q, true)
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 18.dp, end = 18.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            SoulLargeTitle(stringResource(R.string.tab_profiles)) {
                CircleIconButton(
                    icon = SoulIcons.personAdd,
                    contentDesc = stringResource(R.string.profile_add),
                    onClick = { addingProfile = true }
                )
            }
        }
        item { ProfilesIntroCard() }
        if (searchShown) {
            item {
                SearchField(
                    value = query,
                    onChange = { query = it },
                    placeholder = stringResource(R.string.profiles_search)
                )
            }
        }
        // This test uses the unfiltered list, so a search that matches nothing leaves the list
        // ending after the search field, with no empty-state card.
        if (profiles.isEmpty()) {
            item {
                Box(Modifier.soulCard()) {
                    SoulEmptyState(
                        icon = SoulIcons.personAdd,
                        title = stringResource(R.string.profiles_empty),
                        text = stringResource(R.string.profiles_empty_text),
                        actionLabel = stringResource(R.string.profile_add),
                        onAction = { addingProfile = true }
                    )
                }
            }
        } else {
            // Rows are keyed by profile id.
            items(filtered, key = { it.id }) { profile ->
                ProfileCard(
                    profile = profile,
                    playlists = playlists.filter { it.profileId == profile.id }
                )
            }
        }
    }
    // The sheet is composed outside the LazyColumn. Dismissing it, cancelling the editor and
    // finishing the editor all reset addingProfile, and onDone ignores which EditorAction it
    // receives.
    if (addingProfile) {
        ModalBottomSheet(
            onDismissRequest = { addingProfile = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Soul.cardStrong
        ) {
            // With no existing profile passed, the editor creates a new profile when saved.
            ProfileEditor(
                onCancel = { addingProfile = false },
                onDone = { addingProfile = false }
            )
        }
    }
}

/** The card at the top of the list: the intro card of this folder's singletons. */
@Composable
fun LazyItemScope.ProfilesIntroCard() = ComposableSingletonsProfilesScreenKt.introCard(this)

/** One list row: ProfileItemContent makes ProfileRowCard a row that opens the profile's detail. */
@Composable
fun LazyItemScope.ProfileCard(profile: ClientProfile, playlists: List<Playlist>) =
    ProfileItemContent(listOf(profile), playlists)(this, 0)

/**
 * This card has no click handler (ProfileCard adds one) and takes the playlist count as a separate
 * argument rather than reading it from the profile.
 */
@Composable
fun ProfileRowCard(profile: ClientProfile, playlistCount: Int) {
    // The row has no click handler of its own, so whoever places it supplies any navigation.
    Row(Modifier.fillMaxWidth().soulCard(12.dp, 18.dp),
        verticalAlignment = Alignment.CenterVertically) {
        ProfileAvatar(profile.name, profile.colorIndex, 48.dp)
        Spacer(Modifier.width(14.dp))
        // The weighted middle column takes whatever width is left after the avatar, the count and
        // the chevron, so a long name or contact is cut with an ellipsis while the count stays
        // fully visible.
        Column(Modifier.weight(1f)) {
            Text(profile.name, style = Soul.title(16.sp), color = Soul.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Falls back from e-mail to phone, then to a "no contact" placeholder.
            Text(text = profile.email.ifEmpty { profile.phone.ifEmpty { stringResource(R.string.profile_no_contact) } }, style = Soul.body(12.sp), color = Soul.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The count is shown as a bare integer, for example "0" for a profile with no
            // playlists.
            Text("$playlistCount", style = Soul.title(17.sp), color = Soul.plum)
            Text(stringResource(R.string.profile_playlists_short), style = Soul.body(10.sp), color = Soul.muted)
        }
        Spacer(Modifier.width(6.dp))
        // A null content description marks the chevron as decorative for accessibility services.
        Icon(SoulIcons.chevronRight, null, tint = Soul.faint)
    }
}

// Detail view of one client profile: top bar with menu, profile card, actions,
// playlist history, and the edit/new-playlist sheet and delete dialog.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileDetailScreen(profileId: Int) {
    // This can be null for an id with no stored profile. Every later use of the profile either
    // checks for null or runs after the early return below.
    val profile = ProfileStore.profile(profileId)
    // The history is filtered by the route's id rather than by the loaded profile, so it is
    // computed even when the profile is missing, though it is then never shown.
    val playlists = PlaylistStore.playlists.filter { it.profileId == profileId }
    val context = LocalContext.current

    // Holds which bottom sheet is open, with null meaning none. Because it is a single value, the
    // new-playlist sheet and the edit sheet can never be open at the same time.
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
                    // The Box anchors the DropdownMenu to the position of the more button.
                    Box {
                        CircleIconButton(SoulIcons.more, { menuOpen = true })
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            // Each menu item first closes the menu and then opens its sheet or
                            // dialog, so the menu does not stay expanded behind them.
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

        // An unknown id shows only the top bar with its back button and this empty state. The menu
        // is not shown, because it is composed only when the profile is non-null.
        if (profile == null) {
            SoulEmptyState(
                icon = SoulIcons.person,
                title = stringResource(R.string.profile_missing),
                text = "",
            )
            // This ends only the Column's content. The sheet and dialog code after the Column
            // still runs, which is why both of them check the profile again.
            return@Column
        }

        // verticalScroll comes before the padding, so the padding sits inside the scrolling
        // content and the 24dp bottom gap is reached at the end of the scroll.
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
                    // Each contact chip appears only when its field is non-empty. With no email
                    // and no phone, this Row is empty.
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
                // The scan is started for this profile's id.
                SoulPrimaryButton(
                    text = stringResource(R.string.profile_scan),
                    icon = SoulIcons.sparkles,
                    onClick = { AppRouter.startScan(profile.id) },
                    modifier = Modifier.weight(1f),
                )
                // Only when AccessManager.checkAccess() returns true does the new-playlist sheet
                // open; otherwise the paywall is shown.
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
                // The subtitle formats the playlist count and the profile name. For example, two
                // playlists for "Ann" pass the arguments (2, "Ann").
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
                    // The history is a plain forEach inside the scrolling Column, so every
                    // playlist row is composed at once instead of lazily. Tapping a row pushes
                    // that playlist's detail route.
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
        // Dismissing the sheet sets sheet to null, which removes the ModalBottomSheet from
        // composition.
        ModalBottomSheet(
            onDismissRequest = { sheet = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Soul.cardStrong,
        ) {
            when (which) {
                ProfileSheet.NEW_PLAYLIST -> {
                    // This state is remembered inside the NEW_PLAYLIST branch, so it starts empty
                    // each time that sheet is composed anew.
                    var name by remember { mutableStateOf("") }
                    Column(
                        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp).padding(bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(stringResource(R.string.profile_new_playlist), color = Soul.ink, style = Soul.title(18.sp))
                        OutlinedTextField(
                            value = name,
                            onValueChange = { name = it },
                            label = { Text(stringResource(R.string.playlist_name_placeholder)) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Blank names keep the button disabled. The name is passed to
                        // PlaylistStore.create as typed; the store trims it.
                        SoulPrimaryButton(
                            text = stringResource(R.string.save),
                            enabled = name.isNotBlank(),
                            onClick = {
                                val playlistId = PlaylistStore.create(name, profile.id, emptyList(), Playlist.Source.CUSTOM)
                                sheet = null
                                AppRouter.push(Route.PlaylistDetail(playlistId))
                            },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                // ProfileEditor saves through ProfileEditorSheet before onDone runs. An Updated
                // action then writes the reported profile to the store again. Created is ignored
                // here, because ProfileEditor reports Created only when no existing profile is
                // given.
                ProfileSheet.EDIT -> ProfileEditor(
                    existing = profile,
                    note = stringResource(R.string.profile_edit_note),
                    onCancel = { sheet = null },
                    onDone = { action ->
                        when (action) {
                            is EditorAction.Updated -> ProfileStore.update(action.profile)
                            is EditorAction.Deleted -> {
                                // The profile is looked up again by id and deleted only if it is
                                // still stored. The sheet is then closed and the detail screen is
                                // popped.
                                ProfileStore.profile(action.profileId)?.let { ProfileStore.delete(it) }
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

    // The dialog needs a loaded profile, since its confirm button deletes that exact object.
    if (confirmDelete && profile != null) {
        // On confirm, the profile is deleted, the dialog flag is cleared, and then AppRouter.pop()
        // leaves the detail screen of the removed profile.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(stringResource(R.string.profile_delete)) },
            text = { Text(stringResource(R.string.profile_delete_text)) },
            confirmButton = {
                TextButton(onClick = {
                    ProfileStore.delete(profile)
                    confirmDelete = false
                    AppRouter.pop()
                }) { Text(stringResource(R.string.profile_delete), color = Soul.softAlert) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.cancel)) }
            },
            containerColor = Soul.cardStrong,
        )
    }
}

/**
 * Small pill that shows one contact value with its icon and runs onClick when tapped.
 */
@Composable
private fun ContactChip(text: String, icon: androidx.compose.ui.graphics.vector.ImageVector, onClick: () -> Unit) {
    // clip comes before background, so the chip color is drawn in the circle shape. clickable
    // comes before padding, so the padded area also responds to taps.
    Row(
        Modifier
            .clip(CircleShape)
            .background(Soul.chip)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = Soul.plum, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(6.dp))
        Text(text, color = Soul.plum, maxLines = 1, style = Soul.body(12.sp))
    }
}

/** Opens a mail app with a new message to the client. */
private fun onEmailContact(context: Context, profile: ClientProfile) {
    // If no app handles the mailto intent, startActivity throws and runCatching drops the
    // exception, so the tap does nothing.
    runCatching {
        context.startActivity(
            Intent(
                Intent.ACTION_SENDTO,
                Uri.parse("mailto:${profile.email}"),
            )
        )
    }
}

/** Opens the dialer with the client's number filled in. */
private fun onPhoneContact(context: Context, profile: ClientProfile) {
    // As with e-mail, a failure to start the dialer is caught by runCatching and ignored.
    runCatching {
        // Keep only digits and '+' so formatted numbers still dial.
        val clean = profile.phone.filter { it.isDigit() || it == '+' }
        // Worked example: "+49 30 123-45" is filtered to "+493012345" before it is put into the
        // tel: URI.
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$clean")))
    }
}

/** What ProfileEditor did. The caller saves an Updated profile and removes a Deleted one. */
sealed interface EditorAction {
    /**
     * Carries the whole profile as it was reported after saving.
     */
    data class Updated(val profile: ClientProfile) : EditorAction
    /**
     * Carries only the id, so the receiver must look the profile up again before deleting it.
     */
    data class Deleted(val profileId: Int) : EditorAction
    /**
     * Carries no id, so a caller that needs the new profile's id must use ProfileEditorSheet's
     * onSaved directly, as ProfilePickerSheet does.
     */
    data object Created : EditorAction
}

/**
 * ProfileEditorSheet for a new profile (existing = null) or an existing one, with an optional note
 * under the fields. The sheet saves; onDone then reports Created, or Updated with the saved profile.
 */
@Composable
fun ProfileEditor(
    existing: ClientProfile? = null,
    note: String? = null,
    onCancel: () -> Unit = {},
    onDone: (EditorAction) -> Unit,
) {
    Column {
        // On save, ProfileEditorSheet calls onSaved and then onClose, so onDone runs first and
        // onCancel runs right after it. For an update, the profile is re-read from the store, and
        // if that lookup returns null the pre-edit profile is reported instead.
        ProfileEditorSheet(existing, onCancel) { id ->
            onDone(if (existing == null) EditorAction.Created else EditorAction.Updated(ProfileStore.profile(id) ?: existing))
        }
        // The optional note is shown under the fields inside the same Column.
        if (note != null) {
            Text(note, Modifier.padding(horizontal = 18.dp).padding(bottom = 24.dp), color = Soul.muted, style = Soul.body(12.sp))
        }
    }
}

/**
 * Form for the name, email, phone and note fields. The field values are seeded from the given
 * profile, or left empty for a new one. When saved, it updates the existing profile or creates a
 * new one in ProfileStore, reports the resulting id through onSaved, and then calls onClose.
 */
@Composable
fun ProfileEditorSheet(
    profile: ClientProfile?,
    onClose: () -> Unit,
    onSaved: (Int?) -> Unit,
) {
    // These remember calls have no key, so the fields are seeded from the profile only once, when
    // the sheet enters composition. A different profile passed later does not reset them.
    var name by remember { mutableStateOf(profile?.name ?: "") }
    var email by remember { mutableStateOf(profile?.email ?: "") }
    var phone by remember { mutableStateOf(profile?.phone ?: "") }
    var note by remember { mutableStateOf(profile?.note ?: "") }
    // An empty e-mail is allowed; only a filled-in, malformed one shows the hint.
    val emailInvalid = email.isNotBlank() && !ShareHelper.isValidEmail(email)

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp)
    ) {
        // The save action reads the four fields as typed. The email hint below is advisory only
        // and does not stop a save with an invalid address.
        SheetHeader(
            stringResource(if (profile == null) R.string.profile_add else R.string.profile_edit),
            stringResource(R.string.cancel),
            onClose,
            stringResource(R.string.save),
            name.isNotBlank(),
            {
                if (profile != null) {
                    // copy keeps the profile's id and every field not listed here, such as
                    // colorIndex, and stores the new texts without trimming them.
                    ProfileStore.update(profile.copy(name = name, email = email, phone = phone, note = note))
                    onSaved(profile.id)
                } else {
                    val id = ProfileStore.create(name, email, phone, note)
                    // A non-positive id from create is reported as null. For example, 0 or -1
                    // becomes null, and callers treat null as "nothing was created".
                    onSaved(if (id > 0) id else null)
                }
                // onClose runs after onSaved in both branches, so callers receive the id before
                // the sheet closes.
                onClose()
            },
        )
        Column(
            Modifier.padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FieldLabel(stringResource(R.string.profile_name_header))
            SoulField(name, { name = it }, stringResource(R.string.profile_name))
            FieldLabel(stringResource(R.string.profile_contact))
            SoulField(email, { email = it }, stringResource(R.string.profile_email), KeyboardType.Email)
            // Worked example: an email field holding "ann@" shows the hint if ShareHelper rejects
            // it, while an empty field never shows the hint.
            if (emailInvalid) {
                Text(
                    stringResource(R.string.profile_email_hint),
                    color = Soul.glow,
                    style = Soul.body(12.sp),
                )
            }
            SoulField(phone, { phone = it }, stringResource(R.string.profile_phone), KeyboardType.Phone)
            FieldLabel(stringResource(R.string.profile_notes))
            SoulField(note, { note = it }, stringResource(R.string.profile_note), singleLine = false)
        }
    }
}

@Composable
private fun FieldLabel(text: String) {
    // Kotlin's uppercase() uses the invariant locale, so the label is upper-cased the same way on
    // every device language.
    Text(
        text = text.uppercase(),
        style = Soul.title(12.sp).copy(letterSpacing = 0.8.sp),
        color = Soul.muted,
        modifier = Modifier.padding(top = 8.dp)
    )
}

/**
 * Plain bordered text input. It draws its own placeholder and cursor color instead of using a
 * Material text field.
 */
@Composable
fun SoulField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    keyboard: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true
) {
    // Single-line fields use their natural height. Multi-line fields are at least 90dp tall, so
    // the notes box is visible even when empty.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (singleLine) 0.dp else 90.dp)
            .clip(RoundedCornerShape(Soul.smallCorner))
            .background(Soul.card)
            .border(1.dp, Soul.cardBorder, RoundedCornerShape(Soul.smallCorner))
            .padding(14.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The placeholder and the BasicTextField share the Box's top-start corner, so the
        // placeholder sits where typing begins and disappears once the value is non-empty.
        if (value.isEmpty()) Text(placeholder, color = Soul.faint, style = Soul.body(16.sp))
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = Soul.body(16.sp).copy(color = Soul.ink),
            keyboardOptions = KeyboardOptions(keyboardType = keyboard),
            singleLine = singleLine,
            cursorBrush = SolidColor(Soul.plum)
        )
    }
}

/** Picker sheet: choose a profile (or General / create new). */
@Composable
fun ProfilePickerSheet(
    title: String,
    selectedId: Int?,
    allowGeneral: Boolean,
    onClose: () -> Unit,
    onPick: (Int?) -> Unit
) {
    // While true, the editor for a new profile replaces the choice list.
    var creating by remember { mutableStateOf(false) }
    // While creating is true, the editor for a new profile replaces the choice list inside the
    // same sheet.
    if (creating) {
        val onCreateClose = remember { { creating = false } }
        // This is keyed on onPick, so a new onPick from the caller rebuilds the callback instead
        // of calling a stale one. A null id from a failed create picks nothing.
        val onCreateDone = remember(onPick) {
            { id: Int? ->
                if (id != null) onPick(id)
            }
        }
        // After a successful create, onPick receives the new id first, and then the editor's
        // onClose sets creating back to false, returning to the choice list.
        ProfileEditorSheet(null, onCreateClose, onCreateDone)
    } else {
        val onPickCreate = remember { { creating = true } }
        Column(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            SheetHeader(title, stringResource(R.string.cancel), onClose)
            // Choosing "add" swaps in the editor instead of closing the picker. onClose runs only
            // from the header's cancel action.
            ProfileChoiceList(selectedId, allowGeneral, onPick, onPickCreate)
        }
    }
}

/** The profile choice list: an add row, then each saved profile (filtered by the
 *  search query), then, if allowed, a general row that selects no profile. */
@Composable
fun ProfileChoiceList(
    selectedId: Int?,
    allowGeneral: Boolean,
    onSelect: (Int?) -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The list reads ProfileStore.profiles on each composition and keeps only its search query as
    // local state.
    val profiles = ProfileStore.profiles
    // A search over a long list: shown only past six profiles, where scanning gets slow.
    var query by remember { mutableStateOf("") }
    // Trimming keeps a query of only spaces from hiding every profile; "  ann " still matches
    // "Joanna". The query filters only while its field shows.
    val searchShown = profiles.size > 6
    val q = if (searchShown) query.trim() else ""
    // This filter matches the name only, unlike the main profile list, which also searches email
    // and phone.
    val shown = if (q.isEmpty()) profiles else profiles.filter { it.name.contains(q, ignoreCase = true) }
    Column(modifier.padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (searchShown) {
            SearchField(query, { query = it }, stringResource(R.string.profiles_search))
        }
        // The add row comes before the filtered profiles, so it stays reachable whatever the query
        // hides.
        ChoiceRow(onClick = onAdd, content = ComposableSingletonsProfilesScreenKt.addNewRow)
        shown.forEach { p ->
            ChoiceRow(onClick = { onSelect(p.id) }) {
                ProfileAvatar(p.name, p.colorIndex, 44.dp)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(p.name, style = Soul.title(16.sp), color = Soul.ink)
                    if (p.email.isNotEmpty()) Text(p.email, style = Soul.body(12.sp), color = Soul.muted)
                }
                // The check mark shows only on the row whose id equals selectedId. If the selected
                // profile is filtered out, no row shows a check.
                if (selectedId == p.id) Icon(SoulIcons.checkCircle, null, tint = Soul.plum)
            }
        }
        // A null selectedId marks the general row as selected, but only when allowGeneral is true.
        // When it is false, a null selection leaves every row unchecked.
        if (allowGeneral) {
            ChoiceRow(onClick = { onSelect(null) }) {
                SoulIconBadge(SoulIcons.tray, 44.dp, tint = Soul.muted)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.filter_general), style = Soul.title(16.sp), color = Soul.ink)
                    Text(stringResource(R.string.profile_general_text), style = Soul.body(12.sp), color = Soul.muted)
                }
                if (selectedId == null) Icon(SoulIcons.checkCircle, null, tint = Soul.plum)
            }
        }
    }
}

// Clickable card row used by the profile pickers, plus small state helpers for the screens.
@Composable
private fun ChoiceRow(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // clickable is applied before soulCard, so the click handler wraps the whole styled card and
    // every row's content receives the same treatment.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .soulCard(12.dp, 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

private fun setProfilesQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDetailSheet(state: MutableState<ProfileSheet?>, value: ProfileSheet?) {
    state.value = value
}

private fun setEditorText1(state: MutableState<String>, value: String) { state.value = value }
private fun setEditorText2(state: MutableState<String>, value: String) { state.value = value }
private fun setEditorText3(state: MutableState<String>, value: String) { state.value = value }
private fun setEditorText4(state: MutableState<String>, value: String) { state.value = value }

private fun setChoiceListQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun choiceListText(query: MutableState<String>): String = query.value

private fun pickProfile(onPick: (Int) -> Unit, profile: ClientProfile) {
    onPick(profile.id)
}
