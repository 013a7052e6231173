/*
 * Carries one repair order's total, cost and profit as strings, with margin as a Double.
 */
package com.belterix.data.remote

data class OwnerProfitRow(
    val repairOrderId: String,
    val invoiceNumber: String,
    val plateNumber: String,
    val totalAmount: String,
    val costTotal: String,
    val profit: String,
    val margin: Double
)
