/*
 * Maps the repair_order_items table in Room, where each line item belongs to one repair order.
 * Deleting the order deletes its items, so a vehicle deletion cascades through its orders down to
 * their items.
 */
package com.belterix.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

// ── RepairOrderItem ─────────────────────────────────────

@Entity(
    tableName = "repair_order_items",
    foreignKeys = [ForeignKey(
        entity = RepairOrderEntity::class,
        parentColumns = ["id"],
        childColumns = ["repairOrderId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("repairOrderId")]
)
/**
 * Quantity, unit price and total are kept as strings, and the total is stored as given rather than
 * computed from the other two.
 */
data class RepairOrderItemEntity(
    @PrimaryKey val id: String,
    val repairOrderId: String,
    val type: String,
    val linkedIssueId: String?,
    val referenceId: String?,
    val description: String,
    val quantity: String,
    val unitPrice: String,
    val totalPrice: String,
    val version: Int = 1,
    val updatedAt: Long = 0
)
