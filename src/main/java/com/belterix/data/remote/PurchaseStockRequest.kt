/*
 * Bundles a part id, integer quantity and unit cost with three optional strings.
 */
package com.belterix.data.remote

data class PurchaseStockRequest(
    val partId: String,
    val quantity: Int,
    val unitCost: Double,
    val referenceId: String?,
    val reason: String?,
    val clientMutationId: String?
)
