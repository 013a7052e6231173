package com.belterix.data.repository

import com.belterix.data.remote.DiagnosisIssuePayload

/**
 * File-private. Every field is nullable, so any value may be absent and read as null.
 */
private data class GenericRepairOrderPayload(
    val id: String?,
    val vehicleId: String?,
    val complaint: String?,
    val diagnosisIssues: List<DiagnosisIssuePayload>?,
    val priority: String?,
    val mileage: Int?,
    val checkInBodyCondition: String?,
    val checkInColor: String?,
    val checkInNotes: String?,
    val assignedTo: String?,
    val expectedVersion: Int?
)
