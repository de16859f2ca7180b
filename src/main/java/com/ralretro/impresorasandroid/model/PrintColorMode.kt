/*
 * Color choices with their IPP keyword; AUTO has a null keyword instead.
 */
package com.ralretro.impresorasandroid.model

enum class PrintColorMode(val ippKeyword: String?) {
    AUTO(null),
    COLOR("color"),
    MONOCHROME("monochrome")
}
