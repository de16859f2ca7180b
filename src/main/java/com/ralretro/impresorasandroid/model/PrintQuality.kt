/*
 * Maps quality levels to the IPP print-quality values 3, 4 and 5.
 */
package com.ralretro.impresorasandroid.model

enum class PrintQuality(val ippValue: Int) {
    DRAFT(3),
    NORMAL(4),
    HIGH(5)
}
