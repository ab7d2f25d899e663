/*
 * Names four sheet kinds as a closed set, so a `when` over them can be exhaustive.
 */
package com.nortatra.soulsync.ui.playlists

internal enum class DetailSheet { EDIT, RECORD, SHARE, ASSIGN }
