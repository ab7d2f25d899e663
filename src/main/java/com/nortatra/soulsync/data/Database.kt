/*
 * Keeps one cached handle per bundled SQLite file and maps their rows to model objects: a
 * read-only catalog of libraries and items, and a writable store of playlists, their elements and
 * client profiles. init must run first, because it sets the lateinit context, copies the asset
 * files into place and makes sure the profile table exists. The getters open a handle lazily and
 * reuse it while it stays open. Catalog table names take a suffix from Prefs.tableSuffix(). The
 * read methods log any exception and return what they had gathered so far, or an empty value. The
 * playlist writes use transactions, so a header row and its element rows are saved or rolled back
 * together.
 */
package com.nortatra.soulsync.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.io.File
import java.io.FileOutputStream

/**
 * Access to the two bundled SQLite databases, copied from assets:
 *   programdb — library + item catalog, opened read-only
 *   customdb  — cusprogram + cuselement + profile, opened read-write
 *
 * programdb is copied again whenever the app version changes; customdb only when missing.
 */
object Database {
    private const val TAG = "SoulSyncDB"

    /**
     * Set only by init; calling any other method before init throws
     * UninitializedPropertyAccessException because the property is lateinit.
     */
    private lateinit var appContext: Context
    /**
     * Cached handles; a null or closed handle makes the matching getter open the file again.
     */
    private var program: SQLiteDatabase? = null
    private var custom: SQLiteDatabase? = null

    /**
     * The order matters: the files are copied before ensureProfileTable, which is the first step
     * to open customdb.
     */
    fun init(context: Context, appVersion: String) {
        appContext = context.applicationContext
        // A handle from an earlier init would keep writing to that context's file.
        custom?.close()
        custom = null
        val programFile = appContext.getDatabasePath("programdb")
        val customFile = appContext.getDatabasePath("customdb")
        // Both files sit in the same databases directory, so creating the parent once covers both
        // copies.
        programFile.parentFile?.mkdirs()

        // programdb is replaced whenever the stored version string differs from appVersion in any
        // way, so a downgrade triggers a copy too. It is also copied when the file is missing.
        // The version is stored only after a successful copy, so a failed one is tried again.
        if (!programFile.exists() || Prefs.lastAppVersion != appVersion) {
            if (copyAsset("programdb", programFile)) Prefs.lastAppVersion = appVersion
        }
        // customdb holds user playlists and profiles, so an existing file is never overwritten. A
        // failed first copy is removed, so the next start copies it again.
        if (!customFile.exists() && !copyAsset("customdb", customFile)) customFile.delete()

        // Runs on every init, so a customdb copied from assets without a profile table gets one,
        // while CREATE TABLE IF NOT EXISTS leaves an existing table and its rows alone.
        ensureProfileTable()
    }

    /**
     * Streams the named asset over the target file and returns true on success, or false after
     * logging. The cached programdb handle is closed first, so later reads reopen the freshly
     * written file.
     */
    private fun copyAsset(name: String, target: File): Boolean {
        return try {
            program?.close()
            // Only a programdb copy clears the cache; a closed handle left in place still fails
            // the isOpen check, so getProgramDb reopens it.
            if (name == "programdb") program = null
            appContext.assets.open(name).use { input ->
                FileOutputStream(target).use { output -> input.copyTo(output) }
            }
            true
        } catch (error: Exception) {
            Log.e(TAG, "Unable to copy $name", error)
            false
        }
    }

    /**
     * Returns the cached handle while it is open, otherwise opens the file read-only and caches
     * it; openDatabase throws if the file cannot be opened, and the query methods catch and log
     * that.
     */
    fun getProgramDb(): SQLiteDatabase {
        program?.let { if (it.isOpen) return it }
        return SQLiteDatabase.openDatabase(
            appContext.getDatabasePath("programdb").path, null,
            SQLiteDatabase.OPEN_READONLY
        ).also { program = it }
    }

    /**
     * Same caching as getProgramDb, but read-write, because every playlist and profile write goes
     * through this handle.
     */
    fun getCustomDb(): SQLiteDatabase {
        custom?.let { if (it.isOpen) return it }
        return SQLiteDatabase.openDatabase(
            appContext.getDatabasePath("customdb").path, null,
            SQLiteDatabase.OPEN_READWRITE
        ).also { custom = it }
    }

