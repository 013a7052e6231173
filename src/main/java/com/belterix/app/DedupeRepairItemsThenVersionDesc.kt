/*
 * Wraps another comparator and breaks its ties by version, so the higher version comes first.
 */
package com.belterix.app

import com.belterix.data.local.RepairOrderItemEntity

internal class DedupeRepairItemsThenVersionDesc(
    private val source: Comparator<RepairOrderItemEntity>
) : Comparator<RepairOrderItemEntity> {
    override fun compare(a: RepairOrderItemEntity, b: RepairOrderItemEntity): Int {
        val primary = source.compare(a, b)
        // With the source returning 0, version 5 sorts before version 3, because the arguments are
        // swapped here.
        return if (primary != 0) primary else b.version.compareTo(a.version)
    }
}
