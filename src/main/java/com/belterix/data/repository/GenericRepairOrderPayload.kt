/*
 * Holds repair-order fields as one immutable value whose properties are all nullable and default
 * to null, so callers pass only the fields they have by name and use copy to change some of them.
 */
package com.belterix.data.repository

import com.belterix.data.remote.DiagnosisIssuePayload

internal data class GenericRepairOrderPayload(
    val id: String? = null,
    val vehicleId: String? = null,
    val complaint: String? = null,
    val diagnosisIssues: List<DiagnosisIssuePayload>? = null,
    val priority: String? = null,
    val mileage: Int? = null,
    val checkInBodyCondition: String? = null,
    val checkInColor: String? = null,
    val checkInNotes: String? = null,
    val assignedTo: String? = null,
    val expectedVersion: Int? = null
)
