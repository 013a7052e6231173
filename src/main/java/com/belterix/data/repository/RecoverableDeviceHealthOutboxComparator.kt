/*
 * Sorts device health outbox entries by ascending createdAt, with compareValues ranking a null
 * createdAt ahead of any value.
 */
package com.belterix.data.repository

import com.belterix.data.local.DeviceHealthOutboxEntity

internal class RecoverableDeviceHealthOutboxComparator<T : DeviceHealthOutboxEntity> : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        return compareValues(left.createdAt, right.createdAt)
    }
}
