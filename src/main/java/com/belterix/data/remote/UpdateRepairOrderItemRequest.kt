/*
 * Holds an edit to one repair-order item, together with the order and item versions the caller
 * expects.
 */
package com.belterix.data.remote

data class UpdateRepairOrderItemRequest(
    val expectedOrderVersion: Int,
    val expectedItemVersion: Int,
    val type: String?,
    val linkedIssueId: String? = null,
    val referenceId: String?,
    val description: String?,
    val quantity: Double?,
    val unitPrice: Double?
)
