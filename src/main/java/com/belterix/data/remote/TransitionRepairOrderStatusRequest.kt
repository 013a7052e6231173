/*
 * Requests a repair order status change; reason is nullable and clientMutationId defaults to null.
 */
package com.belterix.data.remote

data class TransitionRepairOrderStatusRequest(
    val toStatus: String,
    val expectedVersion: Int,
    val reason: String?,
    val clientMutationId: String? = null,
)
