/*
 * Converts a Word .docx file into a PDF by reading its XML directly and drawing it with Android's
 * PdfDocument. convert opens the zip, reads word/document.xml and its relationship map, takes the
 * page size and margins from the body's section properties, and turns the body into a flat list of
 * Block values: styled paragraphs, images, plain-text tables and page breaks. renderPdf then
 * places those blocks top to bottom, carrying a y cursor and the open page across blocks and
 * starting a new page when one runs out of room. The zip stays open until the PDF is written,
 * because image bytes are read from it while the blocks are built. Any exception, including the
 * require checks, ends up as a failed Result rather than being thrown.
 */
package com.ralretro.impresorasandroid.print

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipFile

import javax.xml.parsers.DocumentBuilderFactory

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

class NativeDocxPdfConverter {

    /**
     * Checks only the file extension, case-insensitively, so "Report.DOCX" passes, and the file's
     * contents are not examined.
     */
    fun supports(input: File): Boolean = input.extension.equals("docx", ignoreCase = true)

    /**
     * Returns the output file on success; a missing input, a missing document part or body, an XML
     * or image read error, or an empty result all become a failure.
     */
    fun convert(input: File, output: File): Result<File> = runCatching {
        require(input.exists()) { "El DOCX original ya no existe" }
        require(supports(input)) { "El conversor nativo soporta DOCX" }
        // Creates the output's parent folders first so that FileOutputStream in renderPdf can open
        // the file.
        output.parentFile?.mkdirs()

        ZipFile(input).use { zip ->
            val document = zip.getEntry("word/document.xml")
                ?: throw IllegalArgumentException("DOCX invalido: falta word/document.xml")
            val documentBytes = zip.getInputStream(document).use { it.readBytes() }
            // An absent relationships part gives an empty map, so the document still converts but
            // no image can be resolved.
            val relationships = readRelationships(zip)
            val xml = parseXml(documentBytes)
            // Lookups here and below match by namespace URI and local name, which works only
            // because parseXml builds a namespace-aware DOM.
            val body = xml.getElementsByTagNameNS(W, "body").item(0) as? Element
                ?: throw IllegalArgumentException("DOCX invalido: falta w:body")
            val pageSpec = readPageSpec(body)
            val blocks = readBlocks(body, zip, relationships)
            renderPdf(blocks, pageSpec, output)
        }

        // A PDF written by renderPdf must exist and be more than 8 bytes long; anything shorter is
        // reported as a failed conversion.
        require(output.exists() && output.length() > 8) { "La conversion nativa no genero un PDF valido" }
        output
    }

