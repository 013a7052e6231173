/*
 * Room row for one inventory movement of a part, with the unit and total costs kept as strings
 * rather than numbers.
 */
package com.belterix.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "inventory_transactions")
data class InventoryTransactionEntity(
    @PrimaryKey val id: String,
    val partId: String,
    val referenceType: String,
    val referenceId: String?,
    val quantityChange: Int,
    val unitCost: String,
    val totalCost: String,
    val reason: String?,
    val createdAt: Long,
)
