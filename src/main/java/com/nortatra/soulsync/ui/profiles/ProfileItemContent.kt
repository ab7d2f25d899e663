package com.nortatra.soulsync.ui.profiles

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.Route
import com.nortatra.soulsync.data.ClientProfile
import com.nortatra.soulsync.data.Playlist

/** Row content for one profile: a clickable box holding the profile card and its playlist count. */
class ProfileItemContent(
    private val items: List<Any?>,
    private val playlists: List<Playlist>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Unchecked cast: every entry in items must be a ClientProfile, otherwise this throws
        // ClassCastException.
        val profile = items[index] as ClientProfile
        // Keyed on profile, so the click handler is rebuilt only when this row's profile changes.
        val onClick = remember(profile) { OpenProfileDetail(profile) }
        Box(Modifier.clickable(onClick = onClick)) {
            // Number of playlists belonging to this profile.
            val count = playlists.count { it.profileId == profile.id }
            ProfileRowCard(profile, count)
        }
    }
}

/** Opens the detail screen of the given profile. */
private class OpenProfileDetail(private val profile: ClientProfile) : () -> Unit {
    override fun invoke() {
        AppRouter.push(Route.ProfileDetail(profile.id))
    }
}
