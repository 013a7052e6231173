/*
 * Holds one part's display values, with its cost and price carried as strings.
 */
package com.belterix.feature.inventory

data class InventoryPartUi(
    val id: String,
    val name: String,
    val sku: String?,
    val barcode: String?,
    val currentStock: Int,
    val minimumStock: Int,
    val avgCost: String?,
    val unitPrice: String,
)
