/*
 * Builds the two files a client takes home from a playlist session: a mixed M4A audio track and a
 * paginated PDF summary, both saved in an "exports" folder in app-private storage. Both name their
 * file through baseName, so repeated exports for the same client and playlist resolve to the same
 * paths. makeAudio picks the voice sources, passes them with the selected music to AudioMixer on a
 * background dispatcher, and turns each failure into an ExportException with a localized message.
 * makePdf draws top to bottom with a shared y cursor, and its local helpers start a new page
 * whenever the next block would cross the bottom limit.
 */
package com.nortatra.soulsync.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import androidx.core.content.res.ResourcesCompat

import com.nortatra.soulsync.R
import com.nortatra.soulsync.data.AffirmationItem
import com.nortatra.soulsync.data.ClientProfile
import com.nortatra.soulsync.data.ListeningProgressStore
import com.nortatra.soulsync.data.MusicLibrary
import com.nortatra.soulsync.data.Playlist
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.data.Prefs

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Genera los archivos que el cliente se lleva: el audio (M4A) y el PDF
 * (tipografía Rubik, cards suaves, número de página).
 *
 * - Audio: combina voz + música seleccionada con [AudioMixer].
 * - PDF: resumen de la sesión con los cards de Issue/Affirmation, el bloque para
 *   leer en voz alta y el tracker de repetición del cliente.
 */
object ExportService {

    /**
     * Carries a message that makeAudio has already resolved from string resources before throwing.
     */
    class ExportException(message: String) : Exception(message)

    /**
     * Creates the folder when it is missing; the result of mkdirs is ignored, so a failure only
     * shows up later when a file is written into it.
     */
    fun exportsDir(context: Context): File =
        File(context.filesDir, "exports").apply { mkdirs() }

    private fun safeName(raw: String): String {
        // Swaps path separators, characters reserved in file names on common file systems, and
        // newlines for underscores so the result stays one file name; e.g. "Ana/B: Calm" becomes
        // "Ana_B_ Calm".
        val cleaned = raw.replace(Regex("""[\\/:*?"<>|\n]"""), "_").trim()
        // A name that is empty after trimming falls back to a fixed default, so the export never
        // ends up named just ".m4a".
        return if (cleaned.isEmpty()) "SoulSync" else cleaned
    }

    /** "Cliente - Playlist" (con cliente) o solo "Playlist" (sesión sin cliente). */
    fun baseName(playlist: Playlist, profile: ClientProfile?): String {
        // e.g. client "Ana" and playlist "Calm" give "Ana - Calm"; sanitizing runs on the joined
        // string, so both parts are cleaned.
        val name = if (profile != null) "${profile.name} - ${playlist.name}" else playlist.name
        return safeName(name)
    }

    /**
     * Mezcla y escribe el M4A. Corre fuera del hilo principal y avisa el progreso
     * del render. Lanza [ExportException] con un mensaje localizable si falta la
     * voz, la música o el render falla.
     */
    suspend fun makeAudio(
        context: Context,
        playlist: Playlist,
        items: List<AffirmationItem>,
        profile: ClientProfile?,
        useRecording: Boolean,
        balance: Float,
        onProgress: (Float) -> Unit = {}
    ): File = withContext(Dispatchers.Default) {
        // The path depends only on the client and playlist names, so each new export targets the
        // same file as the previous one.
        val out = File(exportsDir(context), baseName(playlist, profile) + ".m4a")

        // ¿De dónde sale la voz? Grabación del cliente o las voces incluidas en la app.
        val voiceSources: List<AudioSource> = if (useRecording) {
            // Recording mode uses the one recording stored for the playlist; a missing or
            // zero-length file is filtered out, which leaves the list empty.
            listOf(PlaylistStore.recordingFile(playlist.id))
                .filter { it.exists() && it.length() > 0L }
                .map { AudioSource.FileSource(it) }
        } else {
            val folder = Prefs.voiceFolder()
            // Bundled voices are found by the folder name, repeated as a file prefix, plus the
            // item id: folder "f" and id 7 give "f/f7.mp3". Items without a matching asset are
            // skipped silently.
            items.map { AudioSource.Asset("$folder/$folder${it.id}.mp3") }
                .filter { it.exists(context) }
        }
        // Fails only when no voice is found at all; if some voices are missing, the export still
        // goes ahead with the ones that exist.
        if (voiceSources.isEmpty()) {
            throw ExportException(context.getString(R.string.export_no_voice))
        }

        // Música = la pista seleccionada.
        val music = AudioSource.fromUri(MusicLibrary.selectedTrack.uri)

        try {
            // Balance is clamped to 0..1 before mixing, so an out-of-range value never reaches the
            // mixer.
            AudioMixer.render(
                context,
                music,
                voiceSources,
                balance.coerceIn(0f, 1f),
                out
            ) { fraction ->
                ensureActive()
                // The ensureActive call just above runs on every progress tick, so a cancelled job
                // aborts the render from inside the callback before any progress is reported.
                onProgress(fraction)
            }
        } catch (e: CancellationException) {
            // Deletes the partial file and rethrows the same exception, so the caller's coroutine
            // still sees a cancellation rather than an ExportException.
            out.delete()
            throw e
        } catch (e: AudioMixer.NoMusicException) {
            // Missing music gets its own localized message, separate from the generic failure
            // below.
            throw ExportException(context.getString(R.string.export_no_music))
        } catch (e: Exception) {
            // Any other error removes the partial output and replaces the cause with a generic
            // localized message; the original exception is not attached.
            out.delete()
            throw ExportException(context.getString(R.string.export_failed))
        }

        // Covers a render that returned normally but left no file, or an empty one.
        if (!out.exists() || out.length() == 0L) {
            throw ExportException(context.getString(R.string.export_failed))
        }
        out
    }

