/*
 * Holds a Compose-observable copy of the profile rows from Database and reloads it after each
 * write. init must run before create, which needs appContext for the fallback name. Deleting a
 * profile first detaches it from playlists and then reloads PlaylistStore, whose cached playlists
 * carry the profile ids.
 */
package com.nortatra.soulsync.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nortatra.soulsync.R
import com.nortatra.soulsync.audio.PlayerEngine

/** Observable profile roster. */
object ProfileStore {
    private lateinit var appContext: Context
    var profiles by mutableStateOf<List<ClientProfile>>(emptyList())
        private set

    fun init(context: Context) {
        appContext = context.applicationContext
        reload()
    }

    fun reload() { profiles = Database.profileRows() }

    /**
     * A null id returns null without searching.
     */
    fun profile(id: Int?): ClientProfile? =
        if (id == null) null else profiles.firstOrNull { it.id == id }

    fun create(name: String, email: String = "", phone: String = "", note: String = ""): Int {
        val clean = name.trim().ifEmpty { appContext.getString(R.string.profile_unnamed) }
        // The next color is one above the current highest: an empty roster gives -1 + 1 = 0, and
        // indexes 0 and 3 give 4. Gaps left by deleted profiles are not reused.
        val color = (profiles.maxOfOrNull { it.colorIndex } ?: -1) + 1
        // The note is stored without trimming, unlike the other fields.
        val id = Database.insertProfile(clean, email.trim(), phone.trim(), note, color)
        reload()
        return id
    }

    fun update(profile: ClientProfile) {
        Database.updateProfile(profile.copy(name = profile.name.trim(),
            email = profile.email.trim(), phone = profile.phone.trim()))
        reload()
        PlayerEngine.refreshMetadata()
    }

    fun delete(profile: ClientProfile) {
        // Playlist links are cleared before the profile row goes. PlaylistStore is reloaded
        // afterwards so that its snapshot no longer holds the deleted id.
        Database.clearProfileFromPlaylists(profile.id)
        Database.deleteProfile(profile.id)
        reload()
        PlaylistStore.reload()
    }
}
