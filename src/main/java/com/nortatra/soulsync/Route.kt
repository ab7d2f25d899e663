/*
 * Closed set of routes: the single Music case, or a profile or playlist chosen by Int id.
 */
package com.nortatra.soulsync

sealed interface Route {
    data object Music : Route
    data class ProfileDetail(val id: Int) : Route
    data class PlaylistDetail(val id: Int) : Route
}