    /**
     * Genera el PDF de la sesión y devuelve el archivo.
     */
    fun makePdf(
        context: Context,
        playlist: Playlist,
        items: List<AffirmationItem>,
        profile: ClientProfile?
    ): File {
        val out = File(exportsDir(context), baseName(playlist, profile) + " - Affirmations.pdf")
        // Removes any earlier export with the same name before the new document is built.
        out.delete()

        // Tipografía base = Rubik de la app (recursos). Fallback gracioso si no resuelve.
        val regular = ResourcesCompat.getFont(context, R.font.rubikregular) ?: Typeface.DEFAULT
        val bold = ResourcesCompat.getFont(context, R.font.rubiksemibold) ?: Typeface.DEFAULT_BOLD

        // Tries one logo resource and then another; if both decode to null, the header logo and
        // the watermark are skipped.
        val logo: Bitmap? =
            BitmapFactory.decodeResource(context.resources, R.drawable.notxtlogopro)
                ?: BitmapFactory.decodeResource(context.resources, R.drawable.notxtlogo)

        // A4 in PostScript points, the unit PdfDocument uses for page sizes. contentW = 595 - 88 =
        // 507, and text stops 56 points above the bottom edge, leaving room for the footer
        // baseline at pageH - 30.
        val pageW = 595
        val pageH = 842
        val margin = 44f
        val contentW = pageW - margin * 2
        val bottomLimit = pageH - 56f
        val textW = contentW - 12f // ancho útil dentro del card de la Affirmation

        val document = PdfDocument()
        // page, canvas and y are shared by all the local helpers below; y is the top of the next
        // block in page coordinates.
        var pageNumber = 0
        var page: PdfDocument.Page? = null
        var canvas: Canvas? = null
        var y = 0f

        fun textPaint(isBold: Boolean, size: Float, color: Int) = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = if (isBold) bold else regular
            textSize = size
            this.color = color
        }

        // Builds a wrapping layout, with extra adding points between lines. Turning off
        // include-pad makes the measured height match exactly what draw later consumes.
        fun makeLayout(text: String, paint: TextPaint, width: Float, extra: Float = 3f): StaticLayout =
            StaticLayout.Builder.obtain(text, 0, text.length, paint, width.toInt())
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(extra, 1f)
                .setIncludePad(false)
                .build()

        fun footer() {
            // Does nothing until the first page exists.
            val c = canvas ?: return
            val text = "SoulSync · Example Studio · $pageNumber"
            val p = textPaint(false, 9f, 0xFF8C7387.toInt())
            // Right-aligns the label by subtracting its measured width from the right margin.
            c.drawText(text, pageW - margin - p.measureText(text), pageH - 30f, p)
        }

        // Stamps the footer on the current page before closing it, so the number shown is that
        // page's own, not the next one's.
        fun newPage() {
            page?.let {
                footer()
                document.finishPage(it)
            }
            pageNumber++
            val info = PdfDocument.PageInfo.Builder(pageW, pageH, pageNumber).create()
            val p = document.startPage(info)
            page = p
            canvas = p.canvas
            // Marca de agua: el logo a un 5% en el centro.
            logo?.let {
                // An alpha of 13 out of 255 is about 5% opacity.
                val wm = Paint().apply { alpha = 13 }
                val size = 260f
                // Centers a 260-point square: left = 297.5 - 130 = 167.5, top = 421 - 130 = 291.
                val left = pageW / 2f - size / 2f
                val top = pageH / 2f - size / 2f
                p.canvas.drawBitmap(it, null, RectF(left, top, left + size, top + size), wm)
            }
            // Every new page resets the cursor to the top margin.
            y = margin
        }

