/*
 * Carries a payment's id, its invoice's id and an optional client mutation id.
 */
package com.belterix.data.remote

data class PaymentResponse(
    val id: String,
    val invoiceId: String,
    val clientMutationId: String?,
)
