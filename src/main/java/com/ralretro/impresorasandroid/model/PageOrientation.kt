/*
 * Two page orientations, each carrying a Spanish label string.
 */
package com.ralretro.impresorasandroid.model

enum class PageOrientation(val label: String) {
    PORTRAIT("Vertical"),
    LANDSCAPE("Horizontal")
}
