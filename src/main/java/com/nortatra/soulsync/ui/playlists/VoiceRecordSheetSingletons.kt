/*
 * Holds the delete title and button labels for the voice record sheet as composable lambdas in an
 * object, so each instance is created once and reused.
 */
package com.nortatra.soulsync.ui.playlists

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.nortatra.soulsync.R
import com.nortatra.soulsync.ui.theme.Soul

internal object VoiceRecordSheetSingletons {
    val deleteTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.record_delete_title), style = Soul.title(18.sp))
    }

    /**
     * Uses the same string and softAlert color as the playlist delete button text.
     */
    val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.del), color = Soul.softAlert)
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel), color = Soul.plum)
    }
}
