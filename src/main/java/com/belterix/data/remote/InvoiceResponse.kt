/*
 * Describes one invoice record from the remote data layer, nesting its vehicle, repair order and
 * line items. Amounts, rates and dates are held as strings rather than numbers, so parsing them is
 * left to whoever reads the record.
 */
package com.belterix.data.remote

/**
 * Only id, version and status have no defaults; every other field may be omitted and falls back to
 * null, or to an empty list for lines.
 */
data class InvoiceResponse(
    val id: String,
    val repairOrderId: String? = null,
    val vehicleId: String? = null,
    val invoiceNumber: String? = null,
    val version: Int,
    val status: String,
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
    val totalAmount: String? = null,
    val paidAmount: String? = null,
    val dueDate: String? = null,
    val createdAt: String? = null,
    val issuedAt: String? = null,
    val customerNameSnapshot: String? = null,
    val vehicle: InvoiceVehicleResponse? = null,
    val repairOrder: InvoiceRepairOrderResponse? = null,
    val lines: List<InvoiceLineResponse> = emptyList()
)
