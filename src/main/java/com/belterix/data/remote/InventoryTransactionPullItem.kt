/*
 * Holds one pulled inventory transaction for a part, with an integer quantityChange while both
 * costs and createdAt stay strings.
 */
package com.belterix.data.remote

data class InventoryTransactionPullItem(
    val id: String,
    val partId: String,
    val referenceType: String,
    val referenceId: String?,
    val quantityChange: Int,
    val unitCost: String,
    val totalCost: String,
    val reason: String?,
    val createdAt: String,
)
