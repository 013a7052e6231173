/*
 * Groups an expected version, a client mutation id and a reason string.
 */
package com.belterix.data.remote

data class VoidInvoiceRequest(
    val expectedVersion: Int,
    val clientMutationId: String,
    val reason: String,
)
