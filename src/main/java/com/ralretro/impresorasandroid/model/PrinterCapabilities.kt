/*
 * Holds the formats, media, sides, color modes and IPP versions a printer reports, and builds a
 * short label from the recognized formats and duplex support.
 */
package com.ralretro.impresorasandroid.model

data class PrinterCapabilities(
    val formats: Set<String> = emptySet(),
    val media: Set<String> = emptySet(),
    val sides: Set<String> = emptySet(),
    val colorModes: Set<String> = emptySet(),
    val ippVersions: Set<String> = emptySet(),
    val makeAndModel: String? = null,
    val printerName: String? = null,
    val lastUpdatedAt: Long = 0L
) {
    /**
     * Only the argument is lowercased, so `formats` must store lowercase MIME types to match.
     */
    fun supports(format: String): Boolean = format.lowercase() in formats

    fun getSummary(): String {
        val items = mutableListOf<String>()
        if (supports("application/pdf")) items.add("PDF")
        if (supports("image/pwg-raster")) items.add("PWG")
        if (supports("image/urf")) items.add("URF")
        if (supports("image/jpeg")) items.add("JPEG")
        // Any sides value containing "two-sided", such as "two-sided-long-edge", counts as duplex.
        if (sides.any { it.contains("two-sided") }) items.add("Dúplex")
        // With PDF and duplex only, this yields "PDF • Dúplex".
        return if (items.isEmpty()) "Capacidades por detectar" else items.joinToString(" • ")
    }
}
