/*
 * Pairs a repair order's id with an optional complaint, diagnosis issues and vehicle details.
 */
package com.belterix.data.remote

data class InvoiceRepairOrderResponse(
    val id: String,
    val complaint: String? = null,
    val diagnosisIssues: List<DiagnosisIssuePayload>? = null,
    val vehicle: InvoiceVehicleResponse? = null,
)
