/*
 * Builds a multi-page PDF that tiles photos in a grid on A4 or Letter paper, measured in points at
 * 72 per inch. compose converts margins and gaps from millimetres, then takes a grid from either a
 * manual cell size in centimetres or a requested photo count. It fills pages in list order,
 * decodes each image downscaled, and draws it fitted or cropped into its cell, or as an outline if
 * decoding fails. The Grid's pageLimit sets how many photos each page takes, and each page's used
 * rows and each row are centered inside the margins.
 */
package com.ralretro.impresorasandroid.print

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.os.Build
import com.ralretro.impresorasandroid.model.PageOrientation
import com.ralretro.impresorasandroid.model.PaperKind
import com.ralretro.impresorasandroid.model.PhotoFitMode
import com.ralretro.impresorasandroid.model.PhotoLayoutOptions
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class PhotoSheetComposer {
    /**
     * Summary returned to the caller; photosPerPage is the grid's page limit, which in auto mode
     * can be smaller than gridColumns times gridRows.
     */
    data class ResultInfo(
        val pageCount: Int,
        val photosPerPage: Int,
        val gridColumns: Int,
        val gridRows: Int,
        val paperWidthPt: Int,
        val paperHeightPt: Int
    )

    @Throws(IOException::class)
    fun compose(imagePaths: List<String>, options: PhotoLayoutOptions, outputFile: File): ResultInfo {
        /**
         * An empty list is rejected before any PdfDocument is created, so no empty file is ever
         * written.
         */
        if (imagePaths.isEmpty()) throw IllegalArgumentException("No hay fotos seleccionadas")

        /**
         * Sizes are portrait width and height in points; landscape swaps them, so landscape A4 is
         * 842 wide and 595 high.
         */
        val paperSize = when (options.paper) {
            PaperKind.A4 -> 595 to 842
            PaperKind.LETTER -> 612 to 792
        }
        val isPortrait = options.orientation == PageOrientation.PORTRAIT
        val pageWidth = if (isPortrait) paperSize.first else paperSize.second
        val pageHeight = if (isPortrait) paperSize.second else paperSize.first

        val marginPt = mmToPt(options.marginMm.coerceIn(0f, 40f))
        val gapPt = mmToPt(options.gapMm.coerceIn(0f, 30f))
        /**
         * With margins clamped to 40 mm (about 113 pt each side), usable space stays positive on
         * both papers; the max of 1 only keeps it from reaching zero or below.
         */
        val usableWidth = max(1f, pageWidth - marginPt * 2f)
        val usableHeight = max(1f, pageHeight - marginPt * 2f)

        /**
         * The manual size is used only when both dimensions are given and positive; otherwise the
         * clamped photo count drives an automatic grid.
         */
        val layout = if (options.manualWidthCm != null &&
            options.manualHeightCm != null &&
            options.manualWidthCm > 0f &&
            options.manualHeightCm > 0f
        ) {
            manualLayout(
                usableWidth = usableWidth,
                usableHeight = usableHeight,
                gapPt = gapPt,
                cellWidthPt = cmToPt(options.manualWidthCm),
                cellHeightPt = cmToPt(options.manualHeightCm)
            )
        } else {
            autoLayout(
                requestedPhotos = options.photosPerPage.coerceIn(1, 100),
                usableWidth = usableWidth,
                usableHeight = usableHeight,
                gapPt = gapPt,
                orientation = options.orientation
            )
        }

        val pageLimit = layout.pageLimit.coerceAtLeast(1)
        val pdf = PdfDocument()
        try {
            var globalIndex = 0
            var pageNumber = 1

            while (globalIndex < imagePaths.size) {
                val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber++).create()
                val page = pdf.startPage(pageInfo)
                val canvas = page.canvas
                canvas.drawColor(Color.WHITE)

                // Each page takes up to pageLimit photos, and the last page takes the rest; with 7
                // photos and a limit of 3, the pages hold 3, 3 and 1.
                val photosOnPage = min(pageLimit, imagePaths.size - globalIndex)
                // Only rows that hold photos are counted, e.g. 3 photos in 2 columns use 2 rows;
                // the result is clamped to the grid's row count.
                val rowsUsed = ceil(photosOnPage.toDouble() / layout.cols.toDouble()).toInt().coerceAtMost(layout.rows).coerceAtLeast(1)
                val blockHeight = rowsUsed * layout.cellH + (rowsUsed - 1) * gapPt

                // The used block is centered vertically, so a short last page sits in the middle
                // of the sheet rather than at the top.
                val startY = marginPt + max(0f, usableHeight - blockHeight) / 2f

                var localIndex = 0
                for (row in 0 until rowsUsed) {
                    // Each row is centered on its own, so a partly filled last row stays centered
                    val itemsInRow = min(layout.cols, photosOnPage - localIndex)
                    val rowWidth = itemsInRow * layout.cellW + max(0, itemsInRow - 1) * gapPt
                    val startX = marginPt + max(0f, usableWidth - rowWidth) / 2f
                    for (col in 0 until itemsInRow) {
                        if (localIndex >= photosOnPage) break
                        val left = startX + col * (layout.cellW + gapPt)
                        val top = startY + row * (layout.cellH + gapPt)
                        val cellRect = RectF(left, top, left + layout.cellW, top + layout.cellH)

                        val sourcePath = imagePaths[globalIndex]
                        // Each image is decoded only when it is drawn and recycled right after, so
                        // only one full bitmap is held at a time.
                        val bitmap = decodeForPrint(File(sourcePath), maxSide = 2600)
                        if (bitmap != null) {
                            drawBitmap(canvas, bitmap, cellRect, options.fitMode)
                            bitmap.recycle()
                        } else {
                            drawMissing(canvas, cellRect)
                        }

                        globalIndex += 1
                        localIndex += 1
                    }
                    // Stops the row loop once this page's share is placed, leaving the remaining
                    // photos for the next page.
                    if (localIndex >= photosOnPage) break
                }

                pdf.finishPage(page)
            }

            // Parent directories are created before the stream opens, so a missing folder does not
            // make the write fail.
            outputFile.parentFile?.mkdirs()
            FileOutputStream(outputFile).use { out -> pdf.writeTo(out) }
            // Page count is computed rather than counted; it matches the loop because every grid
            // has at least pageLimit cells, so each page places min(pageLimit, remaining) photos.
            val pages = ceil(imagePaths.size.toDouble() / pageLimit.toDouble()).toInt()
            return ResultInfo(
                pageCount = pages,
                photosPerPage = pageLimit,
                gridColumns = layout.cols,
                gridRows = layout.rows,
                paperWidthPt = pageWidth,
                paperHeightPt = pageHeight
            )
        } finally {
            // Closing in finally releases the document even when decoding, drawing or writing
            // throws.
            pdf.close()
        }
    }

    /**
     * Grid geometry in points; pageLimit is how many photos a page actually receives.
     */
    private data class Grid(
        val cols: Int,
        val rows: Int,
        val cellW: Float,
        val cellH: Float,
        val pageLimit: Int
    )

    private fun manualLayout(
        usableWidth: Float,
        usableHeight: Float,
        gapPt: Float,
        cellWidthPt: Float,
        cellHeightPt: Float
    ): Grid {
        if (cellWidthPt <= 0f || cellHeightPt <= 0f) throw IllegalArgumentException("Tamano manual invalido")
        /**
         * A cell that cannot fit even once is rejected here rather than being laid out past the
         * margins.
         */
        if (cellWidthPt > usableWidth || cellHeightPt > usableHeight) {
            throw IllegalArgumentException("El tamano manual no cabe en la hoja con esos margenes")
        }
        /**
         * Adding one gap to the space accounts for n cells needing only n−1 gaps: 538.3 pt usable,
         * a 283.5 pt (10 cm) cell and a 14.2 pt gap give floor(552.5 / 297.7) = 1 column.
         */
        val cols = floor((usableWidth + gapPt) / (cellWidthPt + gapPt)).toInt().coerceAtLeast(1)
        val rows = floor((usableHeight + gapPt) / (cellHeightPt + gapPt)).toInt().coerceAtLeast(1)
        val pageLimit = cols * rows
        return Grid(cols, rows, cellWidthPt, cellHeightPt, pageLimit)
    }

    private fun autoLayout(
        requestedPhotos: Int,
        usableWidth: Float,
        usableHeight: Float,
        gapPt: Float,
        orientation: PageOrientation
    ): Grid {
        // Pairs are columns to rows for portrait; a count that does not fill its grid, such as 3
        // in 2 by 2, leaves empty cells because pageLimit stays at the requested count.
        val portraitLayout = when (requestedPhotos) {
            1 -> 1 to 1
            2 -> 1 to 2
            3 -> 2 to 2
            4 -> 2 to 2
            5 -> 2 to 3
            6 -> 2 to 3
            7 -> 2 to 4
            8 -> 2 to 4
            9 -> 3 to 3
            10 -> 3 to 4
            11 -> 3 to 4
            12 -> 3 to 4
            13, 14, 15, 16 -> 4 to 4
            17, 18, 19, 20 -> 4 to 5
            else -> {
                // Above 20, the grid is nearly square: 30 photos give ceil(5.48) = 6 columns and
                // ceil(30 / 6) = 5 rows.
                val cols = ceil(sqrt(requestedPhotos.toDouble())).toInt()
                val rows = ceil(requestedPhotos.toDouble() / cols.toDouble()).toInt()
                cols to rows
            }
        }

        val cols: Int
        val rows: Int
        // Landscape transposes the table, so the larger dimension follows the wider side of the
        // sheet.
        if (orientation == PageOrientation.LANDSCAPE) {
            cols = portraitLayout.second
            rows = portraitLayout.first
        } else {
            cols = portraitLayout.first
            rows = portraitLayout.second
        }

        // Cells fill the usable area exactly: 538.3 pt wide with 2 columns and a 14.2 pt gap gives
        // (538.3 − 14.2) / 2 ≈ 262 pt per cell.
        val cellW = (usableWidth - (cols - 1) * gapPt) / cols.toFloat()
        val cellH = (usableHeight - (rows - 1) * gapPt) / rows.toFloat()
        if (cellW <= 0f || cellH <= 0f) throw IllegalArgumentException("Los margenes o la separacion son demasiado grandes")
        return Grid(cols, rows, cellW, cellH, requestedPhotos)
    }

    /**
     * FIT letterboxes the whole image inside the cell; any other mode crops the center of the
     * image to the cell's aspect ratio and fills the cell.
     */
    private fun drawBitmap(canvas: Canvas, bitmap: Bitmap, cell: RectF, fitMode: PhotoFitMode) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        if (fitMode == PhotoFitMode.FIT) {
            // The smaller ratio keeps both sides inside: a 4000×3000 image in a 262×200 cell
            // scales by 0.0655 to 262×196.5 and is centered 1.75 pt down.
            val scale = min(cell.width() / bitmap.width.toFloat(), cell.height() / bitmap.height.toFloat())
            val drawW = bitmap.width * scale
            val drawH = bitmap.height * scale
            val left = cell.left + (cell.width() - drawW) / 2f
            val top = cell.top + (cell.height() - drawH) / 2f
            canvas.drawBitmap(bitmap, null, RectF(left, top, left + drawW, top + drawH), paint)
            return
        }

        val srcRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
        val dstRatio = cell.width() / cell.height()
        // A source wider than the cell loses equal strips left and right: 4000×3000 into a 262×200
        // cell (ratio 1.31) keeps 3930 px width starting at x = 35.
        val srcRect = if (srcRatio > dstRatio) {
            val targetWidth = (bitmap.height * dstRatio).toInt()
            val x = (bitmap.width - targetWidth) / 2
            Rect(x, 0, x + targetWidth, bitmap.height)
        } else {
            val targetHeight = (bitmap.width / dstRatio).toInt()
            val y = (bitmap.height - targetHeight) / 2
            Rect(0, y, bitmap.width, y + targetHeight)
        }
        canvas.drawBitmap(bitmap, srcRect, cell, paint)
    }

    /**
     * Marks the cell of an image that could not be read with a thin outline, so the remaining
     * photos keep their positions.
     */
    private fun drawMissing(canvas: Canvas, cell: RectF) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFCCCCCC.toInt()
            style = Paint.Style.STROKE
            strokeWidth = 1f
        }
        canvas.drawRect(cell, paint)
    }

    private fun decodeForPrint(file: File, maxSide: Int): Bitmap? {
        if (!file.exists()) return null
        return try {
            // Older releases downscale by power-of-two sampling; newer ones use ImageDecoder with
            // an exact target size.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.absolutePath, bounds)
                var sampleSize = 1
                // Doubles until both sides fit: 6000×4000 with a 2600 limit stops at a sample size
                // of 4, giving about 1500×1000.
                while (bounds.outWidth / sampleSize > maxSide || bounds.outHeight / sampleSize > maxSide) {
                    sampleSize *= 2
                }
                BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply {
                    inSampleSize = sampleSize.coerceAtLeast(1)
                })
            } else {
                val source = ImageDecoder.createSource(file)
                ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                    val originalWidth = info.size.width
                    val originalHeight = info.size.height
                    val biggestSide = max(originalWidth, originalHeight)
                    // Scales the longest side down to maxSide while keeping the aspect ratio:
                    // 4000×3000 becomes 2600×1950; smaller images keep their size.
                    if (biggestSide > maxSide) {
                        val scale = maxSide.toFloat() / biggestSide.toFloat()
                        decoder.setTargetSize(
                            max(1, (originalWidth * scale).toInt()),
                            max(1, (originalHeight * scale).toInt())
                        )
                    }
                    // Requests a software-backed bitmap instead of a hardware one, so the pixels
                    // can be drawn onto the page's canvas.
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }
            }
        } catch (e: Throwable) {
            // Any failure, including errors because Throwable is caught, becomes null, and the
            // caller then draws an outline instead of the photo.
            null
        }
    }

    /**
     * 72 points per inch and 25.4 mm per inch, so 10 mm is about 28.35 pt and 10 cm is about
     * 283.46 pt.
     */
    private fun mmToPt(mm: Float): Float = mm * 72f / 25.4f
    private fun cmToPt(cm: Float): Float = cm * 72f / 2.54f
}
