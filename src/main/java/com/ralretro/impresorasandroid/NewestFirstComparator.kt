package com.ralretro.impresorasandroid

import com.ralretro.impresorasandroid.model.PrintJobItem

// Orders jobs newest first, using the source date when known and the creation time otherwise.
class NewestFirstComparator : Comparator<PrintJobItem> {
    override fun compare(a: PrintJobItem, b: PrintJobItem): Int {
        // Arguments are swapped so larger timestamps sort first.
        return compareValues(b.sourceDate.takeIf { it > 0L } ?: b.createdAt, a.sourceDate.takeIf { it > 0L } ?: a.createdAt)
    }
}
