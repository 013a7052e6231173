/*
 * Holds one inventory transaction for display, pairing an integer quantity change with cost
 * strings.
 */
package com.belterix.feature.inventory

data class InventoryTransactionUi(
    val id: String,
    val partId: String,
    val referenceType: String,
    val quantityChange: Int,
    val unitCost: String,
    val totalCost: String,
    val reason: String?,
    val createdAt: Long,
)
