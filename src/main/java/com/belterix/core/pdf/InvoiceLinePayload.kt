package com.belterix.core.pdf

/**
 * One printed invoice line; amounts are plain numbers.
 */
data class InvoiceLinePayload(
    val description: String,
    val quantity: Double,
    val unitPrice: Double,
    val totalPrice: Double
)
