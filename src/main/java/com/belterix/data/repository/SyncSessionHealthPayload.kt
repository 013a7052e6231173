/*
 * Holds one sync session's health data: a required session id, with the timing, counts, error code
 * and entity details all nullable, so any of them may be absent.
 */
package com.belterix.data.repository

internal data class SyncSessionHealthPayload(
    val sessionId: String,
    val durationMs: Long?,
    val syncedCount: Int?,
    val conflictCount: Int?,
    val failedCount: Int?,
    val errorCode: String?,
    val entityType: String?,
    val entityId: String?,
    val operation: String?,
)
