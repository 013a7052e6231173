/*
 * Describes one repair order line; clientMutationId and linkedIssueId default to null, but
 * referenceId has no default.
 */
package com.belterix.data.remote

data class CreateRepairOrderItemRequest(
    val expectedVersion: Int,
    val clientMutationId: String? = null,
    val type: String,
    val linkedIssueId: String? = null,
    val referenceId: String?,
    val description: String,
    val quantity: Double,
    val unitPrice: Double
)
