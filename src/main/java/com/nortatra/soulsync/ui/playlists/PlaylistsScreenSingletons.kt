/*
 * Keeps the static content of the playlists screen as composable lambdas in an object, each
 * created once when the object is first used and then reused on every composition. The
 * LazyItemScope lambdas fit lazy list items, the RowScope lambdas fit button content, and those
 * without a receiver fit plain slots such as titles, text and icons. None of them reads arguments
 * or state; they use only string resources and theme values.
 */
package com.nortatra.soulsync.ui.playlists

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.R
import com.nortatra.soulsync.ui.components.SoulEmptyState
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.components.soulCard
import com.nortatra.soulsync.ui.theme.Soul

internal object PlaylistsScreenSingletons {
    val emptyPlaylistsState: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.soulCard()) {
            SoulEmptyState(
                icon = SoulIcons.playlist,
                title = stringResource(R.string.nosession),
                text = stringResource(R.string.playlists_empty_text),
                actionLabel = stringResource(R.string.scansession),
                onAction = { AppRouter.startScan() },
            )
        }
    }

    val noResultsState: @Composable LazyItemScope.() -> Unit = {
        SoulEmptyState(
            icon = SoulIcons.search,
            title = stringResource(R.string.playlists_none_found),
            text = stringResource(R.string.playlists_none_found_text),
        )
    }

    val playText: @Composable () -> Unit = {
        Text(stringResource(R.string.play))
    }

    val playIcon: @Composable () -> Unit = {
        Icon(SoulIcons.play, null)
    }

    val deleteText: @Composable () -> Unit = {
        Text(stringResource(R.string.del))
    }

    val deleteIcon: @Composable () -> Unit = {
        Icon(SoulIcons.delete, null)
    }

    val confirmDeleteTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.confdel), style = Soul.title(18.sp))
    }

    val confirmDeleteDescription: @Composable () -> Unit = {
        Text(stringResource(R.string.confdeldes), style = Soul.body(14.sp))
    }

    val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.del), color = Soul.softAlert)
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel), color = Soul.plum)
    }
}
