/*
 * Holds an optional error code, message and version, each defaulting to null.
 */
package com.belterix.data.repository

internal data class ParsedSyncError(
    val code: String? = null,
    val message: String? = null,
    val currentVersion: Int? = null,
)
