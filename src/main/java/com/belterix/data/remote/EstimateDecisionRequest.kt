/*
 * Request body pairing an expected version number with an optional reason, null unless given.
 */
package com.belterix.data.remote

data class EstimateDecisionRequest(
    val expectedVersion: Int,
    val reason: String? = null
)
