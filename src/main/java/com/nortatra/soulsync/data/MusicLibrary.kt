/*
 * Keeps the list of background music tracks and the selected one as Compose state, stored as a
 * JSON array plus a selected URI in Prefs.raw. init must run before anything else, because the
 * default track and the file operations read appContext. reload rebuilds the list from storage
 * with the built-in asset track always first. import and delete change the user tracks, write them
 * through save and then call reload, so the state always reflects what was stored.
 */
package com.nortatra.soulsync.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nortatra.soulsync.R
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

object MusicLibrary {
    const val DEFAULT_ID = "default"
    private const val KEY_TRACKS = "music_tracks"
    private const val KEY_SELECTED_URI = "selected_music_uri"
    private const val KEY_SELECTED_NAME = "selected_music_name"

    /**
     * Set only by init; any member that reads it earlier throws because the property is lateinit.
     */
    private lateinit var appContext: Context

    /**
     * Compose readers recompose when this list is replaced; only reload assigns it.
     */
    var tracks by mutableStateOf<List<MusicTrack>>(emptyList())
        private set

    var selectedId by mutableStateOf(DEFAULT_ID)
        private set

    private fun defaultTrack(): MusicTrack = MusicTrack(
        id = DEFAULT_ID,
        title = appContext.getString(R.string.defaultMusicTrack),
        uri = Uri.parse("asset:///music/bgmusic.mp3"),
        isDefault = true
    )

    fun init(context: Context) {
        appContext = context.applicationContext
        reload()
    }

    fun reload() {
        val list = mutableListOf<MusicTrack>()
        list += defaultTrack()
        val raw = Prefs.raw.getString(KEY_TRACKS, "[]") ?: "[]"
        // Malformed JSON is swallowed, and entries added before the failure stay in the list.
        runCatching {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val uriStr = obj.optString("uri", "")
                // Entries without a uri are dropped; the uri string becomes the id and the title
                // falls back to it.
                if (uriStr.isEmpty()) continue
                list += MusicTrack(
                    id = uriStr,
                    title = obj.optString("name", uriStr),
                    uri = Uri.parse(uriStr),
                    isDefault = false
                )
            }
        }
        tracks = list

        val saved = Prefs.raw.getString(KEY_SELECTED_URI, "") ?: ""
        // A saved URI whose track is no longer listed, such as a deleted import, falls back to
        // DEFAULT_ID.
        selectedId = if (saved.isNotEmpty() && list.any { it.id == saved }) saved else DEFAULT_ID
    }

    val selectedTrack: MusicTrack
        get() = tracks.find { it.id == selectedId } ?: defaultTrack()

    fun isSelected(track: MusicTrack): Boolean = track.id == selectedId

    /** Persists the selection and makes the track the active one. */
    fun select(track: MusicTrack) {
        // The default choice is stored as missing keys, which reload turns back into DEFAULT_ID.
        if (track.isDefault) {
            Prefs.raw.edit().remove(KEY_SELECTED_URI).remove(KEY_SELECTED_NAME).apply()
        } else {
            Prefs.raw.edit()
                .putString(KEY_SELECTED_URI, track.id)
                .putString(KEY_SELECTED_NAME, track.title)
                .apply()
        }
        selectedId = track.id
    }

    /** Copy chosen audio into app storage, add to list, auto-select the last one. */
    fun import(uris: List<Uri>): Boolean {
        val dir = File(appContext.filesDir, "music").apply { mkdirs() }
        // The default track is left out because reload adds it again.
        val newTracks = tracks.filterNot { it.isDefault }.toMutableList()
        var last: MusicTrack? = null
        for (uri in uris) {
            runCatching {
                val displayName = displayName(uri) ?: "Music Track"
                // Characters not allowed in file names (\ / : * ? " < > |) become underscores.
                val safe = displayName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
                var dest = File(dir, safe)
                var n = 1
                // Base and extension come from the unchanged name each time, so "a.mp3" becomes
                // "a-1.mp3" and then "a-2.mp3", never "a-1-2.mp3".
                while (dest.exists()) {
                    val baseName = safe.substringBeforeLast('.', safe)
                    val ext = safe.substringAfterLast('.', "")
                    dest = File(dir, if (ext.isEmpty()) "$baseName-${n++}" else "$baseName-${n++}.$ext")
                }
                // Without a stream this uri is skipped; a thrown error skips only this uri, and
                // the loop goes on.
                appContext.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(dest).use { output -> input.copyTo(output) }
                } ?: return@runCatching
                last = MusicTrack(
                    id = Uri.fromFile(dest).toString(),
                    title = displayName.substringBeforeLast('.', displayName),
                    uri = Uri.fromFile(dest),
                    isDefault = false
                )
                newTracks += last!!
            }
        }
        // Saving before reload and select makes the new track present when select runs; the result
        // is true if at least one uri was copied.
        save(newTracks)
        reload()
        last?.let { select(it) }
        return last != null
    }

    fun delete(track: MusicTrack) {
        if (track.isDefault) return
        // Only copies in local storage have a file to remove; other schemes just leave the list.
        if (track.uri.scheme == "file") {
            track.uri.path?.let { File(it).delete() }
        }
        save(tracks.filterNot { it.isDefault }.filterNot { it.id == track.id })
        if (isSelected(track)) select(defaultTrack())
        reload()
    }

    private fun save(list: List<MusicTrack>) {
        val arr = JSONArray()
        list.forEach { t ->
            arr.put(JSONObject().put("name", t.title).put("uri", t.id))
        }
        Prefs.raw.edit().putString(KEY_TRACKS, arr.toString()).apply()
    }

    /**
     * Uses the provider's display name if a row exists, otherwise the last path segment, which can
     * be null.
     */
    private fun displayName(uri: Uri): String? {
        appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) return c.getString(0) }
        return uri.lastPathSegment
    }
}
