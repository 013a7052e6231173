/*
 * Holds values for creating a part; id, codes and stock settings may be null.
 */
package com.belterix.data.remote

data class CreatePartRequest(
    val id: String?,
    val name: String,
    val sku: String?,
    val barcode: String?,
    val unitCost: Double,
    val unitPrice: Double,
    val minimumStock: Int?,
    val createInitialStock: Boolean?,
    val initialStockQuantity: Int?
)
