/*
 * Sends a PDF directly to a network printer over IPP or IPPS. printPdf checks the inputs, asks
 * IppClient for the printer's capabilities and builds an updated PrinterDevice from them. It then
 * picks a backend: the PDF as-is, or each page rasterized to JPEG, or a failure naming the next
 * format still to be implemented. The JPEG path renders pages with PdfRenderer, optionally
 * converts them to grayscale, and sends each one as its own job through a temporary cache folder
 * that is emptied afterwards.
 */
package com.ralretro.impresorasandroid.print

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.ralretro.impresorasandroid.model.PrintColorMode
import com.ralretro.impresorasandroid.model.PrintTicket
import com.ralretro.impresorasandroid.model.PrinterCapabilities
import com.ralretro.impresorasandroid.model.PrinterDevice
import com.ralretro.impresorasandroid.model.PrinterEndpoint
import com.ralretro.impresorasandroid.model.PrinterEndpointKind
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max

class DirectPrintEngine(
    private val ippClient: IppClient = IppClient()
) {
    /**
     * backend is a label such as "IPPS/PDF". acceptedJobs is 1 for the PDF path, and one per page
     * per copy for the JPEG path.
     */
    data class DirectResult(
        val backend: String,
        val detail: String,
        val acceptedJobs: Int,
        val updatedDevice: PrinterDevice
    )

    /**
     * runCatching turns every require, check, error and throw below into Result.failure, so
     * callers never get an exception from this method.
     */
    fun printPdf(device: PrinterDevice, pdf: File, ticket: PrintTicket = PrintTicket()): Result<DirectResult> = runCatching {
        require(pdf.exists()) { "El archivo ya no existe" }
        require(pdf.extension.equals("pdf", ignoreCase = true)) { "El motor directo recibe PDF" }
        require(device.host.isNotBlank()) { "La impresora no tiene dirección de red" }
        require(ticket.copies in 1..99) { "Las copias deben estar entre 1 y 99" }

        val fingerprint = device.tlsFingerprintSha256
        val endpoint = device.preferredIppEndpoint()
        /**
         * With no stored IPP endpoint, the standard IPP port 631 is tried.
         */
        val port = endpoint?.port ?: 631
        /**
         * A discovery failure becomes an IllegalStateException whose message names the host and
         * includes the underlying message.
         */
        val capability = ippClient.discover(device.host, port, fingerprint).getOrElse {
            error("No encontré IPP/IPPS en ${device.host}. ${it.message.orEmpty()}")
        }
        val displayName = capability.makeAndModel ?: capability.printerName ?: device.name
        /**
         * distinctBy keys on kind, port and path but not host, and keeps the first match. So an
         * existing endpoint with the same kind, port and path wins over the newly discovered one.
         * The stored fingerprint is kept when discovery returns none.
         */
        val updated = device.copy(
            name = displayName,
            endpoints = (device.endpoints + PrinterEndpoint(
                if (capability.transportScheme == "https") PrinterEndpointKind.IPPS else PrinterEndpointKind.IPP,
                capability.host,
                capability.port,
                capability.path
            )).distinctBy { listOf(it.kind.name, it.port.toString(), it.path) },
            capabilities = PrinterCapabilities(
                formats = capability.formats,
                media = capability.media,
                sides = capability.sides,
                colorModes = capability.colorModes,
                ippVersions = capability.ippVersions,
                makeAndModel = capability.makeAndModel,
                printerName = capability.printerName,
                lastUpdatedAt = System.currentTimeMillis()
            ),
            tlsFingerprintSha256 = capability.tlsFingerprintSha256 ?: fingerprint,
            lastSeenAt = System.currentTimeMillis()
        )
        val scheme = if (capability.transportScheme == "https") "IPPS" else "IPP"
        /**
         * An empty colorModes list means the printer advertised nothing, so a color request is let
         * through rather than rejected.
         */
        if (ticket.colorMode == PrintColorMode.COLOR && capability.colorModes.isNotEmpty()) {
            if ("color" !in capability.colorModes && "auto" !in capability.colorModes) {
                throw UnsupportedOperationException("Esta impresora no anuncia impresión a color")
            }
        }

        // Grayscale is done locally when the printer has no monochrome mode but accepts JPEG
        val wantsMono = ticket.colorMode == PrintColorMode.MONOCHROME && capability.formats.contains("image/jpeg") && !capability.colorModes.contains("monochrome")
        /**
         * Example: formats [pdf, jpeg] with colorModes [color] and a monochrome ticket makes
         * wantsMono true. That skips this branch and goes to JPEG, so the grayscale is done
         * locally.
         */
        if (capability.formats.contains("application/pdf") && !wantsMono) {
            // getOrThrow rethrows transport errors; a response that arrives but is not successful
            // is rejected by the check.
            val response = ippClient.printFile(capability, pdf, "application/pdf", ticket, pdf.nameWithoutExtension).getOrThrow()
            check(response.success) { "La impresora rechazó el trabajo" }
            return@runCatching DirectResult(
                "$scheme/PDF",
                "${ticket.copies} copia(s) aceptada(s) por $displayName",
                1,
                updated
            )
        }
        if (capability.formats.contains("image/jpeg")) {
            val sent = printPdfAsJpegPages(capability, pdf, ticket)
            val mode = if (ticket.colorMode == PrintColorMode.MONOCHROME) "B/N" else "Color"
            return@runCatching DirectResult(
                "$scheme/JPEG",
                "$sent envío(s) • $mode • aceptado(s) por $displayName",
                sent,
                updated
            )
        }
        /**
         * This only builds the error message; none of these formats are sent.
         */
        val nextBackend = when {
            capability.formats.contains("image/pwg-raster") -> "PWG Raster"
            capability.formats.contains("image/urf") -> "URF"
            capability.formats.contains("application/vnd.epson.escpr") -> "ESC/P-R"
            else -> "ningún backend conocido"
        }
        throw UnsupportedOperationException("La impresora responde, pero aún falta implementar $nextBackend. Formatos: ${capability.formats.sorted().joinToString(", ")}")
    }

    private fun printPdfAsJpegPages(
        capability: IppClient.Capability,
        pdf: File,
        ticket: PrintTicket
    ): Int {
        // The cache sits beside the PDF, so a PDF without a parent directory fails here before
        // anything is rendered.
        val cache = File(pdf.parentFile ?: error("No se encontró carpeta temporal"), "_direct_print_cache").apply { mkdirs() }
        var accepted = 0
        try {
            ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                PdfRenderer(fd).use { renderer ->
                    require(renderer.pageCount > 0) { "El PDF no tiene páginas" }
                    val logicalCopies = ticket.copies.coerceIn(1, 99)
                    // Copies are produced by repeating the page loop, so every submission asks the
                    // printer for exactly one copy.
                    val ippCopiesPerPage = 1

                    // Output is collated. Example: 2 copies of a 3-page PDF sends pages
                    // 1,2,3,1,2,3 as 6 jobs and returns 6.
                    repeat(logicalCopies) { logicalCopyIndex ->
                        repeat(renderer.pageCount) { pageIndex ->
                            renderer.openPage(pageIndex).use { page ->
                                // Render at 300 dpi (page size is in 1/72 inch points)
                                val scale = 300f / 72f
                                // Example: an A4 page of 595×842 points becomes 2479×3508 pixels,
                                // about 35 MB as ARGB_8888.
                                val width = max(1, (page.width * scale).toInt())
                                val height = max(1, (page.height * scale).toInt())
                                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                                try {
                                    // Pre-filling with white makes areas the page does not paint
                                    // come out white in the JPEG, not the bitmap's transparent
                                    // default.
                                    bitmap.eraseColor(Color.WHITE)
                                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                                    if (ticket.colorMode == PrintColorMode.MONOCHROME) {
                                        applyMonochromeInPlace(bitmap)
                                    }
                                    // The nanoTime suffix keeps names unique even when page and
                                    // copy numbers repeat.
                                    val jpeg = File(cache, "page_${pageIndex + 1}_copy_${logicalCopyIndex + 1}_${System.nanoTime()}.jpg")
                                    try {
                                        FileOutputStream(jpeg).use { output ->
                                            check(bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output)) { "No se pudo convertir la página ${pageIndex + 1} a JPEG" }
                                        }
                                        val pageTicket = ticket.copy(copies = ippCopiesPerPage)
                                        ippClient.printFile(capability, jpeg, "image/jpeg", pageTicket, "${pdf.nameWithoutExtension} - pág ${pageIndex + 1}").getOrThrow()
                                        accepted += ippCopiesPerPage
                                    } finally {
                                        // Deleting each JPEG right after sending keeps at most one
                                        // page image on disk at a time.
                                        runCatching { jpeg.delete() }
                                    }
                                } finally {
                                    // Recycling frees the large pixel buffer before the next page
                                    // allocates its own.
                                    bitmap.recycle()
                                }
                            }
                        }
                    }
                }
            }
            return accepted
        } finally {
            // This runs on success and on failure and empties the whole cache folder. Any deletion
            // error is swallowed so it cannot hide the original exception.
            runCatching { cache.listFiles()?.forEach { it.delete() }; cache.delete() }
        }
    }

    /**
     * Converts one row at a time with Rec. 601 luma weights and keeps alpha. Example: pure red
     * (255,0,0) becomes gray 76.
     */
    private fun applyMonochromeInPlace(bitmap: Bitmap) {
        val row = IntArray(bitmap.width)
        for (y in 0 until bitmap.height) {
            bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
            for (i in row.indices) {
                val c = row[i]
                val gray = (Color.red(c) * 0.299f + Color.green(c) * 0.587f + Color.blue(c) * 0.114f).toInt().coerceIn(0, 255)
                row[i] = Color.argb(Color.alpha(c), gray, gray, gray)
            }
            bitmap.setPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
        }
    }
}
