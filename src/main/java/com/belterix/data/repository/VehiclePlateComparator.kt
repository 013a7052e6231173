/*
 * Sorts vehicles by plate number in plain string order; a missing plate is treated as empty, so it
 * sorts first.
 */
package com.belterix.data.repository

import com.belterix.data.local.VehicleEntity

internal class VehiclePlateComparator<T : VehicleEntity> : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        return compareValues(left.plateNumber ?: "", right.plateNumber ?: "")
    }
}
