/*
 * Sorts invoice sync records by ascending createdAt; compareValues puts a null createdAt ahead of
 * all values.
 */
package com.belterix.data.repository

import com.belterix.data.local.InvoiceSyncEntity

internal class RecoverableInvoiceComparator<T : InvoiceSyncEntity> : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        return compareValues(left.createdAt, right.createdAt)
    }
}