        fun ensure(height: Float) {
            // A block that would cross bottomLimit moves to a fresh page; nothing splits a block,
            // so one taller than 754 points is still drawn whole on the new page.
            if (y + height > bottomLimit) newPage()
        }

        /** Mide y dibuja un bloque de texto en la posición actual. */
        fun draw(
            text: String,
            paint: TextPaint,
            x: Float = margin,
            width: Float = contentW,
            spaceAfter: Float = 0f,
            extra: Float = 3f
        ) {
            // Empty text draws nothing and leaves y unchanged, so spaceAfter is not added either.
            if (text.isEmpty()) return
            val layout = makeLayout(text, paint, width, extra)
            // ensure runs before canvas is read because it may replace canvas with the one for a
            // new page.
            ensure(layout.height.toFloat())
            val c = canvas ?: return
            // Translating moves the origin so the layout draws at (x, y); save and restore undo
            // the shift for later drawing in absolute coordinates.
            c.save()
            c.translate(x, y)
            layout.draw(c)
            c.restore()
            y += layout.height + spaceAfter
        }

        // ── Página 1 ─────────────────────────────────────────────────────────────
        newPage()
        // The header is drawn at absolute positions rather than through draw, so y is advanced by
        // hand afterwards.
        canvas?.let { c ->
            // Encabezado: logo + nombre de marca
            logo?.let { c.drawBitmap(it, null, RectF(margin, y, margin + 46f, y + 46f), null) }
            c.drawText("SoulSync", margin + 58f, y + 20f, textPaint(true, 20f, 0xFF2E2933.toInt()))
            c.drawText(
                context.getString(R.string.subappname),
                margin + 58f, y + 38f,
                textPaint(false, 10f, 0xFF8C7387.toInt())
            )
        }
        y += 64f

