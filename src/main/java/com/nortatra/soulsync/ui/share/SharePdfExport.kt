package com.nortatra.soulsync.ui.share

import android.content.Context

import com.nortatra.soulsync.data.AffirmationItem
import com.nortatra.soulsync.data.ClientProfile
import com.nortatra.soulsync.data.Playlist
import com.nortatra.soulsync.export.ExportService

import java.io.File

/** Builds the PDF of the playlist that is being shared. */
internal suspend fun makeSharePdf(
    context: Context,
    list: Playlist,
    items: List<AffirmationItem>,
    profile: ClientProfile?,
): File = ExportService.makePdf(context, list, items, profile)
