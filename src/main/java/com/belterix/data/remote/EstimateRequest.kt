/*
 * Request body pairing an expected version number with optional notes, null unless given.
 */
package com.belterix.data.remote

data class EstimateRequest(
    val expectedVersion: Int,
    val notes: String? = null
)
