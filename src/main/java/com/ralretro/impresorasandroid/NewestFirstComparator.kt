package com.ralretro.impresorasandroid

import com.ralretro.impresorasandroid.model.PrintJobItem

// Orders jobs newest first, using the source date when known and the creation time otherwise.
class NewestFirstComparator<T> : Comparator<T> {
    /**
     * Both arguments are cast to PrintJobItem, so comparing any other type throws
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int {
        val aa = a as PrintJobItem
        val bb = b as PrintJobItem
        // Arguments are swapped so larger timestamps sort first.
        return compareValues(bb.sourceDate.takeIf { it > 0L } ?: bb.createdAt, aa.sourceDate.takeIf { it > 0L } ?: aa.createdAt)
    }
}
