/*
 * Two photo fit choices, each with a Spanish label describing it.
 */
package com.ralretro.impresorasandroid.model

enum class PhotoFitMode(val label: String) {
    FIT("Encajar completa"),
    CROP("Llenar y recortar")
}
