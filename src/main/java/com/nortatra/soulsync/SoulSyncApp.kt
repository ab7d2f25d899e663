/*
 * Initializes the app-wide singletons once per process, before any activity or service is created.
 * Prefs comes first, and the package's version name is passed into Database. PurchaseAccess is set
 * up before AccessManager, because AccessManager reads PurchaseAccess's preferences and registers
 * a listener on them.
 */
package com.nortatra.soulsync

import android.app.Application
import com.nortatra.soulsync.audio.PlayerEngine
import com.nortatra.soulsync.data.AccessManager
import com.nortatra.soulsync.data.Database
import com.nortatra.soulsync.data.ListeningProgressStore
import com.nortatra.soulsync.data.MusicLibrary
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.data.Prefs
import com.nortatra.soulsync.data.ProfileStore
import com.nortatra.soulsync.update.AppUpdate

class SoulSyncApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        // A failed package lookup and a null versionName both become an empty string.
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            null
        }.orEmpty()
        Database.init(this, version)
        PurchaseAccess.initialize(this)
        AccessManager.init(this)
        AppUpdate.init(this)
        ListeningProgressStore.init()
        MusicLibrary.init(this)
        ProfileStore.init(this)
        PlaylistStore.init(this)
        PlayerEngine.init(this)
    }
}
