package com.belterix.app

import com.belterix.data.repository.Repository
import com.belterix.feature.dashboard.DashboardActions
import com.belterix.feature.dashboard.DirectSaleVehicleUi
import com.belterix.feature.dashboard.ExistingVehicleMatchUi
import com.belterix.feature.dashboard.ReminderUi
import com.belterix.feature.dashboard.TimeLogUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Dashboard actions backed by the repository. Mutations that change shared state refresh the
 * session snapshot, then start a background sync that the caller does not wait for.
 */
class AppDashboardActions(
    private val coordinator: AppSessionCoordinator,
    private val repository: Repository,
    private val backgroundSyncScope: CoroutineScope
) : DashboardActions {

    override suspend fun loadTimeLogs(repairOrderId: String): List<TimeLogUi> =
        repository.listTimeLogs(repairOrderId).map {
            TimeLogUi(
                id = it.id,
                startedAt = it.startedAt,
                endedAt = it.endedAt,
                durationMinutes = it.durationMinutes
            )
        }

    override suspend fun startTimeLog(repairOrderId: String, mechanicId: String) {
        repository.startTimeLog(repairOrderId, mechanicId)
    }

    override suspend fun stopTimeLog(repairOrderId: String, logId: String) {
        repository.stopTimeLog(repairOrderId, logId)
    }

    override suspend fun deleteTimeLog(repairOrderId: String, logId: String) {
        repository.deleteTimeLog(repairOrderId, logId)
    }

    override suspend fun loadReminders(vehicleId: String): List<ReminderUi> =
        repository.listReminders(vehicleId)
            .map {
                ReminderUi(
                    id = it.id,
                    reminderDate = it.reminderDate,
                    type = it.type,
                    status = it.status,
                    channel = it.channel
                )
            }

    override suspend fun createReminder(
        vehicleId: String,
        customerId: String,
        reminderDate: String,
        type: String,
        channel: String,
        notes: String
    ) {
        repository.createReminder(vehicleId, customerId, reminderDate, type, channel, notes)
    }

    override suspend fun deleteReminder(vehicleId: String, reminderId: String) {
        repository.deleteReminder(vehicleId, reminderId)
    }

    override suspend fun transitionRepairStatus(
        repairOrderId: String,
        toStatus: String,
        expectedVersion: Int,
        reason: String?
    ) {
        // Failures are ignored; the locally cached version is used below either way.
        runCatching { repository.loadRepairOrderTransitions(repairOrderId) }
        // If the order is not in the local cache, this falls back to the caller's expectedVersion.
        val freshVersion = repository.listLocalRepairOrders()
            .firstOrNull { it.id == repairOrderId }
            ?.version
            ?: expectedVersion
        // Enqueued with the freshest known version so the server's version check sees the latest
        // local value.
        repository.enqueueRepairOrderStatusTransition(
            repairId = repairOrderId,
            toStatus = toStatus,
            expectedVersion = freshVersion,
            reason = reason
        )
        // Only this repair order's queued mutations are pushed, so the outcome can be checked
        // before returning.
        val syncResult = repository.syncRepairOrderMutationsForRepairNow(repairOrderId)
        // On any conflict or failure the refresh and background sync below are skipped and the UI
        // gets this message.
        if (syncResult.conflictCount > 0 || syncResult.failedCount > 0) {
            throw IllegalStateException("Unable to change job status. Refresh and try again.")
        }
        coordinator.refreshSnapshotNow()
        // Launched, not awaited: the action returns once the snapshot refresh is done.
        backgroundSyncScope.launch { transitionRepairStatusSync(repairOrderId = repairOrderId) }
    }

    override suspend fun createInvoice(repairOrderId: String) {
        // The key holds one repair order, so invoice creation for different orders uses different
        // keys.
        runExclusiveMutation(key = "repair-invoice:$repairOrderId") {
            repository.createInvoiceForRepair(repairOrderId)
            coordinator.refreshSnapshotNow()
            backgroundSyncScope.launch { createInvoiceSync() }
        }
    }

    override suspend fun searchExistingVehicles(query: String): List<ExistingVehicleMatchUi> =
        repository.searchVehiclesByPlate(query).map {
            ExistingVehicleMatchUi(
                id = it.id,
                plateNumber = it.plateNumber,
                make = it.make,
                model = it.model
            )
        }

    /**
     * Same plate search as the existing-vehicle lookup, mapped to the direct-sale UI type.
     */
    override suspend fun searchDirectSaleVehicles(query: String): List<DirectSaleVehicleUi> =
        repository.searchVehiclesByPlate(query).map {
            DirectSaleVehicleUi(
                id = it.id,
                plateNumber = it.plateNumber,
                make = it.make,
                model = it.model
            )
        }

}
