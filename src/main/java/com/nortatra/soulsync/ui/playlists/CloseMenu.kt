/*
 * Callback that closes the playlist menu by setting its open-playlist id to null.
 */
package com.nortatra.soulsync.ui.playlists

import androidx.compose.runtime.MutableState

internal class CloseMenu(private val menuFor: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
    }
}
