/*
 * Carries an invoice id, amount, payment method and optional reference number.
 */
package com.belterix.data.repository

internal data class PaymentCollectedEventPayload(
    val invoiceId: String,
    val amount: Double,
    val method: String,
    val referenceNumber: String?,
)
