/*
 * Holds fixed pieces of the playlist editor's lazy list as composable lambdas in an object, so
 * each one is built once and the same instance is passed every time. Each takes LazyItemScope as
 * its receiver, which matches the content parameter of a lazy list item.
 */
package com.nortatra.soulsync.ui.playlists

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.nortatra.soulsync.R
import com.nortatra.soulsync.ui.theme.Soul

internal object PlaylistEditorSingletons {
    val playlistDetailsLabel: @Composable LazyItemScope.() -> Unit = {
        SectionLabel(stringResource(R.string.playlist_details))
    }

    /**
     * Body text at 14 sp in the muted color; the footer below uses the same color at 12 sp.
     */
    val emptyEditorText: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.editor_empty), color = Soul.muted, style = Soul.body(14.sp))
    }

    val editorFooterText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.editor_footer),
            color = Soul.muted,
            style = Soul.body(12.sp),
        )
    }

    val meridiansLabel: @Composable LazyItemScope.() -> Unit = {
        SectionLabel(stringResource(R.string.meridians))
    }

    val lifeThemesLabel: @Composable LazyItemScope.() -> Unit = {
        SectionLabel(stringResource(R.string.life_themes))
    }
}
