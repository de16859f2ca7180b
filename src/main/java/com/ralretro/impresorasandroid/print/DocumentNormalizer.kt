/*
 * Copies incoming content into private job files and builds the PrintJobItem records for them.
 * fromUri settles on a display name and a MIME type, maps that type to READY or NEEDS_CONVERSION
 * through statusFor, and then copies the bytes to filesDir/jobs/<uuid>.<ext>. fromText instead
 * lays plain text out into a paged PDF in the same folder. The companion's isSupported uses the
 * same tables, so a caller can filter candidates before importing them.
 */
package com.ralretro.impresorasandroid.print

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.provider.OpenableColumns
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.ralretro.impresorasandroid.model.JobStatus
import com.ralretro.impresorasandroid.model.PrintJobItem
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Turns what enters the app (a picked, shared or downloaded file, or shared text) into a queued
 * job whose file lives in filesDir/jobs.
 */
class DocumentNormalizer(private val context: Context) {

    fun fromUri(
        uri: Uri,
        mimeType: String?,
        sourceKey: String = "",
        sourceDate: Long = 0L,
        autoLoaded: Boolean = false
    ): PrintJobItem {
        val resolver = context.contentResolver
        // The name comes from the provider's DISPLAY_NAME if it is not blank, then from the URI's
        // last path segment after its last '/', then falls back to "archivo". runCatching lets a
        // provider that throws still reach these fallbacks.
        val displayName = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment?.substringAfterLast('/') ?: "archivo"
        val resolvedType = resolver.getType(uri)?.lowercase()?.takeIf { it in MIME_BY_EXTENSION.values || it.startsWith("image/") }
            ?: MIME_BY_EXTENSION[displayName.substringAfterLast('.', "").lowercase()]
            ?: mimeType?.lowercase()?.takeIf { !it.contains('*') }
            ?: throw IllegalArgumentException("Formato no reconocido: $displayName")
        // A type can be recognised yet unsupported: for example "text/plain" passed by the caller
        // gets past the lookup, but statusFor returns null for it.
        val status = statusFor(resolvedType)
            ?: throw IllegalArgumentException("Formato no compatible: $displayName")

        // A random id names the file, so imports with the same display name never collide in the
        // jobs folder.
        val id = UUID.randomUUID().toString()
        // The extension is chosen by reverse lookup in the map's insertion order, so "image/jpeg"
        // yields "jpg" rather than "jpeg". An image type that is not in the table keeps the name's
        // extension, or else its subtype.
        val extension = MIME_BY_EXTENSION.entries.firstOrNull { it.value == resolvedType }?.key
            ?: displayName.substringAfterLast('.', "").lowercase().ifBlank { resolvedType.substringAfter('/') }
        val target = File(jobsDir(), "$id.$extension")
        // Any failure, including the null-stream case thrown just inside, deletes the partial
        // target and is rethrown as IllegalStateException with the original cause kept.
        try {
            val input = resolver.openInputStream(uri) ?: throw IllegalStateException("No se pudo leer $displayName")
            input.use { source -> FileOutputStream(target).use { source.copyTo(it) } }
        } catch (e: Exception) {
            target.delete()
            throw IllegalStateException("No se pudo leer $displayName", e)
        }
        return PrintJobItem(
            id = id,
            displayName = displayName,
            mimeType = resolvedType,
            localPath = target.absolutePath,
            createdAt = System.currentTimeMillis(),
            status = status,
            sourceKey = sourceKey,
            sourceDate = sourceDate,
            autoLoaded = autoLoaded
        )
    }

