/*
 * Request body pairing an expected version number with a required client mutation id string.
 */
package com.belterix.data.remote

data class FinalizeInvoiceRequest(
    val expectedVersion: Int,
    val clientMutationId: String
)
