package com.belterix.data.repository

import com.belterix.data.local.DeviceHealthOutboxDao
import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.InvoiceSyncDao
import com.belterix.data.local.PaymentSyncDao
import com.belterix.data.local.RepairOrderSyncDao
import com.belterix.data.local.VehicleEventOutboxDao

class Repository(
    // Sync DAOs
    private val invoiceSyncDao: InvoiceSyncDao,
    private val paymentSyncDao: PaymentSyncDao,
    private val repairOrderSyncDao: RepairOrderSyncDao,
    private val genericSyncDao: GenericSyncDao,
    private val vehicleEventOutboxDao: VehicleEventOutboxDao,
    private val deviceHealthOutboxDao: DeviceHealthOutboxDao
) {

    companion object {
    }

    /**
     * Recovers the sync queues at startup.
     * Removes corrupted payloads, repairs invalid states and retry counts and resets
     * in-flight work to FAILED, then runs the heal steps and stale queue recovery.
     */
    suspend fun recoverStartupSyncQueue() {
        // One timestamp is shared by every step, so all rows changed in this pass get the same
        // time value.
        val now = System.currentTimeMillis()
        syncLog("startup queue recovery begin")

        // First delete corrupted payloads.
        genericSyncDao.deleteCorruptedPayloads()

        // Normalize invalid states.
        genericSyncDao.normalizeInvalidStates(now)
        invoiceSyncDao.normalizeInvalidStates(now)
        paymentSyncDao.normalizeInvalidStates(now)
        repairOrderSyncDao.normalizeInvalidStates(now)
        // Each outbox deletes its corrupted payloads before normalizing states, in the same order
        // used for the generic queue.
        vehicleEventOutboxDao.deleteCorruptedPayloads()
        vehicleEventOutboxDao.normalizeInvalidStates(now)
        deviceHealthOutboxDao.deleteCorruptedPayloads()
        deviceHealthOutboxDao.normalizeInvalidStates(now)

        // Fix retry counts and nextAttemptAt.
        genericSyncDao.fixRetryCounts()
        invoiceSyncDao.fixRetryCounts()
        paymentSyncDao.fixRetryCounts()
        repairOrderSyncDao.fixRetryCounts()
        vehicleEventOutboxDao.fixRetryCounts()
        vehicleEventOutboxDao.fixNextAttemptAt()
        deviceHealthOutboxDao.fixRetryCounts()
        deviceHealthOutboxDao.fixNextAttemptAt()

        // Reset any in-flight items back to FAILED.
        genericSyncDao.resetAllInFlightToFailed(now)
        invoiceSyncDao.resetAllInFlightToFailed(now)
        paymentSyncDao.resetAllInFlightToFailed(now)
        repairOrderSyncDao.resetAllInFlightToFailed(now)
        vehicleEventOutboxDao.resetAllInFlightToFailed(now)
        deviceHealthOutboxDao.resetAllInFlightToFailed(now)

        // Any exception from here or from an earlier DAO call ends recovery, and the later steps
        // do not run.
        normalizeDataAfterMigration(now)
        syncLog("startup queue recovery normalized legacy rows")
        // A failed reconcile is ignored; the heal steps below still run.
        runCatching {
            reconcileResolvedRepairOrderStatusSync()
        }
        // Heal due-later close status failures and misclassified repair-transition conflicts.
        healDueLaterCloseStatusFailures(now)
        healMisclassifiedRepairTransitionConflicts(now)
        // Heal repair status version conflicts.
        healRepairStatusVersionConflicts(now)
        // Runs last, after every heal step has finished on the same rows.
        recoverStaleSyncQueue()
    }

}
