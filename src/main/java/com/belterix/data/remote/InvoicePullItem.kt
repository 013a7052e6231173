/*
 * Holds one invoice's identifiers, discount, tax, rounding and payment figures; every amount and
 * rate is a String, none parsed or checked here.
 */
package com.belterix.data.remote

/**
 * Nullable repairOrderId, vehicleId and invoiceNumber have no default, so callers must still pass
 * them, null included.
 */
data class InvoicePullItem(
    val id: String,
    val repairOrderId: String?,
    val vehicleId: String?,
    val invoiceNumber: String?,
    val subtotal: String? = null,
    val discountType: String? = null,
    val discountRate: String? = null,
    val discountAmount: String? = null,
    val pricingMode: String? = null,
    val taxType: String? = null,
    val taxName: String? = null,
    val taxRate: String? = null,
    val taxFixedAmount: String? = null,
    val taxAmount: String? = null,
    val roundingAdjustment: String? = null,
    val terms: String? = null,
    val totalAmount: String,
    val paidAmount: String,
    val status: String,
    val version: Int,
    val dueDate: String? = null,
    val updatedAt: String,
)
