package com.belterix.data.repository

/**
 * All three fields are nullable; any may be missing from a payload.
 */
internal data class GenericEstimatePayload(
    val expectedVersion: Int?,
    val notes: String?,
    val reason: String?,
)