    /**
     * Every part is parsed from an in-memory byte array by a fresh namespace-aware builder.
     */
    private fun parseXml(bytes: ByteArray): Document {
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            // Each feature is set inside its own runCatching, so a parser that rejects a feature
            // still gets built with the ones it accepts.
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        }
        return factory.newDocumentBuilder().parse(ByteArrayInputStream(bytes))
    }

    /**
     * Maps each relationship Id to a zip entry path, for example rId5 with Target
     * "media/image1.png" to "word/media/image1.png".
     */
    private fun readRelationships(zip: ZipFile): Map<String, String> {
        val entry = zip.getEntry("word/_rels/document.xml.rels") ?: return emptyMap()
        val xml = zip.getInputStream(entry).use { parseXml(it.readBytes()) }
        val result = linkedMapOf<String, String>()
        // The "*" wildcard matches Relationship elements in any namespace.
        val rels = xml.getElementsByTagNameNS("*", "Relationship")
        for (i in 0 until rels.length) {
            val rel = rels.item(i) as? Element ?: continue
            val id = rel.getAttribute("Id")
            val target = rel.getAttribute("Target")
            // Entries with a blank Id or Target are skipped; if an Id repeats, the later entry
            // replaces the earlier one.
            if (id.isNotBlank() && target.isNotBlank()) {
                result[id] = normalizeWordTarget(target)
            }
        }
        return result
    }

    /**
     * This resolves a relationship target against the word/ folder, or the zip root when it starts
     * with "/", and collapses "." and "..". For example, "media/../media/img.png" becomes
     * "word/media/img.png". Extra ".." segments stop at the zip root instead of going above it.
     */
    private fun normalizeWordTarget(target: String): String {
        // Backslashes are turned into forward slashes so that both separator styles split into the
        // same segments.
        val clean = target.replace('\\', '/')
        // Empty segments from "//" or a leading "/" are dropped, so "/word/media/a.png" becomes
        // "word/media/a.png".
        val parts = (if (clean.startsWith("/")) clean else "word/$clean").split('/').fold(mutableListOf<String>()) { acc, part ->
            when (part) {
                "", "." -> Unit
                ".." -> if (acc.isNotEmpty()) acc.removeAt(acc.lastIndex)
                else -> acc.add(part)
            }
            acc
        }
        return parts.joinToString("/")
    }

    private fun readPageSpec(body: Element): PageSpec {
        // Uses the last sectPr that is a direct child of the body, which sets up the final
        // section; if there is none, it uses the last sectPr anywhere below the body; if there is
        // still none, it uses default A4 settings.
        val sectPr = directChildren(body).lastOrNull { it.isWordElement("sectPr") }
            ?: body.getElementsByTagNameNS(W, "sectPr").let { if (it.length > 0) it.item(it.length - 1) as? Element else null }
            ?: return PageSpec()
        val pgSz = directChildren(sectPr).firstOrNull { it.isWordElement("pgSz") }
        val pgMar = directChildren(sectPr).firstOrNull { it.isWordElement("pgMar") }
        // Page sizes and margins are given in twentieths of a point.
        val width = pgSz?.wordAttr("w")?.toFloatOrNull()?.div(20f)?.coerceIn(250f, 2000f) ?: DEFAULT_PAGE_W
        val height = pgSz?.wordAttr("h")?.toFloatOrNull()?.div(20f)?.coerceIn(250f, 2000f) ?: DEFAULT_PAGE_H
        return PageSpec(
            width = width,
            height = height,
            left = pgMar.margin(width, height, "left"),
            right = pgMar.margin(width, height, "right"),
            top = pgMar.margin(width, height, "top"),
            bottom = pgMar.margin(width, height, "bottom")
        )
    }

    /**
     * A missing pgMar or attribute gives 54 pt; otherwise w:left="1440" gives 72 pt, clamped to at
     * most half the shorter page side (297.5 pt on A4).
     */
    private fun Element?.margin(width: Float, height: Float, name: String): Float {
        val raw = this?.wordAttr(name)?.toFloatOrNull() ?: return DEFAULT_MARGIN
        return (raw / 20f).coerceIn(0f, minOf(width, height) / 2f)
    }

    private fun readBlocks(
        body: Element,
        zip: ZipFile,
        relationships: Map<String, String>
    ): List<Block> {
        val blocks = mutableListOf<Block>()
        // Only direct w:p and w:tbl children become blocks; every other body element is ignored.
        directChildren(body).forEach { child ->
            when {
                child.namespaceURI == W && child.localName == "p" ->
                    blocks.addAll(readParagraph(child, zip, relationships))
                child.namespaceURI == W && child.localName == "tbl" ->
                    readTable(child)?.let { blocks.add(it) }
            }
        }
        // A body with no readable content yields one empty paragraph rather than an empty list.
        return blocks.ifEmpty { listOf(ParagraphBlock(listOf(StyledText("")), Layout.Alignment.ALIGN_NORMAL)) }
    }

    /**
     * Returns one or more blocks, because every image found inside the paragraph splits its text
     * into separate paragraph blocks.
     */
    private fun readParagraph(paragraph: Element, zip: ZipFile, relationships: Map<String, String>): List<Block> {
        val blocks = mutableListOf<Block>()
        val spans = mutableListOf<StyledText>()
        var alignment = Layout.Alignment.ALIGN_NORMAL
        var pageBreakAfter = false

        // The first w:jc anywhere under pPr decides alignment; "center" centres, "right" or "end"
        // aligns opposite, and any other value, such as "both" or "left", keeps normal alignment.
        directChildren(paragraph).firstOrNull { it.isWordElement("pPr") }?.let { ppr ->
            alignment = when (ppr.getElementsByTagNameNS(W, "jc").let { if (it.length > 0) it.item(0) as? Element else null }
                ?.wordAttr("val")?.lowercase()) {
                "center" -> Layout.Alignment.ALIGN_CENTER
                "right", "end" -> Layout.Alignment.ALIGN_OPPOSITE
                else -> Layout.Alignment.ALIGN_NORMAL
            }
        }

        // Walks all descendants rather than direct children, so runs wrapped in hyperlinks or
        // other containers are still read, in document order.
        descendants(paragraph).forEach { child ->
            if (child.namespaceURI == W && child.localName == "r") {
                val style = readRunStyle(child)
                val text = buildString {
                    directChildren(child).forEach { node ->
                        when {
                            // Only w:t, w:tab, w:br and w:cr children produce text; a tab becomes
                            // four spaces.
                            node.namespaceURI == W && node.localName == "t" -> append(node.textContent ?: "")
                            node.namespaceURI == W && node.localName == "tab" -> append("    ")
                            node.namespaceURI == W && (node.localName == "br" || node.localName == "cr") -> {
                                // A break with no type attribute gives "" and becomes a newline; a
                                // page break adds no text and only sets the flag.
                                val type = node.wordAttr("type").lowercase()
                                if (type == "page") pageBreakAfter = true else append('\n')
                            }
                        }
                    }
                }
                // Each run keeps its own style; a run that yields no text adds no span but can
                // still contribute images below.
                if (text.isNotEmpty()) spans.add(style.copy(text = text))
                val blips = child.getElementsByTagNameNS(A, "blip")
                for (i in 0 until blips.length) {
                    val blip = blips.item(i) as? Element ?: continue
                    // Reads the namespaced r:embed first, then the literal "r:embed" attribute
                    // name.
                    val rid = blip.getAttributeNS(R, "embed")
                        .ifBlank { blip.getAttribute("r:embed") }
                    // An unknown relationship Id or a target missing from the zip skips that image
                    // with no error.
                    val target = relationships[rid] ?: continue
                    val imageEntry = zip.getEntry(target) ?: continue
                    val imageBytes = zip.getInputStream(imageEntry).use { it.readBytes() }
                    // Every blip in this run takes its size from the first wp:extent found in the
                    // run.
                    val extent = child.getElementsByTagNameNS(WP, "extent")
                        .let { if (it.length > 0) it.item(0) as? Element else null }
                    // Extents are in EMU, so cx="914400" gives 72 pt; a missing extent leaves null
                    // and the renderer chooses a size.
                    val cx = extent?.getAttribute("cx")?.toFloatOrNull()?.div(EMU_PER_POINT)
                    val cy = extent?.getAttribute("cy")?.toFloatOrNull()?.div(EMU_PER_POINT)
                    // Text collected so far is flushed as its own paragraph before the image, so
                    // text and images keep their order.
                    if (spans.isNotEmpty()) {
                        blocks.add(ParagraphBlock(spans.toList(), alignment))
                        spans.clear()
                    }
                    blocks.add(ImageBlock(imageBytes, cx, cy))
                }
            }
        }

        // The remaining text becomes the last block, or an empty paragraph if the paragraph
        // produced nothing, which keeps blank lines; a page break anywhere in the paragraph takes
        // effect after the whole paragraph.
        if (spans.isNotEmpty() || blocks.isEmpty()) {
            blocks.add(ParagraphBlock(spans.ifEmpty { listOf(StyledText("")) }, alignment, pageBreakAfter))
        } else if (pageBreakAfter) {
            blocks.add(PageBreakBlock)
        }
        return blocks
    }

    private fun readRunStyle(run: Element): StyledText {
        // A run with no rPr gets the default style: regular 11 pt black.
        val rPr = directChildren(run).firstOrNull { it.isWordElement("rPr") } ?: return StyledText("")
        // Font sizes are stored in half-points.
        val sizeHalfPoints = rPr.getElementsByTagNameNS(W, "sz")
            .let { if (it.length > 0) (it.item(0) as? Element)?.wordAttr("val")?.toFloatOrNull() else null }
        val colorHex = rPr.getElementsByTagNameNS(W, "color")
            .let { if (it.length > 0) (it.item(0) as? Element)?.wordAttr("val").orEmpty() else "" }
        return StyledText(
            text = "",
            bold = rPr.hasElement("b"),
            italic = rPr.hasElement("i"),
            underline = rPr.hasElement("u"),
            sizePt = (sizeHalfPoints?.div(2f) ?: DEFAULT_FONT_PT).coerceIn(6f, 72f),
            color = parseRgb(colorHex)
        )
    }

    /** A toggle written off ("0", "false", "off", or underline "none") counts as absent. */
    private fun Element.hasElement(name: String): Boolean =
        getElementsByTagNameNS(W, name).let {
            // The first matching element under rPr decides the toggle; a present element with no
            // val attribute gives "", which counts as on.
            it.length > 0 && (it.item(0) as Element).wordAttr("val").lowercase() !in setOf("0", "false", "off", "none")
        }

    /**
     * Example: "1F4E79" gives rgb(31, 78, 121); "auto", any length other than six, or non-hex
     * digits give black.
     */
    private fun parseRgb(raw: String): Int {
        val clean = raw.trim().removePrefix("#")
        if (clean.equals("auto", ignoreCase = true) || clean.length != 6) return Color.BLACK
        return runCatching {
            Color.rgb(
                clean.substring(0, 2).toInt(16),
                clean.substring(2, 4).toInt(16),
                clean.substring(4, 6).toInt(16)
            )
        }.getOrDefault(Color.BLACK)
    }

    /**
     * Cells keep only their text: every w:t under each paragraph is concatenated, paragraphs are
     * joined by newlines, and formatting and images are dropped.
     */
    private fun readTable(table: Element): TableBlock? {
        val rows = directChildren(table).filter { it.isWordElement("tr") }.map { row ->
            directChildren(row).filter { it.isWordElement("tc") }.map { cell ->
                buildString {
                    val paragraphs = cell.getElementsByTagNameNS(W, "p")
                    for (i in 0 until paragraphs.length) {
                        val p = paragraphs.item(i) as? Element ?: continue
                        if (i > 0) append('\n')
                        val texts = p.getElementsByTagNameNS(W, "t")
                        for (j in 0 until texts.length) append(texts.item(j).textContent ?: "")
                    }
                }
            }
        }.filter { it.isNotEmpty() }
        return rows.takeIf { it.isNotEmpty() }?.let(::TableBlock)
    }

    /**
     * Pages open lazily through ensurePage and close through finishPage; both closures share
     * currentPage and y, so every block continues at the cursor left by the one before it.
     */
    private fun renderPdf(blocks: List<Block>, pageSpec: PageSpec, output: File) {
        val document = PdfDocument()
        var pageNumber = 0
        var currentPage: PdfDocument.Page? = null
        var y = pageSpec.top

        // Opens a new page only when none is open, numbering pages from 1, and resets y to the top
        // margin.
        fun ensurePage(): PdfDocument.Page {
            if (currentPage == null) {
                pageNumber++
                val info = PdfDocument.PageInfo.Builder(
                    pageSpec.width.toInt().coerceAtLeast(1),
                    pageSpec.height.toInt().coerceAtLeast(1),
                    pageNumber
                ).create()
                currentPage = document.startPage(info)
                y = pageSpec.top
            }
            return currentPage!!
        }

        // Safe to call when no page is open; it then does nothing, so repeated breaks never create
        // blank pages.
        fun finishPage() {
            currentPage?.let { document.finishPage(it) }
            currentPage = null
        }

        try {
            blocks.forEach { block ->
                when (block) {
                    is ParagraphBlock -> {
                        val text = buildSpannable(block.spans)
                        // The base paint is 11 pt black; run sizes and colours are applied over it
                        // as relative spans.
                        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                            color = Color.BLACK
                            textSize = DEFAULT_FONT_PT
                        }
                        val layout = StaticLayout.Builder
                            .obtain(text, 0, text.length, paint, pageSpec.contentWidth.toInt().coerceAtLeast(1))
                            .setAlignment(block.alignment)
                            .setIncludePad(false)
                            .setLineSpacing(1.5f, 1f)
                            .build()

                        // An empty paragraph draws nothing but advances y by 15 pt and closes the
                        // page if that reaches the bottom margin.
                        if (text.isEmpty()) {
                            ensurePage()
                            y += 15f
                            if (y >= pageSpec.contentBottom) finishPage()
                        } else {
                            var line = 0
                            while (line < layout.lineCount) {
                                val page = ensurePage()
                                val available = pageSpec.contentBottom - y
                                // Less than 12 pt left on the page is treated as full, and the
                                // loop retries on a new page.
                                if (available < 12f) {
                                    finishPage()
                                    continue
                                }
                                // Draw as many lines as fit on the current page, then continue on the next.
                                val startTop = layout.getLineTop(line)
                                var end = line
                                while (end < layout.lineCount && layout.getLineBottom(end) - startTop <= available) end++
                                if (end == line) {
                                    finishPage()
                                    continue
                                }
                                val height = layout.getLineBottom(end - 1) - startTop
                                page.canvas.save()
                                // Clips to the band being drawn and shifts the layout up by
                                // startTop, so line `line` lands at y and lines outside the band
                                // are not painted.
                                page.canvas.clipRect(pageSpec.left, y, pageSpec.left + pageSpec.contentWidth, y + height)
                                page.canvas.translate(pageSpec.left, y - startTop.toFloat())
                                layout.draw(page.canvas)
                                page.canvas.restore()
                                // A 6 pt gap follows each drawn chunk; if lines remain, the page
                                // is full and is closed.
                                y += height + 6f
                                line = end
                                if (line < layout.lineCount) finishPage()
                            }
                        }
                        // A page break requested inside the paragraph closes the page after its
                        // last line.
                        if (block.pageBreakAfter) finishPage()
                    }

                    is ImageBlock -> {
                        // Bytes that BitmapFactory cannot decode skip the image with no error.
                        val bitmap = BitmapFactory.decodeByteArray(block.bytes, 0, block.bytes.size) ?: return@forEach
                        try {
                            // The height is floored at 1 to avoid division by zero.
                            val aspect = bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1)
                            // With no extent, the width is the content width capped at 360 pt, and
                            // the height follows the bitmap's aspect ratio.
                            var width = block.widthPt ?: minOf(pageSpec.contentWidth, 360f)
                            var height = block.heightPt ?: (width / aspect)
                            val maxWidth = pageSpec.contentWidth
                            val maxHeight = (pageSpec.contentBottom - pageSpec.top)
                            // The scale never exceeds 1, so images only shrink: a 600 pt wide
                            // image in 487 pt of content width is scaled by about 0.81 on both
                            // axes.
                            val scale = minOf(1f, maxWidth / width.coerceAtLeast(1f), maxHeight / height.coerceAtLeast(1f))
                            width *= scale
                            height *= scale
                            // The page is closed only when one is already open, so an image on a
                            // fresh page is never pushed to another page; the height limit above
                            // guarantees it fits there.
                            if (currentPage != null && y + height > pageSpec.contentBottom) finishPage()
                            val page = ensurePage()
                            // Images are centred horizontally in the content area, and an 8 pt gap
                            // follows each one.
                            val x = pageSpec.left + ((pageSpec.contentWidth - width) / 2f)
                            val rect = RectF(x, y, x + width, y + height)
                            page.canvas.drawBitmap(bitmap, null, rect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
                            y += height + 8f
                        } finally {
                            // The bitmap is recycled even if drawing throws.
                            bitmap.recycle()
                        }
                    }

                    is TableBlock -> {
                        // The widest row sets the column count, and shorter rows are padded with
                        // empty cells; with 3 columns and 487 pt of content width, each cell is
                        // about 162.3 pt wide.
                        val columns = block.rows.maxOfOrNull { it.size } ?: 1
                        val cellWidth = pageSpec.contentWidth / columns.coerceAtLeast(1)
                        val cellPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            color = Color.rgb(120, 120, 120)
                            style = Paint.Style.STROKE
                            strokeWidth = 0.7f
                        }
                        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                            color = Color.BLACK
                            textSize = 9.5f
                        }
                        block.rows.forEach { row ->
                            val layouts = (0 until columns).map { idx ->
                                StaticLayout.Builder.obtain(row.getOrNull(idx).orEmpty(), 0, row.getOrNull(idx).orEmpty().length, textPaint, (cellWidth - 8f).toInt().coerceAtLeast(1))
                                    .setIncludePad(false)
                                    .setLineSpacing(1f, 1f)
                                    .build()
                            }
                            // The row height is the tallest cell layout plus 8 pt of padding.
                            val rowHeight = (layouts.maxOfOrNull { it.height } ?: 12).toFloat() + 8f
                            if (currentPage != null && y + rowHeight > pageSpec.contentBottom) finishPage()
                            val page = ensurePage()
                            // A row taller than the space left is cut off at the bottom margin,
                            // and its text is clipped with it.
                            val safeHeight = minOf(rowHeight, pageSpec.contentBottom - y)
                            layouts.forEachIndexed { idx, layout ->
                                val left = pageSpec.left + (idx * cellWidth)
                                val rect = RectF(left, y, left + cellWidth, y + safeHeight)
                                page.canvas.drawRect(rect, cellPaint)
                                page.canvas.save()
                                page.canvas.clipRect(left + 4f, y + 4f, left + cellWidth - 4f, y + safeHeight - 4f)
                                page.canvas.translate(left + 4f, y + 4f)
                                layout.draw(page.canvas)
                                page.canvas.restore()
                            }
                            y += safeHeight
                        }
                        // An 8 pt gap follows each table.
                        y += 8f
                    }

                    PageBreakBlock -> finishPage()
                }
            }
            // A document that never opened a page still gets one blank page.
            if (pageNumber == 0) ensurePage()
            finishPage()
            FileOutputStream(output).use { document.writeTo(it) }
        } finally {
            // On an error path the open page is closed before the document is released;
            // runCatching keeps a failure here from hiding the original exception.
            runCatching { finishPage() }
            document.close()
        }
    }

    /**
     * Appends each run's text in order and sets its spans over exactly that run's range, so styles
     * do not leak into neighbouring runs.
     */
    private fun buildSpannable(spans: List<StyledText>): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        spans.forEach { span ->
            val start = builder.length
            builder.append(span.text)
            val end = builder.length
            if (end > start) {
                if (span.bold || span.italic) {
                    builder.setSpan(
                        StyleSpan(if (span.bold && span.italic) Typeface.BOLD_ITALIC else if (span.bold) Typeface.BOLD else Typeface.ITALIC),
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                if (span.underline) builder.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The size is relative to the 11 pt base: a 22 pt run gets a factor of 2.0, and an
                // 11 pt run gets no span.
                if (span.sizePt != DEFAULT_FONT_PT) {
                    builder.setSpan(RelativeSizeSpan(span.sizePt / DEFAULT_FONT_PT), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                if (span.color != Color.BLACK) {
                    builder.setSpan(ForegroundColorSpan(span.color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
        return builder
    }

    /**
     * Returns the namespaced attribute, then the literal "w:" name, then the bare name, or "" if
     * none of them is set.
     */
    private fun Element.wordAttr(name: String): String =
        getAttributeNS(W, name).ifBlank { getAttribute("w:$name") }.ifBlank { getAttribute(name) }

    /**
     * Text, comment and other non-element nodes are skipped.
     */
    private fun directChildren(parent: Element): List<Element> {
        val result = mutableListOf<Element>()
        var child = parent.firstChild
        while (child != null) {
            if (child.nodeType == Node.ELEMENT_NODE) result.add(child as Element)
            child = child.nextSibling
        }
        return result
    }

    /**
     * Returns elements in depth-first pre-order, so the result follows document order; recursion
     * depth equals the nesting depth.
     */
    private fun descendants(parent: Element): List<Element> {
        val result = mutableListOf<Element>()
        fun walk(node: Node) {
            var child = node.firstChild
            while (child != null) {
                if (child.nodeType == Node.ELEMENT_NODE) {
                    val element = child as Element
                    result.add(element)
                    walk(element)
                }
                child = child.nextSibling
            }
        }
        walk(parent)
        return result
    }

    private fun Element.isWordElement(name: String): Boolean =
        namespaceURI == W && localName == name

    private sealed interface Block
    private data class ParagraphBlock(
        val spans: List<StyledText>,
        val alignment: Layout.Alignment,
        val pageBreakAfter: Boolean = false
    ) : Block
    private data class TableBlock(val rows: List<List<String>>) : Block
    /**
     * A null size means the run had no extent; the renderer then sizes the image from the content
     * width and the bitmap's aspect ratio.
     */
    private data class ImageBlock(val bytes: ByteArray, val widthPt: Float?, val heightPt: Float?) : Block
    private data object PageBreakBlock : Block

    /**
     * Serves both as the style template that readRunStyle returns, with empty text, and as the
     * filled span made with copy.
     */
    private data class StyledText(
        val text: String,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val underline: Boolean = false,
        val sizePt: Float = DEFAULT_FONT_PT,
        val color: Int = Color.BLACK
    )

    /**
     * All values are in points; contentWidth never drops below 1, while contentBottom is not
     * floored.
     */
    private data class PageSpec(
        val width: Float = DEFAULT_PAGE_W,
        val height: Float = DEFAULT_PAGE_H,
        val left: Float = DEFAULT_MARGIN,
        val right: Float = DEFAULT_MARGIN,
        val top: Float = DEFAULT_MARGIN,
        val bottom: Float = DEFAULT_MARGIN
    ) {
        val contentWidth: Float get() = (width - left - right).coerceAtLeast(1f)
        val contentBottom: Float get() = height - bottom
    }

    private companion object {
        const val W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
        const val A = "http://schemas.openxmlformats.org/drawingml/2006/main"
        const val WP = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing"
        const val R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
        /**
         * One point is 12,700 EMU, since DrawingML uses 914,400 EMU per inch.
         */
        const val EMU_PER_POINT = 12_700f
        /**
         * The defaults are A4 in points, 595 by 842.
         */
        const val DEFAULT_PAGE_W = 595f
        const val DEFAULT_PAGE_H = 842f
        const val DEFAULT_MARGIN = 54f
        const val DEFAULT_FONT_PT = 11f
    }
}
