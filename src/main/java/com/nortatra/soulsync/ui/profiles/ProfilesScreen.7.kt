package com.nortatra.soulsync.ui.profiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortatra.soulsync.R
import com.nortatra.soulsync.data.ProfileStore
import com.nortatra.soulsync.ui.components.ProfileAvatar
import com.nortatra.soulsync.ui.components.SoulIconBadge
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.playlists.SearchField
import com.nortatra.soulsync.ui.theme.Soul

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
    val profiles = ProfileStore.profiles
    // A search over a long list: shown only past six profiles, where scanning gets slow.
    var query by remember { mutableStateOf("") }
    // Trimming keeps a query of only spaces from hiding every profile; "  ann " still matches
    // "Joanna".
    val q = query.trim()
    // Case-insensitive substring match on the name alone; email is not searched.
    val shown = if (q.isEmpty()) profiles else profiles.filter { it.name.contains(q, ignoreCase = true) }
    Column(modifier.padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (profiles.size > 6) {
            SearchField(query, { query = it }, stringResource(R.string.profiles_search))
        }
        // The add row stays first and is never filtered, so it shows even when no profile matches.
        ChoiceRow(onClick = onAdd) { Text("+  ${stringResource(R.string.profile_hint_new)}", style = Soul.title(14.sp)) }
        shown.forEach { p ->
            ChoiceRow(onClick = { onSelect(p.id) }) {
                ProfileAvatar(p.name, p.colorIndex, 44.dp)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(p.name, style = Soul.title(16.sp), color = Soul.ink)
                    if (p.email.isNotEmpty()) Text(p.email, style = Soul.body(12.sp), color = Soul.muted)
                }
                // A selected profile that the query filters out shows no check mark anywhere.
                if (selectedId == p.id) Icon(SoulIcons.checkCircle, null, tint = Soul.plum)
            }
        }
        if (allowGeneral) {
            // Null is the value for no profile, which is why this row and the check below key on
            // it.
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
