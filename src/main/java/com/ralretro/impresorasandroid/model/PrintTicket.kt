/*
 * Collects per-job print options, defaulting to one copy, A4 portrait, automatic color, one-sided
 * and normal quality.
 */
package com.ralretro.impresorasandroid.model

data class PrintTicket(
    val copies: Int = 1,
    val paper: PaperKind = PaperKind.A4,
    val orientation: PageOrientation = PageOrientation.PORTRAIT,
    val colorMode: PrintColorMode = PrintColorMode.AUTO,
    val duplex: DuplexMode = DuplexMode.ONE_SIDED,
    val quality: PrintQuality = PrintQuality.NORMAL
) {
    /**
     * Computed from paper on each read, giving the IPP media size name.
     */
    val mediaKeyword: String
        get() = when (paper) {
            PaperKind.A4 -> "iso_a4_210x297mm"
            PaperKind.LETTER -> "na_letter_8.5x11in"
        }
}
