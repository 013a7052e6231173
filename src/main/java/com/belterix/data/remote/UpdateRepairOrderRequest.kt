/*
 * Holds an edit to a repair order; only expectedVersion is required, and diagnosisIssues and
 * clientMutationId default to null.
 */
package com.belterix.data.remote

data class UpdateRepairOrderRequest(
    val vehicleId: String?,
    val complaint: String?,
    val diagnosisIssues: List<DiagnosisIssuePayload>? = null,
    val priority: String?,
    val mileage: Int?,
    val assignedTo: String?,
    val expectedVersion: Int,
    val clientMutationId: String? = null
)
