/*
 * One affirmation's title, insight and text, tagged with its library's id and name.
 */
package com.nortatra.soulsync.data

data class AffirmationItem(
    val id: Int,
    val libraryId: Int,
    val title: String,
    val insight: String,
    val affirmation: String,
    val libraryName: String
)
