/*
 * Wraps export files in FileProvider content URIs and builds SEND or SEND_MULTIPLE intents that
 * carry them, along with a derived MIME type, matching ClipData and a read grant. shareToApps and
 * emailFallback put that intent behind a system chooser. emailApps instead clones it once per
 * installed mail package that can resolve it, so the caller can show a picker and pass the choice
 * to openEmail. All launches go through launch, which returns false instead of throwing when no
 * handler exists or a SecurityException occurs. Public entry points reject an empty file list
 * because baseIntent reads the first file.
 */
package com.nortatra.soulsync.export

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File

/**
 * Delivers finished export files (PDFs or audio) to the user — either through the
 * generic share chooser or by staging them as attachments in an email app's compose screen.
 */
object ShareHelper {

    /**
     * The intent is already bound to one activity component and carries the attachments and email
     * extras.
     */
    class EmailApp(
        val label: String,
        val icon: Drawable?,
        val intent: Intent
    )

    /**
     * Each file must lie under a path the provider shares, or getUriForFile throws.
     */
    private fun uris(context: Context, files: List<File>): ArrayList<Uri> =
        ArrayList(files.map { file ->
            FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                file
            )
        })

    private fun mimeType(files: List<File>): String {
        val types = files
            .map { file ->
                when (file.extension.lowercase()) {
                    "pdf" -> "application/pdf"
                    "mp3" -> "audio/mpeg"
                    "m4a" -> "audio/mp4"
                    else -> "application/octet-stream"
                }
            }
            .distinct()
        return when {
            types.size == 1 -> types.first()
            types.all { it.startsWith("audio/") } -> "audio/*"
            else -> "*/*"
        }
    }

    private fun baseIntent(context: Context, files: List<File>): Intent {
        val uris = uris(context, files)
        val type = mimeType(files)
        val intent = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.first())
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(
                Intent.EXTRA_STREAM,
                uris
            )
        }
        intent.type = type
        // The URIs also go into ClipData so the read grant reaches every attachment, not only the
        // first, and files.first() needs a non-empty list.
        intent.clipData = ClipData(
            files.first().name,
            arrayOf(type),
            ClipData.Item(uris.first())
        ).also { clip -> uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) } }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent
    }

    /**
     * Opens the generic share sheet. Returns false instead of throwing when no
     * matching app exists or the Android share surface rejects the request.
     */
    fun shareToApps(context: Context, files: List<File>, chooserTitle: String): Boolean {
        if (files.isEmpty()) return false
        // The grant flag is repeated on the chooser wrapper so it covers the URIs on the way to
        // the picked app.
        val intent = Intent.createChooser(baseIntent(context, files), chooserTitle)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return launch(context, intent)
    }

    // Gmail plus other common mail clients. The SENDTO query below discovers mailto:
    // handlers automatically; this explicit list is merged in as a safety net for
    // clients the automatic query misses.
    private val knownEmailPackages = listOf(
        "com.google.android.gm",                     // Gmail
        "com.microsoft.office.outlook",              // Outlook
        "com.samsung.android.email.provider",        // Samsung Email
        "com.android.email",                         // AOSP/stock email app
        "com.yahoo.mobile.client.android.mail",      // Yahoo Mail
        "ch.protonmail.android",                     // Proton Mail
        "com.easilydo.mail",
        "me.bluemail.mail"                           // Blue Mail
    )

    /**
     * Every installed app the user could hand an email to (mailto: handlers), plus the
     * known mail clients. Deduplicated.
     */
    private fun emailPackages(context: Context): List<String> {
        val probe = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        val discovered = context.packageManager
            .queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY)
            .map { it.activityInfo.packageName }
        // Discovered packages come first, so distinct keeps their order and only adds known
        // packages that were not already found.
        return (discovered + knownEmailPackages).distinct()
    }

    /**
     * Every email app that can take THIS export as an attachment, labelled and with its
     * icon, for an in-app picker. The files ride as attachments; [recipient] /
     * [subject] / [body] prefill the email. This does NOT open anything — the caller
     * shows the list and calls [openEmail] on the user's choice. Gmail is sorted first.
     */
    fun emailApps(
        context: Context,
        files: List<File>,
        recipient: String?,
        subject: String,
        body: String
    ): List<EmailApp> {
        if (files.isEmpty()) return emptyList()
        val base = baseIntent(context, files).apply {
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
            // A null or blank recipient leaves EXTRA_EMAIL out; otherwise the recipient is trimmed
            // and sent as a one-element array.
            if (!recipient.isNullOrBlank()) {
                putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient.trim()))
            }
        }
        val pm = context.packageManager
        return emailPackages(context).mapNotNull { pkg ->
            val resolve = try {
                // Querying with the real attachment intent keeps only apps that accept this action
                // and type. A query that throws or finds no match drops the package, and only the
                // first matching activity is used.
                pm.queryIntentActivities(
                    Intent(base).setPackage(pkg),
                    PackageManager.MATCH_DEFAULT_ONLY
                ).firstOrNull()
            } catch (_: Exception) {
                null
            } ?: return@mapNotNull null
            val label = resolve.loadLabel(pm).toString()
            // Icon loading is best-effort; a failure leaves the icon null rather than
            // dropping the app from the picker.
            val icon = runCatching { resolve.loadIcon(pm) }.getOrNull()
            // Each entry gets its own copy of base so setting the component never alters the
            // shared intent.
            EmailApp(label, icon, Intent(base).setComponent(
                ComponentName(resolve.activityInfo.packageName, resolve.activityInfo.name)
            ))
        }.sortedBy { it.intent.component?.packageName != "com.google.android.gm" }
    }

    /** Launch a specific email app chosen from [emailApps] with its prepared intent. */
    fun openEmail(context: Context, app: EmailApp): Boolean =
        launch(context, Intent(app.intent))

    /** Generic chooser for emailing the files without a specific email app. */
    fun emailFallback(
        context: Context,
        files: List<File>,
        recipient: String?,
        subject: String,
        body: String,
        chooserTitle: String
    ): Boolean {
        if (files.isEmpty()) return false
        val base = baseIntent(context, files).apply {
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
            if (!recipient.isNullOrBlank()) {
                putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient.trim()))
            }
        }
        val intent = Intent.createChooser(base, chooserTitle)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return launch(context, intent)
    }

    private fun launch(context: Context, intent: Intent): Boolean = try {
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }

    /** Whether any of the email packages accepts a shared PDF. */
    fun hasEmailApp(context: Context): Boolean {
        val pm = context.packageManager
        return emailPackages(context).any { pkg ->
            runCatching {
                // The probe checks only a single-PDF send, so its answer may differ from what
                // emailApps finds for audio or for several files.
                val probe = Intent(Intent.ACTION_SEND).setType("application/pdf").setPackage(pkg)
                pm.queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()
            }.getOrDefault(false)
        }
    }

    /** Light client-side sanity check of an email address. */
    fun isValidEmail(value: String): Boolean =
        Regex("^[A-Z0-9a-z._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$").matches(value.trim())
}
