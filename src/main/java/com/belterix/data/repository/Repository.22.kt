package com.belterix.data.repository

import com.belterix.data.local.GenericSyncDao
import kotlin.random.Random
import kotlinx.coroutines.delay

class Repository(
    private val genericSyncDao: GenericSyncDao,
) {
    // Retries pending and failed financial mutations and tallies their outcomes.
    private suspend fun syncPendingFinancialMutationsLocked(): SyncBatchResult {
        // Random jitter so several devices don't push at the same moment.
        delay(Random.nextLong(0, 2500))
        // Runs before any record list is read, so whatever it changes is already visible to the
        // queries below.
        recoverStaleSyncQueue()
        var synced = 0
        var conflicts = 0
        var failed = 0

        // Read once and split into two passes, so entries may be stale by the time the invoice
        // pass reaches them.
        val genericRecords = recoverableGenericRecords()
        genericRecords.filter { it.entityType != "INVOICE" }.forEach { record ->
            val current = genericSyncDao.findById(record.id) ?: return@forEach
            // Each row is re-read because an earlier sync in this run may have changed or removed
            // it. Only PENDING or FAILED rows are sent, and rows that no longer exist are skipped.
            if (current.syncStatus != "PENDING" && current.syncStatus != "FAILED") return@forEach
            // Outcomes other than these three are not counted in any total.
            when (syncGenericMutation(current)) {
                MutationSyncOutcome.SYNCED -> synced++
                MutationSyncOutcome.CONFLICT -> conflicts++
                MutationSyncOutcome.FAILED -> failed++
                else -> Unit
            }
        }

        recoverableRepairOrderRecords().forEach { record ->
            when (syncRepairOrderMutation(record)) {
                MutationSyncOutcome.SYNCED -> synced++
                MutationSyncOutcome.CONFLICT -> conflicts++
                MutationSyncOutcome.FAILED -> failed++
                else -> Unit
            }
        }

        // Generic INVOICE mutations go after repair orders and before invoice, payment and outbox
        // records. This pass order is kept on every run.
        genericRecords.filter { it.entityType == "INVOICE" }.forEach { record ->
            val current = genericSyncDao.findById(record.id) ?: return@forEach
            if (current.syncStatus != "PENDING" && current.syncStatus != "FAILED") return@forEach
            when (syncGenericMutation(current)) {
                MutationSyncOutcome.SYNCED -> synced++
                MutationSyncOutcome.CONFLICT -> conflicts++
                MutationSyncOutcome.FAILED -> failed++
                else -> Unit
            }
        }

        recoverableInvoiceRecords().forEach { record ->
            when (syncInvoiceMutation(record)) {
                MutationSyncOutcome.SYNCED -> synced++
                MutationSyncOutcome.CONFLICT -> conflicts++
                MutationSyncOutcome.FAILED -> failed++
                else -> Unit
            }
        }

        recoverablePaymentRecords().forEach { record ->
            when (syncPaymentMutation(record)) {
                MutationSyncOutcome.SYNCED -> synced++
                MutationSyncOutcome.CONFLICT -> conflicts++
                MutationSyncOutcome.FAILED -> failed++
                else -> Unit
            }
        }

        recoverableVehicleEventOutboxRecords().forEach { record ->
            when (syncVehicleEventOutboxMutation(record)) {
                MutationSyncOutcome.SYNCED -> synced++
                MutationSyncOutcome.CONFLICT -> conflicts++
                MutationSyncOutcome.FAILED -> failed++
                else -> Unit
            }
        }

        recoverableDeviceHealthOutboxRecords().forEach { record ->
            when (syncDeviceHealthOutboxMutation(record)) {
                MutationSyncOutcome.SYNCED -> synced++
                MutationSyncOutcome.CONFLICT -> conflicts++
                MutationSyncOutcome.FAILED -> failed++
                else -> Unit
            }
        }

        // The pull runs after every push above and before the follow-up pass.
        pullAndMergeBestEffort(reason = "financial-mutations")
        val followUpResult = runFinancialFollowUpPass()
        synced += followUpResult.syncedCount
        conflicts += followUpResult.conflictCount
        failed += followUpResult.failedCount

        // A second pull happens only when the follow-up pass recorded at least one outcome.
        if (followUpResult.syncedCount > 0 || followUpResult.conflictCount > 0 || followUpResult.failedCount > 0) {
            pullAndMergeBestEffort(reason = "financial-follow-up")
        }

        return SyncBatchResult(
            syncedCount = synced,
            conflictCount = conflicts,
            failedCount = failed,
        )
    }}
