/*
 * Estimate state by id: a status string, optional notes, requested, approved and rejected
 * timestamps kept as raw strings, and an integer version.
 */
package com.belterix.data.remote

data class EstimateResponse(
    val id: String,
    val estimateStatus: String,
    val estimateNotes: String? = null,
    val estimateRequestedAt: String? = null,
    val estimateApprovedAt: String? = null,
    val estimateRejectedAt: String? = null,
    val version: Int
)
