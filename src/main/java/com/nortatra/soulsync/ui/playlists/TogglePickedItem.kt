package com.nortatra.soulsync.ui.playlists

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.nortatra.soulsync.data.AffirmationItem

/** Adds an item to the picker's selection, or removes it if already selected. */
private class TogglePickedItem(
    private val picked: SnapshotStateList<AffirmationItem>,
    private val item: AffirmationItem,
) : () -> Unit {
    override fun invoke() {
        // Matches by id, not equality, so another instance with the same id toggles the item off.
        val existing = picked.indexOfFirst { it.id == item.id }
        if (existing >= 0) picked.removeAt(existing) else picked.add(item)
    }
}
