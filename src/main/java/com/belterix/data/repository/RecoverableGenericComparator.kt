/*
 * Orders generic sync records by createdAt, smallest first; compareValues ranks a null createdAt
 * before any value.
 */
package com.belterix.data.repository

import com.belterix.data.local.GenericSyncEntity

internal class RecoverableGenericComparator<T : GenericSyncEntity> : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        return compareValues(left.createdAt, right.createdAt)
    }
}
