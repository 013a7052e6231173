/*
 * Orders repair order sync records by createdAt, smallest first; compareValues places any null
 * createdAt ahead of every value.
 */
package com.belterix.data.repository

import com.belterix.data.local.RepairOrderSyncEntity

internal class RecoverableRepairOrderComparator<T : RepairOrderSyncEntity> : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        return compareValues(left.createdAt, right.createdAt)
    }
}
