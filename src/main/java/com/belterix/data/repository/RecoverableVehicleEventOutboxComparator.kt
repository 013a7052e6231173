/*
 * Sorts vehicle event outbox entries by ascending createdAt; compareValues ranks a null createdAt
 * before every other value.
 */
package com.belterix.data.repository

import com.belterix.data.local.VehicleEventOutboxEntity

internal class RecoverableVehicleEventOutboxComparator<T : VehicleEventOutboxEntity> : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        return compareValues(left.createdAt, right.createdAt)
    }
}
