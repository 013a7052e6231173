/*
 * Groups one invoice's amounts, labels, and nested garage, vehicle and line-item values; discount,
 * tax, rounding, issue date and items default to zero, null or empty, and invoiceType defaults to
 * REPAIR.
 */
package com.belterix.core.pdf

/**
 * Amounts are stored as given; nothing here checks that dueAmount equals totalAmount minus
 * paidAmount.
 */
data class InvoicePdfPayload(
    val id: String,
    val invoiceNumber: String,
    val status: String,
    val subtotal: Double,
    val discountLabel: String? = null,
    val discountAmount: Double = 0.0,
    val taxLabel: String? = null,
    val taxAmount: Double = 0.0,
    val roundingAdjustment: Double = 0.0,
    val totalAmount: Double,
    val paidAmount: Double,
    val dueAmount: Double,
    val issuedAt: String? = null,
    val invoiceType: String = "REPAIR",
    val garage: InvoiceGaragePayload,
    val vehicle: InvoiceVehiclePayload,
    val items: List<InvoiceLinePayload> = emptyList()
)
