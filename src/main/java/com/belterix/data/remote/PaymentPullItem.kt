/*
 * Holds one payment's ids, optional client mutation id and creation time as strings.
 */
package com.belterix.data.remote

data class PaymentPullItem(
    val id: String,
    val invoiceId: String,
    val clientMutationId: String?,
    val createdAt: String,
)
