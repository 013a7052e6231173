/*
 * Wraps a success flag with a nullable ApiErrorBody, timestamp and path.
 */
package com.belterix.data.remote

data class ApiErrorEnvelope(
    val success: Boolean,
    val error: ApiErrorBody?,
    val timestamp: String?,
    val path: String?,
)
