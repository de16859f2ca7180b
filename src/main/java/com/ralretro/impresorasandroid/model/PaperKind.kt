/*
 * Two paper sizes with labels; PrintTicket maps each to a media keyword.
 */
package com.ralretro.impresorasandroid.model

enum class PaperKind(val label: String) {
    A4("A4"),
    LETTER("Carta")
}
