/*
 * Orders repair order items by updatedAt, newest first, by swapping the compared arguments.
 */
package com.belterix.app

import com.belterix.data.local.RepairOrderItemEntity

internal class DedupeRepairItemsUpdatedDesc : Comparator<RepairOrderItemEntity> {
    override fun compare(a: RepairOrderItemEntity, b: RepairOrderItemEntity): Int = b.updatedAt.compareTo(a.updatedAt)
}
