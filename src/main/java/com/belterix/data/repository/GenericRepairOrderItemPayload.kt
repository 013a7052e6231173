package com.belterix.data.repository

/**
 * Versions are nullable Ints, so a missing one is null, never zero.
 */
private data class GenericRepairOrderItemPayload(
    val repairOrderId: String?,
    val expectedOrderVersion: Int?,
    val expectedItemVersion: Int?,
    val type: String?,
    val linkedIssueId: String?,
    val referenceId: String?,
    val description: String?,
    val quantity: Double?,
    val unitPrice: Double?,
)
