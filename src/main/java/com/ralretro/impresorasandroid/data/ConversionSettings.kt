/*
 * Holds the conversion URL and token; configured needs a non-blank URL.
 */
package com.ralretro.impresorasandroid.data

data class ConversionSettings(
    val url: String = "",
    val token: String = ""
) {
    val configured: Boolean get() = url.isNotBlank()
}
