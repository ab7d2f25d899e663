/*
 * A named playlist whose source is SCAN or CUSTOM; profileId may be null.
 */
package com.nortatra.soulsync.data

data class Playlist(
    val id: Int,
    val name: String,
    val createdText: String,
    val profileId: Int?,
    val source: Source,
) {
    enum class Source { SCAN, CUSTOM }
}
