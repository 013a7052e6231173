/*
 * Optional expected version, notes and reason, each null unless given.
 */
package com.belterix.data.repository

internal data class GenericEstimatePayload(
    val expectedVersion: Int? = null,
    val notes: String? = null,
    val reason: String? = null,
)
