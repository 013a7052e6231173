/*
 * Records one payment against an invoice, with an expected version and a mutation id.
 */
package com.belterix.data.remote

data class CreatePaymentRequest(
    val invoiceId: String,
    val amount: Double,
    val method: String,
    val referenceNumber: String?,
    val expectedVersion: Int,
    val clientMutationId: String
)
