/*
 * Gives PdfDocument a text-only body for tests. startPage builds a Page around a canvas that
 * records every string drawn on it, finishPage turns that record into one page entry, and writeTo
 * writes the entries with a newline between them. Pages have to go through startPage and then
 * finishPage before writeTo, because only finished pages are kept.
 */
package com.nortatra.soulsync.export

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Test only. Robolectric has no PdfDocument (its native document is never made), so here each page
 * is drawn on a bitmap with the native graphics, and writeTo writes the text drawn on the finished
 * pages, one page per line.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /**
     * One string per finished page, in finish order; writeTo reads this list.
     */
    private val pages = mutableListOf<String>()

    /**
     * Each override records the text and then still calls Canvas, so the bitmap is drawn on as
     * usual.
     */
    private class TextCanvas(bitmap: Bitmap) : Canvas(bitmap) {
        val text = StringBuilder()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            // The trailing space keeps separately drawn strings from running together.
            this.text.append(text).append(' ')
            super.drawText(text, x, y, paint)
        }
        override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) {
            // This overload takes an end index, while the CharArray one below takes a count; each
            // append matches its own call's meaning.
            this.text.append(text, start, end).append(' ')
            super.drawText(text, start, end, x, y, paint)
        }
        override fun drawTextRun(
            text: CharSequence, start: Int, end: Int, contextStart: Int, contextEnd: Int,
            x: Float, y: Float, isRtl: Boolean, paint: Paint,
        ) {
            this.text.append(text, start, end).append(' ')
            super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint)
        }
        override fun drawTextRun(
            text: CharArray, index: Int, count: Int, contextIndex: Int, contextCount: Int,
            x: Float, y: Float, isRtl: Boolean, paint: Paint,
        ) {
            this.text.append(text, index, count).append(' ')
            super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint)
        }
    }

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = TextCanvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))
        // Page has no public constructor, so it is built by reflection around the TextCanvas that
        // finishPage later casts back.
        return PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(canvas, info)
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        // The cast only holds for pages made by startPage above. Newlines become spaces, so each
        // page stays on one output line.
        pages += (page.canvas as TextCanvas).text.toString().replace('\n', ' ')
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        // No trailing newline is written, so reading the lines gives exactly one entry per page.
        out.write(pages.joinToString("\n").toByteArray())
    }

    @Implementation
    protected fun close() {}
}
