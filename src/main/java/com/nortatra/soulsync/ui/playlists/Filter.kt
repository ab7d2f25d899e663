/*
 * Closed set of filters: two singletons plus one profile filter whose equality depends only on its
 * id.
 */
package com.nortatra.soulsync.ui.playlists

internal sealed interface Filter {
    data object All : Filter
    data object General : Filter
    data class Profile(val id: Int) : Filter
}
