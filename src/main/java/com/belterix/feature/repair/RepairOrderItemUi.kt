/*
 * Display model for one repair order item; quantity and prices are held as strings, not numbers,
 * while version stays an Int.
 */
package com.belterix.feature.repair

data class RepairOrderItemUi(
    val id: String,
    val repairOrderId: String,
    val type: String,
    val linkedIssueId: String?,
    val referenceId: String?,
    val description: String,
    val quantity: String,
    val unitPrice: String,
    val totalPrice: String,
    val version: Int,
)
