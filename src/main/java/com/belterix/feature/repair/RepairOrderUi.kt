/*
 * Display model for one repair order with its status and version. The source estimate fields
 * default to null and updatedAt defaults to 0, so callers may leave them out.
 */
package com.belterix.feature.repair

data class RepairOrderUi(
    val id: String,
    val vehicleId: String,
    val complaint: String,
    val diagnosisIssuesJson: String?,
    val priority: String,
    val status: String,
    val version: Int,
    val mileage: Int?,
    val checkInBodyCondition: String?,
    val checkInColor: String?,
    val checkInNotes: String?,
    val assignedTo: String?,
    val sourceEstimateId: String? = null,
    val sourceEstimateNumber: String? = null,
    val createdAt: Long,
    val updatedAt: Long = 0L,
)
