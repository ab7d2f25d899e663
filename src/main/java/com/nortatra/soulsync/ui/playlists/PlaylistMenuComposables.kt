/*
 * Stores the playlist menu's text and icon slots as composable lambdas created once in a shared
 * object, so every menu item uses the same instances.
 */
package com.nortatra.soulsync.ui.playlists

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Labels and icons of the playlist menu items.
internal object PlaylistMenuComposables {
    val playText: @Composable () -> Unit = { Text("Play") }

    /**
     * A null content description marks the icon as decorative, so the item's text label carries
     * the action's meaning.
     */
    val playIcon: @Composable () -> Unit = { Icon(Icons.Default.PlayArrow, contentDescription = null) }

    val deleteText: @Composable () -> Unit = { Text("Delete") }

    val deleteIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, contentDescription = null) }
}
