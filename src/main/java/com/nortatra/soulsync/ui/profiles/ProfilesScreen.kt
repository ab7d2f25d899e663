package com.nortatra.soulsync.ui.profiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.nortatra.soulsync.R
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.data.ProfileStore
import com.nortatra.soulsync.ui.components.SoulEmptyState
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.components.SoulLargeTitle
import com.nortatra.soulsync.ui.components.CircleIconButton
import com.nortatra.soulsync.ui.components.soulCard
import com.nortatra.soulsync.ui.playlists.SearchField
import com.nortatra.soulsync.ui.theme.Soul

@Composable
fun ProfilesScreen() {
    val profiles = ProfileStore.profiles
    val playlists = PlaylistStore.playlists
    var query by remember { mutableStateOf("") }
    var addingProfile by remember { mutableStateOf(false) }
    val q = query.trim()
    // A blank or whitespace-only query shows every profile. Otherwise the match is
    // case-insensitive on name, email or phone, so "  ann " becomes "ann" and matches "Anna".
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
        item { ServerPickerCard() }
        // The search field only appears once there are more than three profiles.
        if (profiles.size > 3) {
            item {
                SearchField(
                    value = query,
                    onChange = { query = it },
                    placeholder = stringResource(R.string.profiles_search)
                )
            }
        }
        // The empty state appears only when there are no profiles at all. A query that matches
        // nothing leaves the list empty with no message. Profile ids must be unique, because
        // LazyColumn rejects duplicate keys.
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
    // The header button and the empty-state action both set this flag. Dismissing the sheet or
    // finishing the editor clears it, which removes the sheet from composition.
    if (addingProfile) {
        ModalBottomSheet(
            onDismissRequest = { addingProfile = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Soul.cardStrong
        ) {
            ProfileEditor(
                onDone = { addingProfile = false }
            )
        }
    }
}
