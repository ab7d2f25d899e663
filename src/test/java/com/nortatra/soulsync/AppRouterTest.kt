/*
 * Checks AppRouter's per-tab navigation on the shared singleton. Each Tab keeps its own route
 * stack: selectTab switches tabs or resets the current one, and push and pop act on the current
 * tab. openPlaylist and openProfile jump to their tab with a one-entry stack, and startScan issues
 * a new request. Because AppRouter is global state, reset runs before each test.
 */
package com.nortatra.soulsync

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class AppRouterTest {
    @Before
    fun reset() {
        // Without this, tests would see routes pushed by earlier ones, since the stacks live on a
        // singleton.
        Tab.entries.forEach { AppRouter.stack(it).clear() }
        AppRouter.tab = Tab.HOME
    }

    @Test
    fun reselectingTheCurrentTabClearsItsStackAndSwitchingKeepsIt() {
        AppRouter.selectTab(Tab.SETTINGS)
        AppRouter.push(Route.Music)
        AppRouter.selectTab(Tab.HOME)
        assertEquals(listOf(Route.Music), AppRouter.stack(Tab.SETTINGS))
        AppRouter.selectTab(Tab.SETTINGS)
        AppRouter.selectTab(Tab.SETTINGS)
        assertTrue(AppRouter.stack(Tab.SETTINGS).isEmpty())
        assertEquals(Tab.SETTINGS, AppRouter.tab)
    }

    @Test
    fun popOnAnEmptyStackAnswersFalse() {
        assertFalse(AppRouter.pop())
        AppRouter.push(Route.Music)
        assertTrue(AppRouter.pop())
        assertFalse(AppRouter.pop())
    }

    @Test
    fun openPlaylistAndProfileSwitchTabAndReplaceThatStack() {
        AppRouter.openPlaylist(1)
        AppRouter.openPlaylist(2)
        assertEquals(Tab.PLAYLISTS, AppRouter.tab)
        assertEquals(listOf(Route.PlaylistDetail(2)), AppRouter.currentStack)
        AppRouter.openProfile(7)
        assertEquals(Tab.USERS, AppRouter.tab)
        assertEquals(listOf(Route.ProfileDetail(7)), AppRouter.currentStack)
    }

    @Test
    fun eachStartScanIsANewRequest() {
        AppRouter.startScan(3)
        val first = AppRouter.scanRequest
        AppRouter.startScan(3)
        assertEquals(3, AppRouter.scanRequest?.profileId)
        // The profile id is the same, yet the two requests differ, so each call yields a distinct
        // request.
        assertNotEquals(first, AppRouter.scanRequest)
    }
}