        // Card: título de la playlist + "Prepared for: <cliente>" + fecha
        val cardH = if (profile != null) 80f else 62f
        canvas?.let { c ->
            val rect = RectF(margin, y, margin + contentW, y + cardH)
            c.drawRoundRect(rect, 12f, 12f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFAF0F2.toInt() })
            c.drawRoundRect(
                rect, 12f, 12f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = 0xFFD6B859.toInt(); style = Paint.Style.STROKE; strokeWidth = 0.8f
                }
            )
            // Baselines: the title sits 28 points below the card top, then 20 more; the client
            // line adds 16, so with a client the date baseline is y + 64, inside the 80-point
            // card.
            var ty = y + 28f
            c.drawText(playlist.name, margin + 16f, ty, textPaint(true, 16f, 0xFF2E2933.toInt()))
            ty += 20f
            if (profile != null) {
                c.drawText(
                    "${context.getString(R.string.pdf_prepared_for)}: ${profile.name}",
                    margin + 16f, ty, textPaint(false, 11f, 0xFF916187.toInt())
                )
                ty += 16f
            }
            c.drawText(playlist.createdText, margin + 16f, ty, textPaint(false, 10f, 0xFF8C7387.toInt()))
        }
        y += cardH + 22f

        // ── Tus Affirmations ─────────────────────────────────────────────────────
        draw(context.getString(R.string.pdf_your_affirmations), textPaint(true, 15f, 0xFF2E2933.toInt()), spaceAfter = 10f)

        items.forEachIndexed { index, item ->
            val headerPaint = textPaint(true, 12.5f, 0xFF2E2933.toInt())
            val libraryPaint = textPaint(false, 9.5f, 0xFF8C7387.toInt())
            val insightPaint = textPaint(false, 10.5f, 0xFF8C7387.toInt())
            val affirmPaint = textPaint(true, 12f, 0xFF916187.toInt())

            val header = "${index + 1}. ${item.title}"
            val insightText = "${context.getString(R.string.issue)} ${item.insight}"

            val hHeader = makeLayout(header, headerPaint, contentW).height
            // An empty library name or affirmation is measured as one space so it still reserves a
            // line, even though draw later skips the empty string.
            val hLib = makeLayout(item.libraryName.ifEmpty { " " }, libraryPaint, contentW).height
            val hInsight = makeLayout(insightText, insightPaint, contentW).height
            val hAffirm = makeLayout(item.affirmation.ifEmpty { " " }, affirmPaint, textW).height

            // Reserva el bloque entero para no partir una Affirmation entre páginas.
            ensure((hHeader + hLib + hInsight + hAffirm + 24).toFloat())

            // Spacing after header, library, insight and affirmation adds up to 23 points, covered
            // by the 24 reserved above.
            draw(header, headerPaint, spaceAfter = 1f)
            draw(item.libraryName, libraryPaint, spaceAfter = 4f)
            draw(insightText, insightPaint, spaceAfter = 4f)

            // Barra lateral + texto de la Affirmation
            // The 3pt bar spans the affirmation's height minus 1pt at each end.
            canvas?.drawRoundRect(
                RectF(margin, y + 1f, margin + 3f, y + hAffirm - 1f), 1.5f, 1.5f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD6B859.toInt() }
            )
            // The bar is drawn at the current y first; because the whole block was reserved, this
            // draw does not move to a new page, so the bar and the text stay aligned.
            draw(item.affirmation, affirmPaint, x = margin + 12f, width = textW, spaceAfter = 14f)
        }

        // ── Lee estas Affirmations juntas ────────────────────────────────────────
        y += 6f
        draw(context.getString(R.string.pdf_read_aloud), textPaint(true, 15f, 0xFF2E2933.toInt()), spaceAfter = 8f)
        // All affirmations joined into one paragraph; with no items it is empty and draw skips it.
        val readAloud = items.joinToString(" ") { it.affirmation }
        draw(readAloud, textPaint(false, 12f, 0xFF2E2933.toInt()), spaceAfter = 18f, extra = 5f)

        // ── Tracker de repetición: 21 círculos numerados, 2 filas de 11 ──────────
        ensure(120f)
        draw(context.getString(R.string.pdf_tracker), textPaint(true, 15f, 0xFF2E2933.toInt()), spaceAfter = 4f)
        draw(context.getString(R.string.pdf_tracker_hint), textPaint(false, 10f, 0xFF8C7387.toInt()), spaceAfter = 10f)
        canvas?.let { c ->
            val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFD6B859.toInt(); style = Paint.Style.STROKE; strokeWidth = 0.9f
            }
            val numPaint = textPaint(false, 9f, 0xFF8C7387.toInt())
            val r = 15f
            val spacing = 47.7f
            // Circles wrap every 11: i = 12 gives row 1, column 1.
            for (i in 0 until ListeningProgressStore.PROGRAM_DAYS) {
                val row = i / 11
                val col = i % 11
                // The last column's right edge is 44 + 10 × 47.7 + 30 = 551, exactly pageW -
                // margin.
                val cx = margin + col * spacing + r
                val cy = y + row * 40f + r
                c.drawCircle(cx, cy, r, stroke)
                val label = "${i + 1}"
                // Centers the number horizontally; the 3.5-point drop places the small digits near
                // the vertical middle.
                c.drawText(label, cx - numPaint.measureText(label) / 2f, cy + 3.5f, numPaint)
            }
        }
        // The circles use absolute coordinates, so y is advanced by hand: 90 points clears two
        // rows, whose lower edge is at y + 70.
        y += 6f * 15f

        // ── Información importante ───────────────────────────────────────────────
        ensure(80f)
        draw(context.getString(R.string.infoNote), textPaint(true, 13f, 0xFF2E2933.toInt()), spaceAfter = 6f)
        draw(context.getString(R.string.infoDes), textPaint(false, 9.5f, 0xFF8C7387.toInt()), spaceAfter = 6f, extra = 2f)
        // The seven info strings are drawn in this fixed order, each through draw, so any of them
        // can start a new page.
        for (res in listOf(
            R.string.infoPsi1, R.string.infoPsi2, R.string.infoPsi3, R.string.infoPsi4,
            R.string.infoPsi5, R.string.infoPsi6, R.string.infoPsi7
        )) {
            draw(context.getString(res), textPaint(false, 9.5f, 0xFF2E2933.toInt()), spaceAfter = 4f, extra = 2f)
        }
        y += 6f
        draw(context.getString(R.string.moreinfo), textPaint(false, 9f, 0xFF8C7387.toInt()))

        // newPage only closes the previous page, so the last one needs its footer and finishPage
        // here.
        page?.let {
            footer()
            document.finishPage(it)
        }

        // Closing in finally releases the document even when writing the file throws.
        try {
            FileOutputStream(out).use { document.writeTo(it) }
        } finally {
            document.close()
        }
        return out
    }
}
