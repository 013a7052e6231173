/*
 * Orders generic sync records by ascending createdAt; compareValues puts any null createdAt first.
 */
package com.belterix.data.repository

import com.belterix.data.local.GenericSyncEntity

internal class HealRepairOrderItemComparator<T : GenericSyncEntity> : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        return compareValues(left.createdAt, right.createdAt)
    }
}
