/*
 * Keeps an in-memory, Compose-observable copy of the playlist rows from Database and routes every
 * change through Database first and then reload(), which replaces the copy and bumps version. init
 * must run before any call that needs appContext: create, update, recordingFile and hasRecording.
 * Edits and reassignments notify PlayerEngine after the reload. Deletion stops playback first,
 * then removes the row, the voice recording file and the saved progress.
 */
package com.nortatra.soulsync.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nortatra.soulsync.R
import com.nortatra.soulsync.audio.PlayerEngine
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PlaylistStore {
    private lateinit var appContext: Context
    /**
     * Replaced as a whole on each reload, so playlist() and playlistsForProfile() read this
     * snapshot rather than the database.
     */
    var playlists by mutableStateOf<List<Playlist>>(emptyList())
        private set
    /**
     * Goes up on every reload() and touch(), so observers recompose even when the list itself is
     * unchanged.
     */
    var version by mutableIntStateOf(0)
        private set

    fun init(context: Context) {
        appContext = context.applicationContext
        reload()
    }

    fun reload() {
        playlists = Database.playlistRows()
        version++
    }

    fun playlist(id: Int): Playlist? = playlists.firstOrNull { it.id == id }

    fun playlistsForProfile(profileId: Int): List<Playlist> =
        playlists.filter { it.profileId == profileId }

    /** Ordered program membership, read from the database. */
    fun itemIds(playlistId: Int): List<Int> = Database.playlistItemIds(playlistId)

    /** The program's sounds, in membership order. */
    fun items(playlistId: Int): List<AffirmationItem> = Database.items(itemIds(playlistId))

    fun create(name: String, profileId: Int?, itemIds: List<Int>, source: Playlist.Source): Int {
        // A blank or whitespace-only name falls back to a localized string resource; for example "
        // " trims to "" and takes that resource.
        val clean = name.trim().ifEmpty { appContext.getString(R.string.custom_program) }
        // The creation timestamp is only written here; update() passes none.
        val id = Database.insertPlaylist(clean, timestamp(), profileId, source, itemIds)
        reload()
        return id
    }

    fun update(id: Int, name: String, profileId: Int?, itemIds: List<Int>) {
        val clean = name.trim().ifEmpty { appContext.getString(R.string.custom_program) }
        Database.updatePlaylist(id, clean, profileId, itemIds)
        reload()
        // The program may be loaded in the player; the engine decides what that edit means.
        PlayerEngine.playlistDidChange(id)
    }

    /** Reassign a program to a profile without touching its sounds. */
    fun assign(playlistId: Int, profileId: Int?) {
        // An unknown id returns quietly, with no database write and no engine notice.
        val current = playlist(playlistId) ?: return
        // The name comes from the cached snapshot, so only the profile changes.
        Database.updatePlaylist(playlistId, current.name, profileId, null)
        reload()
        PlayerEngine.playlistDidChange(playlistId)
    }

    fun delete(id: Int) {
        // Playback stops while the rows still exist, before anything is removed.
        PlayerEngine.stopIfPlaying(id)
        Database.deletePlaylist(id)
        // The result of delete is ignored, so a program with no recording deletes without error.
        recordingFile(id).delete()
        // Drop the deleted program's saved listening progress.
        ListeningProgressStore.reset(id)
        reload()
    }

    /**
     * Uses a fixed US locale, so month names stay English whatever the app language is. The format
     * is a month abbreviation, a two-digit day, the year and 24-hour time.
     */
    fun timestamp(date: Date = Date()) =
        SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.US).format(date)

    fun recordingFile(playlistId: Int): File {
        // mkdirs runs on every call, so the folder exists before a recording is written. Playlist
        // 7 maps to voice_7.m4a.
        val folder = File(appContext.filesDir, "voice_records").apply { mkdirs() }
        return File(folder, "voice_$playlistId.m4a")
    }

    /**
     * A zero-length file counts as no recording.
     */
    fun hasRecording(playlistId: Int) = recordingFile(playlistId).let { it.exists() && it.length() > 0 }

    /**
     * Bumps version without re-reading the database.
     */
    fun touch() { version++ }
}
