/*
 * Carries the fields for creating a repair order; diagnosis issues and priority default to null.
 */
package com.belterix.data.remote

data class CreateRepairOrderRequest(
    val id: String?,
    val vehicleId: String,
    val complaint: String,
    val diagnosisIssues: List<DiagnosisIssuePayload>? = null,
    val priority: String? = null,
    val status: String?,
    val mileage: Int?,
    val assignedTo: String?
)