    /** Lays the text out on A4 pages (595 x 842 pt) as a PDF job. */
    fun fromText(text: String): PrintJobItem {
        val id = UUID.randomUUID().toString()
        val target = File(jobsDir(), "$id.pdf")
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 11f
        }
        // Text width is 595 − 2·54 = 487 pt.
        val width = PAGE_W - 2 * MARGIN
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
            .build()
        val pdf = PdfDocument()
        try {
            var line = 0
            var pageNumber = 1
            // do-while guarantees at least one page even when the layout has no lines to draw.
            do {
                val page = pdf.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNumber++).create())
                val top = layout.getLineTop(line)
                var end = line
                // Each page takes lines while their bottom, measured from the page's first line
                // top, fits in 842 − 108 = 734 pt. If a single line is taller than that, the next
                // statement forces one line onto the page so the loop still advances.
                while (end < layout.lineCount && layout.getLineBottom(end) - top <= PAGE_H - 2 * MARGIN) end++
                if (end == line && end < layout.lineCount) end++
                page.canvas.save()
                // The clip hides the lines that belong to other pages. The translate moves the
                // first line of this page to the top margin, for example top=734 is drawn at y=54.
                page.canvas.clipRect(MARGIN, MARGIN, MARGIN + width, PAGE_H - MARGIN)
                page.canvas.translate(MARGIN.toFloat(), (MARGIN - top).toFloat())
                layout.draw(page.canvas)
                page.canvas.restore()
                pdf.finishPage(page)
                line = end
            } while (line < layout.lineCount)
            FileOutputStream(target).use { pdf.writeTo(it) }
        } finally {
            // finally closes the PdfDocument even when writing to the file throws.
            pdf.close()
        }
        return PrintJobItem(
            id = id,
            displayName = "Texto compartido.pdf",
            mimeType = "application/pdf",
            localPath = target.absolutePath,
            createdAt = System.currentTimeMillis(),
            status = JobStatus.READY,
            message = "Texto convertido a PDF"
        )
    }

    /**
     * mkdirs runs on every call, so the folder is recreated if it was deleted between imports.
     */
    private fun jobsDir(): File = File(context.filesDir, "jobs").apply { mkdirs() }

    companion object {
        /**
         * A4 in PostScript points; a 54 pt margin is 0.75 inch.
         */
        private const val PAGE_W = 595
        private const val PAGE_H = 842
        private const val MARGIN = 54

        /** Word and Office kinds that go through the converters. */
        private val OFFICE_EXTENSIONS = setOf("docx", "doc", "odt", "rtf", "xls", "xlsx", "ods", "ppt", "pptx", "odp")

        /**
         * Keys are lowercase extensions, and their order matters for the reverse lookup in
         * fromUri. isSupported looks a file up here by its name's extension only when the MIME
         * type is null or unsupported.
         */
        private val MIME_BY_EXTENSION = mapOf(
            "pdf" to "application/pdf",
            "jpg" to "image/jpeg",
            "jpeg" to "image/jpeg",
            "png" to "image/png",
            "webp" to "image/webp",
            "gif" to "image/gif",
            "bmp" to "image/bmp",
            "heic" to "image/heic",
            "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "doc" to "application/msword",
            "odt" to "application/vnd.oasis.opendocument.text",
            "rtf" to "application/rtf",
            "xls" to "application/vnd.ms-excel",
            "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "ods" to "application/vnd.oasis.opendocument.spreadsheet",
            "ppt" to "application/vnd.ms-powerpoint",
            "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "odp" to "application/vnd.oasis.opendocument.presentation"
        )

        private fun statusFor(mimeType: String): JobStatus? = when {
            mimeType == "application/pdf" || mimeType.startsWith("image/") -> JobStatus.READY
            OFFICE_EXTENSIONS.any { MIME_BY_EXTENSION[it] == mimeType } -> JobStatus.NEEDS_CONVERSION
            else -> null
        }

        /** Whether a file of this name or type can become a job. */
        fun isSupported(displayName: String, mimeType: String?): Boolean =
            (mimeType?.lowercase()?.let(::statusFor) ?: MIME_BY_EXTENSION[displayName.substringAfterLast('.', "").lowercase()]?.let(::statusFor)) != null
    }
}
