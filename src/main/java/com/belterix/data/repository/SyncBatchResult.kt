package com.belterix.data.repository

/**
 * Per-batch counts of records synced, in conflict, and failed.
 */
data class SyncBatchResult(
    val syncedCount: Int,
    val conflictCount: Int,
    val failedCount: Int,
)
