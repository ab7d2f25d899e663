package com.nortatra.soulsync

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * App-wide navigation state: the selected tab, one back stack per tab, and the
 * pending scan request and sheet, as observable state. Selecting the current tab
 * again pops its stack to root; opening a playlist or profile resets the target
 * tab's stack.
 */
object AppRouter {
    var tab: Tab by mutableStateOf(Tab.HOME)

    /**
     * One list per Tab entry, built once, so getValue in stack always finds a list.
     */
    private val stacks = Tab.entries.associateWith { mutableStateListOf<Route>() }
    fun stack(tab: Tab): SnapshotStateList<Route> = stacks.getValue(tab)
    /**
     * Reads tab on every access, so it follows later tab changes.
     */
    val currentStack get() = stack(tab)

    var scanRequest: ScanRequest? by mutableStateOf(null)
    var sheet: GlobalSheet? by mutableStateOf(null)
    var recording: Boolean by mutableStateOf(false)

    fun push(route: Route) { currentStack.add(route) }
    fun pop(): Boolean {
        // Returns false and removes nothing when the current tab's stack is empty.
        if (currentStack.isEmpty()) return false
        currentStack.removeAt(currentStack.lastIndex)
        return true
    }

    fun selectTab(newTab: Tab) {
        // Reselecting the current tab pops it to root; switching keeps all stacks intact.
        if (tab == newTab) stack(newTab).clear() else tab = newTab
    }

    fun startScan(profileId: Int? = null) { scanRequest = ScanRequest(profileId) }

    /** Replace, so two opens never stack two playlists. */
    fun openPlaylist(id: Int) {
        tab = Tab.PLAYLISTS
        stack(Tab.PLAYLISTS).apply { clear(); add(Route.PlaylistDetail(id)) }
    }

    fun openProfile(id: Int) {
        tab = Tab.USERS
        stack(Tab.USERS).apply { clear(); add(Route.ProfileDetail(id)) }
    }

    /** Launches the paywall, if a launcher is registered. */
    var paywallLauncher: (() -> Unit)? = null
    fun showPaywall() { paywallLauncher?.invoke() }
}