    /**
     * pro_created is REAL because insertProfile stores seconds with a fractional part; a failure
     * is logged so that init still completes.
     */
    private fun ensureProfileTable() {
        try {
            getCustomDb().execSQL(
                """
                CREATE TABLE IF NOT EXISTS profile (
                    pro_id INTEGER PRIMARY KEY AUTOINCREMENT,
                    pro_name TEXT NOT NULL DEFAULT '',
                    pro_email TEXT DEFAULT '',
                    pro_phone TEXT DEFAULT '',
                    pro_note TEXT DEFAULT '',
                    pro_color INTEGER DEFAULT 0,
                    pro_created REAL DEFAULT 0
                )
                """.trimIndent()
            )
        } catch (error: Exception) {
            Log.e(TAG, "Unable to create profile table", error)
        }
    }

    /**
     * lib_stat equal to 1 marks a premium library and any other value does not; names are trimmed.
     * An error partway through returns the libraries read before it.
     */
    fun libraries(): List<MeridianLibrary> {
        val result = mutableListOf<MeridianLibrary>()
        try {
            getProgramDb().rawQuery(
                "SELECT lib_id, lib_stat, lib_name, lib_des FROM library${Prefs.tableSuffix()}",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    result += MeridianLibrary(
                        id = cursor.getInt(0),
                        isPremium = cursor.getInt(1) == 1,
                        name = cursor.getString(2).orEmpty().trim(),
                        description = cursor.getString(3).orEmpty()
                    )
                }
            }
        } catch (error: Exception) {
            Log.e(TAG, "libraries failed", error)
        }
        return result
    }

    /**
     * Returns the trimmed name from the first matching row, or an empty string when no row matches
     * or the query fails.
     */
    fun libraryName(libraryId: Int): String {
        try {
            getProgramDb().rawQuery(
                "SELECT lib_name FROM library${Prefs.tableSuffix()} WHERE lib_id = ?",
                arrayOf(libraryId.toString())
            ).use { cursor ->
                if (cursor.moveToFirst()) return cursor.getString(0).orEmpty().trim()
            }
        } catch (error: Exception) {
            Log.e(TAG, "libraryName failed", error)
        }
        return ""
    }

    /**
     * Ids come back in cursor order; an error returns the ids read so far.
     */
    fun itemIds(libraryId: Int): List<Int> {
        val result = mutableListOf<Int>()
        try {
            getProgramDb().rawQuery(
                "SELECT item_id FROM item${Prefs.tableSuffix()} WHERE lib_id = ?", arrayOf(libraryId.toString())
            ).use { cursor -> while (cursor.moveToNext()) result += cursor.getInt(0) }
        } catch (error: Exception) {
            Log.e(TAG, "itemIds failed", error)
        }
        return result
    }

    fun items(libraryId: Int): List<AffirmationItem> {
        // The name is looked up once, before the item query, so every returned item carries the
        // same name; an unknown library gives an empty string.
        val libraryName = libraryName(libraryId)
        val result = mutableListOf<AffirmationItem>()
        try {
            getProgramDb().rawQuery(
                "SELECT item_id, lib_id, item_name, item_issue, item_positive FROM item${Prefs.tableSuffix()} WHERE lib_id = ?",
                arrayOf(libraryId.toString())
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    result += AffirmationItem(
                        id = cursor.getInt(0),
                        libraryId = cursor.getInt(1),
                        title = cursor.getString(2).orEmpty(),
                        insight = cursor.getString(3).orEmpty(),
                        affirmation = cursor.getString(4).orEmpty(),
                        libraryName = libraryName
                    )
                }
            }
        } catch (error: Exception) {
            Log.e(TAG, "items failed", error)
        }
        return result
    }

    /**
     * Example: ids [5, 3, 5, 0, 9] become uniqueIds [5, 3, 9] and a query with IN (?,?,?). If item
     * 9 is not in the table, the result is items 5 then 3, which follows the input order rather
     * than the query order. Duplicates, zero and negative ids are dropped, and an empty result
     * skips the query.
     */
    fun items(ids: List<Int>): List<AffirmationItem> {
        val uniqueIds = ids.distinct().filter { it > 0 }
        if (uniqueIds.isEmpty()) return emptyList()
        val itemsById = HashMap<Int, AffirmationItem>()
        val libraryNames = HashMap<Int, String>()
        try {
            // One placeholder per id, with the values bound as strings, so the ids are never
            // spliced into the SQL text.
            val placeholders = uniqueIds.joinToString(",") { "?" }
            getProgramDb().rawQuery(
                "SELECT item_id, lib_id, item_name, item_issue, item_positive FROM item${Prefs.tableSuffix()} WHERE item_id IN ($placeholders)",
                uniqueIds.map { it.toString() }.toTypedArray()
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val libId = cursor.getInt(1)
                    // Caches each library name for the rest of the call, so each distinct lib_id
                    // triggers only one libraryName query.
                    val libName = libraryNames.getOrPut(libId) { libraryName(libId) }
                    itemsById[cursor.getInt(0)] = AffirmationItem(
                        id = cursor.getInt(0),
                        libraryId = libId,
                        title = cursor.getString(2).orEmpty(),
                        insight = cursor.getString(3).orEmpty(),
                        affirmation = cursor.getString(4).orEmpty(),
                        libraryName = libName
                    )
                }
            }
        } catch (error: Exception) {
            Log.e(TAG, "items(ids) failed", error)
        }
        // Ids that matched no row are dropped here, and an exception leaves only the items read
        // before it.
        return uniqueIds.mapNotNull { itemsById[it] }
    }

    /**
     * Newest first, by descending cus_id. cus_temp2 holds the profile id as text, and a null or
     * non-numeric value gives a null profileId. cus_temp3 equal to "scan" means SCAN, and any
     * other value, null included, means CUSTOM.
     */
    fun playlistRows(): List<Playlist> {
        val result = mutableListOf<Playlist>()
        try {
            getCustomDb().rawQuery(
                "SELECT cus_id, cus_name, cus_temp1, cus_temp2, cus_temp3 FROM cusprogram ORDER BY cus_id DESC",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    result += Playlist(
                        id = cursor.getInt(0),
                        name = cursor.getString(1).orEmpty(),
                        createdText = cursor.getString(2).orEmpty(),
                        profileId = cursor.getString(3)?.toIntOrNull(),
                        source = if (cursor.getString(4) == "scan") Playlist.Source.SCAN
                        else Playlist.Source.CUSTOM
                    )
                }
            }
        } catch (error: Exception) {
            Log.e(TAG, "playlistRows failed", error)
        }
        return result
    }

    /** Item ids of one playlist, in the order they were stored. */
    fun playlistItemIds(playlistId: Int): List<Int> {
        val result = mutableListOf<Int>()
        try {
            getCustomDb().rawQuery(
                "SELECT ele_name FROM cuselement WHERE cus_id = ? ORDER BY ele_id",
                arrayOf(playlistId.toString())
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // ele_name holds the item id as text; null or non-numeric values are skipped,
                    // so the list can be shorter than the element rows.
                    cursor.getString(0)?.toIntOrNull()?.let { result += it }
                }
            }
        } catch (error: Exception) {
            Log.e(TAG, "playlistItemIds failed", error)
        }
        return result
    }

    /**
     * Writes the cusprogram row and its element rows in one transaction. Returns the new cus_id,
     * or -1 when the insert reports failure or anything throws. Because getCustomDb is called
     * outside the try, a failure to open the database reaches the caller.
     */
    fun insertPlaylist(
        name: String,
        timestamp: String,
        profileId: Int?,
        source: Playlist.Source,
        itemIds: List<Int>
    ): Int {
        val db = getCustomDb()
        return try {
            db.beginTransaction()
            val row = ContentValues().apply {
                put("cus_name", name)
                put("cus_temp1", timestamp)
                if (profileId != null) put("cus_temp2", profileId.toString()) else putNull("cus_temp2")
                put("cus_temp3", if (source == Playlist.Source.SCAN) "scan" else "custom")
            }
            val id = db.insert("cusprogram", null, row).toInt()
            // db.insert returns -1 on failure, so elements are written only under a real row id; a
            // -1 insert still commits, but with nothing written.
            if (id > 0) insertElements(db, id, itemIds)
            db.setTransactionSuccessful()
            id
        } catch (error: Exception) {
            Log.e(TAG, "insertPlaylist failed", error)
            -1
        } finally {
            // endTransaction rolls back unless setTransactionSuccessful was reached, so an
            // exception during the element inserts also discards the header row.
            db.endTransaction()
        }
    }

    /**
     * A null profileId clears the profile link. A null itemIds keeps the current elements, while a
     * non-null list, even an empty one, replaces them.
     */
    fun updatePlaylist(id: Int, name: String, profileId: Int?, itemIds: List<Int>?) {
        val db = getCustomDb()
        try {
            db.beginTransaction()
            val row = ContentValues().apply {
                put("cus_name", name)
                if (profileId != null) put("cus_temp2", profileId.toString()) else putNull("cus_temp2")
            }
            db.update("cusprogram", row, "cus_id = ?", arrayOf(id.toString()))
            if (itemIds != null) {
                // The old rows are deleted before the new ones are inserted, so the ele_id order
                // that playlistItemIds sorts by follows the new list.
                db.delete("cuselement", "cus_id = ?", arrayOf(id.toString()))
                insertElements(db, id, itemIds)
            }
            db.setTransactionSuccessful()
        } catch (error: Exception) {
            Log.e(TAG, "updatePlaylist failed", error)
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Inserts one row per entry, in list order and duplicates included, using the caller's open
     * transaction; each db.insert result is ignored.
     */
    private fun insertElements(db: SQLiteDatabase, playlistId: Int, itemIds: List<Int>) {
        itemIds.forEach { itemId ->
            val row = ContentValues().apply {
                put("cus_id", playlistId)
                put("ele_name", itemId.toString())
            }
            db.insert("cuselement", null, row)
        }
    }

    /**
     * Element rows are deleted before the header, as two statements outside a transaction.
     */
    fun deletePlaylist(id: Int) {
        try {
            getCustomDb().delete("cuselement", "cus_id = ?", arrayOf(id.toString()))
            getCustomDb().delete("cusprogram", "cus_id = ?", arrayOf(id.toString()))
        } catch (error: Exception) {
            Log.e(TAG, "deletePlaylist failed", error)
        }
    }

    /**
     * Sets cus_temp2 to NULL on every playlist whose stored text equals this id, so those
     * playlists read back with a null profileId.
     */
    fun clearProfileFromPlaylists(profileId: Int) {
        try {
            val row = ContentValues().apply { putNull("cus_temp2") }
            getCustomDb().update(
                "cusprogram", row, "cus_temp2 = ?", arrayOf(profileId.toString())
            )
        } catch (error: Exception) {
            Log.e(TAG, "clearProfile failed", error)
        }
    }

    fun profileRows(): List<ClientProfile> {
        val result = mutableListOf<ClientProfile>()
        try {
            getCustomDb().rawQuery(
                "SELECT pro_id, pro_name, pro_email, pro_phone, pro_note, pro_color, pro_created FROM profile",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    result += ClientProfile(
                        id = cursor.getInt(0),
                        name = cursor.getString(1).orEmpty(),
                        email = cursor.getString(2).orEmpty(),
                        phone = cursor.getString(3).orEmpty(),
                        note = cursor.getString(4).orEmpty(),
                        colorIndex = cursor.getInt(5),
                        createdAt = cursor.getDouble(6)
                    )
                }
            }
        } catch (error: Exception) {
            Log.e(TAG, "profileRows failed", error)
        }
        // Sorted in Kotlin rather than in SQL, ignoring case; the sort is stable, so equal names
        // keep the query order.
        return result.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
    }

    /**
     * Returns the new pro_id, or -1 when the insert fails or throws.
     */
    fun insertProfile(
        name: String,
        email: String,
        phone: String,
        note: String,
        color: Int
    ): Int {
        return try {
            val row = ContentValues().apply {
                put("pro_name", name)
                put("pro_email", email)
                put("pro_phone", phone)
                put("pro_note", note)
                put("pro_color", color)
                // Seconds with a fraction: 12345 ms becomes 12.345.
                put("pro_created", System.currentTimeMillis() / 1000.0)
            }
            getCustomDb().insert("profile", null, row).toInt()
        } catch (error: Exception) {
            Log.e(TAG, "insertProfile failed", error)
            -1
        }
    }

    /**
     * Matches on profile.id; if no row has that id, nothing changes and no error is raised.
     */
    fun updateProfile(profile: ClientProfile) {
        try {
            val row = ContentValues().apply {
                put("pro_name", profile.name)
                put("pro_email", profile.email)
                put("pro_phone", profile.phone)
                put("pro_note", profile.note)
                // pro_color and pro_created are left unchanged.
            }
            getCustomDb().update(
                "profile", row, "pro_id = ?", arrayOf(profile.id.toString())
            )
        } catch (error: Exception) {
            Log.e(TAG, "updateProfile failed", error)
        }
    }

    /**
     * Deletes only the profile row; playlists that point to this id are changed only through
     * clearProfileFromPlaylists.
     */
    fun deleteProfile(id: Int) {
        try {
            getCustomDb().delete("profile", "pro_id = ?", arrayOf(id.toString()))
        } catch (error: Exception) {
            Log.e(TAG, "deleteProfile failed", error)
        }
    }
}
