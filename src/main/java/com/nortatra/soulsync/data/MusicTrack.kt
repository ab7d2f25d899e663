/*
 * A music entry; imported tracks use their URI string as id.
 */
package com.nortatra.soulsync.data

import android.net.Uri

data class MusicTrack(
    val id: String,
    val title: String,
    val uri: Uri,
    val isDefault: Boolean
)
