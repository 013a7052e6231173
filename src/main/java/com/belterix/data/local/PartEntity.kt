/*
 * Room row for one part, keyed by id; prices and costs are strings, and stock counts are integers.
 */
package com.belterix.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * currentStock is stored in column current_stock.
 */
@Entity(tableName = "parts")
data class PartEntity(
    @PrimaryKey val id: String,
    val name: String,
    val sku: String?,
    val barcode: String?,
    val unitCost: String?,
    val unitPrice: String,
    val minimumStock: Int,
    val isActive: Boolean,
    @ColumnInfo(name = "current_stock") val currentStock: Int,
    val avgCost: String?,
    val updatedAt: Long = 0L,
)
