/*
 * Compares generic sync records by createdAt alone, smallest first; compareValues ranks a null
 * createdAt lowest.
 */
package com.belterix.data.repository

import com.belterix.data.local.GenericSyncEntity

internal class PendingInventoryOverlayComparator<T : GenericSyncEntity> : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        return compareValues(left.createdAt, right.createdAt)
    }
}
