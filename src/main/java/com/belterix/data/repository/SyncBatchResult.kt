package com.belterix.data.repository

/**
 * Per-batch counts of records synced, in conflict, and failed.
 */
data class SyncBatchResult(
    val syncedCount: Int,
    val conflictCount: Int,
    val failedCount: Int,
) {
    /** Some records are still waiting: they conflicted or failed in this batch. */
    val hasPendingWrites: Boolean
        get() = conflictCount > 0 || failedCount > 0
}
