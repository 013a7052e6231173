/*
 * Describes a part awaiting creation under a local id, with its costs, prices and stock levels.
 */
package com.belterix.data.repository

internal data class PendingPartCreate(
    val localId: String,
    val name: String,
    val sku: String?,
    val barcode: String?,
    val unitCost: Double,
    val unitPrice: Double,
    val minimumStock: Int,
    val initialStock: Int,
)
