/*
 * Pairs each duplex choice with its IPP sides keyword.
 */
package com.ralretro.impresorasandroid.model

enum class DuplexMode(val ippKeyword: String) {
    ONE_SIDED("one-sided"),
    LONG_EDGE("two-sided-long-edge"),
    SHORT_EDGE("two-sided-short-edge")
}
