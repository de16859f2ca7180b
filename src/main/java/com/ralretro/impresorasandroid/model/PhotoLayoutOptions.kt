/*
 * Holds photo page-layout settings, defaulting to four photos on an A4 portrait page. Margin and
 * gap are in millimetres, and the manual size is in centimetres and null by default.
 */
package com.ralretro.impresorasandroid.model

data class PhotoLayoutOptions(
    val photosPerPage: Int = 4,
    val paper: PaperKind = PaperKind.A4,
    val orientation: PageOrientation = PageOrientation.PORTRAIT,
    val marginMm: Float = 8f,
    val gapMm: Float = 4f,
    val manualWidthCm: Float? = null,
    val manualHeightCm: Float? = null,
    val fitMode: PhotoFitMode = PhotoFitMode.FIT
)
