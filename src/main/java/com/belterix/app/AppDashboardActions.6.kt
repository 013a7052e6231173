package com.belterix.app

import com.belterix.data.repository.Repository
import com.belterix.feature.dashboard.DashboardActions
import com.belterix.feature.dashboard.DirectSaleInvoiceUi
import com.belterix.feature.dashboard.DirectSaleLineUi
import com.belterix.feature.dashboard.DirectSaleVehicleUi
import java.util.UUID

class AppDashboardActions(
    private val coordinator: AppSessionCoordinator,
    private val repository: Repository,
) : DashboardActions {
    private suspend fun syncFinancialStateNow() {
        // Sync failures are swallowed here, so finalize, void and waive return normally even when
        // push or pull fails.
        runCatching { coordinator.pushAndPullNow() }
    }
    override suspend fun quickCreateDirectSaleVehicle(plateNumber: String): DirectSaleVehicleUi {
        val created = repository.quickCreateVehicleByPlate(plateNumber)
        val local = repository.listLocalVehicles().firstOrNull { it.id == created.id }
        // A vehicle with no customer yet gets its profile filled in from the plate number.
        if (local?.customerId == null) {
            // This re-reads the local vehicle to get its current version. It falls back to 1 when
            // the vehicle is not found locally.
            val currentLocal = repository.listLocalVehicles().firstOrNull { it.id == created.id }
            repository.enrichVehicleProfile(
                serverId = created.id,
                expectedVersion = currentLocal?.version ?: 1,
                customerIdempotencyKey = UUID.randomUUID().toString(),
                customerName = created.plateNumber,
                null,
                null,
                null,
                null,
                null,
            )
        }
        coordinator.refreshSnapshotNow()
        return DirectSaleVehicleUi(id = created.id, plateNumber = created.plateNumber, make = created.make, model = created.model)
    }
    override suspend fun createDirectSale(vehicleId: String, items: List<DirectSaleLineUi>): DirectSaleInvoiceUi {
        val created = repository.createDirectSaleInvoice(vehicleId, items)
        coordinator.refreshNow()
        return DirectSaleInvoiceUi(created.id, created.invoiceNumber)
    }
    override suspend fun finalizeInvoice(invoiceId: String, expectedVersion: Int) { repository.enqueueFinalizeInvoice(invoiceId, expectedVersion); syncFinancialStateNow() }
    override suspend fun voidInvoice(invoiceId: String, expectedVersion: Int, reason: String) { repository.enqueueVoidInvoice(invoiceId, expectedVersion, reason); syncFinancialStateNow() }
    override suspend fun createPayment(invoiceId: String, amount: Double, method: String, expectedVersion: Int, referenceNumber: String) {
        val queuedId = repository.enqueueCreatePayment(invoiceId, amount, method, referenceNumber, expectedVersion)
        // Unlike the other invoice actions, any exception from this confirmation reaches the
        // caller, and the snapshot refresh is then skipped.
        repository.confirmQueuedPaymentOrThrow(queuedId)
        coordinator.refreshSnapshotNow()
    }
    override suspend fun waiveInvoice(invoiceId: String, amount: Double, expectedVersion: Int, reason: String) {
        repository.enqueueWaiveInvoice(invoiceId, expectedVersion, amount, reason)
        syncFinancialStateNow()
    }
}
