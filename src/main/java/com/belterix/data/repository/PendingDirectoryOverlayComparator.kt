/*
 * Sorts generic sync records by createdAt in ascending order; compareValues places a null
 * createdAt before every value.
 */
package com.belterix.data.repository

import com.belterix.data.local.GenericSyncEntity

internal class PendingDirectoryOverlayComparator<T : GenericSyncEntity> : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        return compareValues(left.createdAt, right.createdAt)
    }
}
