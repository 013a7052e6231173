/*
 * Carries one repair order from a pull, with its lists of diagnosis issues and checklist entries;
 * status stays a plain string.
 */
package com.belterix.data.remote

/**
 * Fields with defaults may be omitted; mileage and assignedTo have none, so they must be passed
 * even when null.
 */
data class RepairOrderPullItem(
    val id: String,
    val vehicleId: String,
    val complaint: String,
    val diagnosisIssues: List<DiagnosisIssuePayload>? = null,
    val priority: String? = null,
    val status: String,
    val mileage: Int?,
    val inspectionChecklist: List<InspectionChecklistEntryResponse>? = null,
    val assignedTo: String?,
    val sourceEstimateId: String? = null,
    val sourceEstimateNumber: String? = null,
    val version: Int,
    val createdAt: String? = null,
    val updatedAt: String
)
