/*
 * Holds one invoice line with Double amounts; totalPrice is stored as given rather than computed
 * from quantity and unitPrice.
 */
package com.belterix.data.remote

data class InvoiceLineResponse(
    val id: String,
    val partId: String? = null,
    val description: String,
    val quantity: Double,
    val unitPrice: Double,
    val totalPrice: Double,
)
