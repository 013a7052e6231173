package com.belterix.app

import com.belterix.data.repository.Repository
import com.belterix.feature.dashboard.DashboardActions
import com.belterix.feature.repair.RepairOrderItemUi
import com.belterix.feature.repair.RepairOrderUi

// Repair order loaders and the reconcile step, which read local data, sync with
// the workshop, and map entities to UI models.
class AppDashboardActions(
    private val repository: Repository,
    private val coordinator: AppSessionCoordinator
) : DashboardActions {

    override suspend fun loadRepairItems(repairOrderId: String): List<RepairOrderItemUi> {
        // Duplicates are removed before mapping to UI items.
        return dedupeRepairItems(repository.listLocalRepairOrderItems(repairOrderId))
            .map { item -> item.toUi() }
    }

    override suspend fun loadRepairVersion(repairOrderId: String): Int? {
        // Null when the order is not stored locally.
        return repository.listLocalRepairOrders().firstOrNull { order -> order.id == repairOrderId }?.version
    }

    // Each sync step may fail on its own; failures are ignored and the local copy is returned.
    override suspend fun reconcileRepairOrder(repairOrderId: String): RepairOrderUi? {
        runCatching { repository.loadRepairOrderTransitions(repairOrderId) }
        runCatching { repository.syncRepairOrderMutationsForRepairNow(repairOrderId) }
        runCatching { repository.syncWorkshopDomain() }
        // Unlike the sync steps above, a failure here is not caught and reaches the caller.
        coordinator.refreshSnapshotNow()
        // Null when no local order has this id, even after the sync steps ran.
        return repository.listLocalRepairOrders()
            .firstOrNull { order -> order.id == repairOrderId }
            ?.toUi()
    }

}
