/*
 * Bundles a payment with the invoice's outstanding amount, version and optional status.
 */
package com.belterix.data.remote

data class PaymentEnvelope(
    val payment: PaymentResponse,
    val outstanding: String,
    val invoiceVersion: Int,
    val invoiceStatus: String? = null,
)
