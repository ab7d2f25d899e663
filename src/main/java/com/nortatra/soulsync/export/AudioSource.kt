/*
 * Turns a bundled asset, a file or any other Uri into a source a MediaExtractor can read, with
 * fromUri choosing the variant by scheme and attach feeding the matching setDataSource overload.
 */
package com.nortatra.soulsync.export

import android.content.Context
import android.media.MediaExtractor
import android.net.Uri

import java.io.File
import java.io.IOException

/**
 * Abstracts "where is this audio coming from": a bundled asset, an on-disk file,
 * or any other [Uri].
 *
 * [attach] hands the extractor whatever it needs to read the source: a file
 * descriptor for bundled assets, or a plain path/Uri otherwise.
 */
sealed class AudioSource {
    class Asset(val path: String) : AudioSource() {
        /**
         * Opens the asset's descriptor only to close it again, and any failure to open yields
         * false rather than throwing.
         */
        fun exists(context: Context): Boolean =
            try { context.assets.openFd(path).close(); true } catch (_: Exception) { false }
    }
    class FileSource(val file: File) : AudioSource()
    class UriSource(val uri: Uri) : AudioSource()

    @Throws(IOException::class)
    fun attach(context: Context, extractor: MediaExtractor) {
        when (this) {
            is Asset -> {
                context.assets.openFd(path).use { afd ->
                    extractor.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                }
            }
            is FileSource -> extractor.setDataSource(file.absolutePath)
            is UriSource -> extractor.setDataSource(context, uri, null)
        }
    }

    companion object {
        fun fromUri(uri: Uri): AudioSource = when (uri.scheme) {
            "file" -> FileSource(File(uri.path ?: ""))
            "asset" -> Asset((uri.path ?: "").removePrefix("/"))
            else -> UriSource(uri)
        }
    }
}
