/*
 * Orders repair order items by updatedAt, oldest first; equal timestamps compare as ties.
 */
package com.belterix.app

import com.belterix.data.local.RepairOrderItemEntity

internal class DedupeRepairItemsUpdatedAsc : Comparator<RepairOrderItemEntity> {
    override fun compare(a: RepairOrderItemEntity, b: RepairOrderItemEntity): Int = a.updatedAt.compareTo(b.updatedAt)
}
