/*
 * Carries one repair order line item from a pull; quantity and prices stay strings, and only
 * linkedIssueId may be omitted.
 */
package com.belterix.data.remote

data class RepairOrderItemPullItem(
    val id: String,
    val repairOrderId: String,
    val type: String,
    val linkedIssueId: String? = null,
    val referenceId: String?,
    val description: String,
    val quantity: String,
    val unitPrice: String,
    val totalPrice: String,
    val version: Int,
    val updatedAt: String
)
