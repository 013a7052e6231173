package com.belterix.data.repository

import com.squareup.moshi.JsonAdapter

class Repository {
    private val repairOrderItemPayloadAdapter: JsonAdapter<GenericRepairOrderItemPayload>

    // Pushes the queued repair order mutations of one repair order right away and
    // pulls fresh data afterwards when anything was pushed.
    suspend fun syncRepairOrderMutationsForRepairNow(repairOrderId: String): SyncBatchResult {
        // Runs before the queue is read so the filter sees anything it recovers.
        recoverStaleSyncQueue()
        var synced = 0
        var conflicted = 0
        var failed = 0
        val records = recoverableRepairOrderRecords().filter { it.repairOrderId == repairOrderId }
        for (entity in records) {
            // Outcomes other than these three are not counted, so the totals can add up to less
            // than records.size.
            when (syncRepairOrderMutation(entity)) {
                MutationSyncOutcome.SYNCED -> synced++
                MutationSyncOutcome.CONFLICT -> conflicted++
                MutationSyncOutcome.FAILED -> failed++
                else -> Unit
            }
        }
        // Pulls even when every push failed or conflicted. An empty match skips the pull and
        // returns three zero counts.
        if (records.isNotEmpty()) {
            pullAndMerge()
        }
        return SyncBatchResult(synced, conflicted, failed)
    }

    // Same as above for the queued repair order item mutations, matched to the repair
    // order through the repairOrderId in their JSON payload.
    suspend fun syncRepairItemMutationsForRepairNow(repairOrderId: String): SyncBatchResult {
        recoverStaleSyncQueue()
        var synced = 0
        var conflicted = 0
        var failed = 0
        val records = recoverableGenericRecords().filter { entity ->
            entity.entityType == "REPAIR_ORDER_ITEM" &&
                repairOrderItemPayloadAdapter.fromJson(entity.payload)?.repairOrderId == repairOrderId
        }
        for (entity in records) {
            when (syncGenericMutation(entity)) {
                MutationSyncOutcome.SYNCED -> synced++
                MutationSyncOutcome.CONFLICT -> conflicted++
                MutationSyncOutcome.FAILED -> failed++
                else -> Unit
            }
        }
        if (records.isNotEmpty()) {
            pullAndMerge()
        }
        return SyncBatchResult(synced, conflicted, failed)
    }

    suspend fun pullLatestSnapshot() {
        pullAndMergeBestEffort("snapshot")
    }
}
