/*
 * Holds one invoice as display values: every money amount and rate is a string defaulting to "0",
 * and discount, pricing and tax modes are strings too.
 */
package com.belterix.feature.repair

/**
 * Callers must pass id, repairOrderId, vehicleId, invoiceNumber, totalAmount, paidAmount, status,
 * version and dueDate, because only the remaining fields have defaults.
 */
data class InvoiceUi(
    val id: String,
    val repairOrderId: String?,
    val vehicleId: String?,
    val invoiceNumber: String?,
    val subtotal: String = "0",
    val discountType: String = "FIXED",
    val discountRate: String = "0",
    val discountAmount: String = "0",
    val pricingMode: String = "NO_VAT",
    val taxType: String = "NONE",
    val taxName: String = "VAT",
    val taxRate: String = "0",
    val taxFixedAmount: String = "0",
    val taxAmount: String = "0",
    val roundingAdjustment: String = "0",
    val terms: String? = null,
    val totalAmount: String,
    val paidAmount: String,
    val status: String,
    val version: Int,
    val dueDate: Long?,
    val updatedAt: Long = 0L,
)
