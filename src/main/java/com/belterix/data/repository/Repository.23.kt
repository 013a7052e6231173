package com.belterix.data.repository

import com.belterix.data.local.GenericSyncDao

class Repository(
    private val genericSyncDao: GenericSyncDao
) {
    // Retries recoverable payment and repair-order records and tallies the outcomes.
    private suspend fun runFinancialFollowUpPass(): SyncBatchResult {
        var syncedCount = 0
        var conflictCount = 0
        var failedCount = 0
        recoverablePaymentRecords().forEach { record ->
            when (syncPaymentMutation(record)) {
                MutationSyncOutcome.SYNCED -> syncedCount += 1
                MutationSyncOutcome.CONFLICT -> conflictCount += 1
                MutationSyncOutcome.FAILED -> failedCount += 1
                /**
                 * Deferred records count toward none of the three tallies.
                 */
                MutationSyncOutcome.DEFERRED -> Unit
            }
        }
        recoverableRepairOrderRecords().forEach { record ->
            when (syncRepairOrderMutation(record)) {
                MutationSyncOutcome.SYNCED -> syncedCount += 1
                MutationSyncOutcome.CONFLICT -> conflictCount += 1
                MutationSyncOutcome.FAILED -> failedCount += 1
                MutationSyncOutcome.DEFERRED -> Unit
            }
        }
        return SyncBatchResult(
            syncedCount,
            conflictCount,
            failedCount
        )
    }

    suspend fun syncQueuedGenericMutationOrThrow(syncRecordId: String): QueuedMutationResolution {
        // Offline-type errors leave the mutation queued; any other error propagates to the caller.
        val result = runCatching { syncPendingFinancialMutations() }.getOrElse { error ->
            if (isOfflineSyncableError(error)) {
                return QueuedMutationResolution.QUEUED
            }
            throw error
        }
        val current = genericSyncDao.findById(syncRecordId)
            ?: return if (result.syncedCount > 0) {
                QueuedMutationResolution.SYNCED
            } else {
                QueuedMutationResolution.QUEUED
            }
        return when (current.syncStatus) {
            "SYNCED" -> QueuedMutationResolution.SYNCED
            "CONFLICT" -> throw IllegalStateException(describeGenericConflict(current))
            "FAILED" -> throw IllegalStateException(describeGenericSyncFailure(current))
            "DEAD" -> throw IllegalStateException("This action failed repeatedly. Pull to refresh and try again.")
            "PENDING", "IN_FLIGHT" -> QueuedMutationResolution.QUEUED
            else -> QueuedMutationResolution.QUEUED
        }
    }

    suspend fun syncQueuedGenericMutationBestEffort(syncRecordId: String): QueuedMutationResolution {
        recoverStaleSyncQueue()
        // A record that no longer exists is treated as already synced.
        val current = genericSyncDao.findById(syncRecordId) ?: return QueuedMutationResolution.SYNCED
        if (current.syncStatus !in setOf(
                "PENDING",
                "FAILED",
                "CONFLICT",
                "IN_FLIGHT"
            )
        ) {
            // Statuses outside the retry set, such as DEAD, report QUEUED here rather than
            // throwing as the OrThrow variant does.
            return if (current.syncStatus == "SYNCED") {
                QueuedMutationResolution.SYNCED
            } else {
                QueuedMutationResolution.QUEUED
            }
        }
        try {
            // A mutation already in flight is not resent; it is reported as queued.
            if (current.syncStatus == "IN_FLIGHT") {
                return QueuedMutationResolution.QUEUED
            }
            when (syncGenericMutation(current)) {
                // Only a successful send triggers a pull and merge; every other outcome leaves it
                // queued.
                MutationSyncOutcome.SYNCED -> pullAndMerge()
                MutationSyncOutcome.CONFLICT,
                MutationSyncOutcome.FAILED,
                MutationSyncOutcome.DEFERRED -> return QueuedMutationResolution.QUEUED
            }
        } catch (error: Throwable) {
            if (isOfflineSyncableError(error)) {
                return QueuedMutationResolution.QUEUED
            }
            throw error
        }
        return QueuedMutationResolution.SYNCED
    }
}
