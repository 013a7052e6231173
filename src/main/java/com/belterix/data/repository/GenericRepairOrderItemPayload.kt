/*
 * Groups repair-order item fields, each nullable and defaulting to null, so a caller can pass any
 * subset by name.
 */
package com.belterix.data.repository

/**
 * Quantity is a Double rather than an Int, so it can hold fractional amounts.
 */
internal data class GenericRepairOrderItemPayload(
    val repairOrderId: String? = null,
    val expectedOrderVersion: Int? = null,
    val expectedItemVersion: Int? = null,
    val type: String? = null,
    val linkedIssueId: String? = null,
    val referenceId: String? = null,
    val description: String? = null,
    val quantity: Double? = null,
    val unitPrice: Double? = null,
)
