/*
 * Checks that Database reads libraries and items from the tables of the language chosen in Prefs,
 * with one table suffix per language, such as _ru for Russian. After init, the test edits the
 * Russian rows of programdb directly, so the results show which tables were read.
 */
package com.nortatra.soulsync.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun librariesAndItemsAreReadFromTheChosenLanguagesTables() {
        Prefs.init(context)
        Database.init(context, "1")
        // The bundled language tables repeat the English texts, so give the Russian ones their own,
        // one item fewer.
        SQLiteDatabase.openDatabase(context.getDatabasePath("programdb").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("UPDATE library_ru SET lib_name = ? WHERE lib_id = 8", arrayOf("Сердце"))
            it.execSQL("UPDATE item_ru SET item_positive = ? WHERE item_id = 801", arrayOf("Я открываю сердце радости."))
            it.execSQL("DELETE FROM item_ru WHERE item_id = 803")
        }
        val english = Database.libraries()
        assertEquals((1..24).toList(), english.map { it.id })
        // Ids 21 to 24 are the only premium libraries.
        assertEquals(listOf(21, 22, 23, 24), english.filter { it.isPremium }.map { it.id })
        assertEquals("I open my heart to joy every day.", Database.items(8).first().affirmation)

        Prefs.lang = 4
        assertEquals("Сердце", Database.libraries().first { it.id == 8 }.name)
        // Results follow the order of the requested ids, a duplicate keeps only its first place,
        // and unknown ids such as 0 are dropped.
        val items = Database.items(listOf(802, 801, 802, 0))
        assertEquals(listOf(802, 801), items.map { it.id })
        assertEquals("Я открываю сердце радости.", items[1].affirmation)
        assertEquals("Сердце", items[1].libraryName)
        // itemIds must give the same ids, in the same order, as items for a library.
        assertEquals(Database.itemIds(8), Database.items(8).map { it.id })
    }
}
