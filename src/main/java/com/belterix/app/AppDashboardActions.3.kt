package com.belterix.app

import com.belterix.data.local.CustomerEntity
import com.belterix.data.local.RepairOrderEntity
import com.belterix.data.local.VehicleEntity
import com.belterix.data.repository.Repository
import com.belterix.feature.dashboard.DashboardActions
import com.belterix.feature.repair.encodeDiagnosisIssuesJson
import com.belterix.feature.repair.mergeDiagnosisIssues
import com.belterix.feature.repair.FastIntakeResult
import java.util.UUID

/**
 * Implements dashboard actions by writing through the repository and then asking the coordinator
 * to refresh.
 */
class AppDashboardActions(
    private val coordinator: AppSessionCoordinator,
    private val repository: Repository
) : DashboardActions {
    override suspend fun returnStock(
        partId: String,
        quantity: Int,
        unitCost: Double?,
        returnSource: String?,
        referenceId: String?,
        reason: String?
    ): String {
        val syncId = repository.enqueueInventoryReturn(
            partId,
            quantity,
            unitCost,
            returnSource,
            referenceId,
            reason ?: "Android UI return"
        )
        return syncQueuedMutation(syncId)
    }

    override suspend fun adjustStock(partId: String, targetStock: Int, reason: String?): String {
        val syncId = repository.enqueueInventoryAdjust(partId, targetStock, reason)
        return syncQueuedMutation(syncId)
    }

    override suspend fun refreshInventory() {
        coordinator.refreshInventoryNow()
    }

    override suspend fun refreshRepairs() {
        coordinator.refreshRepairsOnly()
    }

    override suspend fun enrichVehicleProfile(
        vehicleId: String,
        expectedVehicleVersion: Int,
        customerId: String?,
        ownerName: String?,
        ownerPhone: String?,
        make: String?,
        model: String?,
        year: Int?,
        vin: String?,
        plateNumber: String?
    ) {
        // A customer ID is minted only when none is given and an owner name or phone is non-blank.
        // Otherwise null is passed, so no owner link is requested.
        val generatedCustomerId = customerId ?: run {
            if (!ownerName.isNullOrBlank() || !ownerPhone.isNullOrBlank()) {
                UUID.randomUUID().toString()
            } else {
                null
            }
        }

        repository.enrichVehicleProfile(
            vehicleId,
            expectedVehicleVersion,
            generatedCustomerId,
            ownerName,
            ownerPhone,
            make,
            model,
            year,
            vin,
            plateNumber
        )
        coordinator.refreshNow()
    }

    override suspend fun createRepairOrder(vehicleId: String, complaint: String) {
        val repairOrderId = UUID.randomUUID().toString()
        repository.createRepairOrderLocal(
            RepairOrderEntity(
                id = repairOrderId,
                vehicleId = vehicleId,
                complaint = complaint,
                diagnosisIssuesJson = encodeDiagnosisIssuesJson(
                    mergeDiagnosisIssues(primaryIssue = complaint, existingIssues = emptyList())
                ),
                priority = "NORMAL",
                status = "DRAFT",
                estimateJson = null,
                invoiceServiceDescription = null,
                version = 1,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis()
            )
        )
        coordinator.refreshNow()
    }

    override suspend fun createFastIntake(
        plateNumber: String,
        ownerName: String,
        ownerPhone: String,
        make: String,
        model: String,
        complaint: String
    ): FastIntakeResult {
        val normalizedOwnerName = normalizeOwnerName(ownerName)
        val normalizedMake = normalizeVehicleMake(make)
        val normalizedModel = normalizeVehicleModel(model)
        // All three IDs are generated on the device, so the customer, vehicle and repair order can
        // reference each other before anything is synced.
        val customerId = UUID.randomUUID().toString()
        val vehicleId = UUID.randomUUID().toString()
        val repairOrderId = UUID.randomUUID().toString()
        // One timestamp is shared by all three records, so they carry identical update times.
        val now = System.currentTimeMillis()

        // The customer is written first and the vehicle second, because the vehicle points at
        // customerId and the repair order points at vehicleId.
        repository.createCustomerLocal(
            CustomerEntity(
                id = customerId,
                name = normalizedOwnerName,
                phone = ownerPhone.trim().ifBlank { null },
                email = null,
                address = null,
                version = 1,
                updatedAt = now
            )
        )

        repository.createVehicleLocal(
            VehicleEntity(
                id = vehicleId,
                customerId = customerId,
                make = normalizedMake,
                model = normalizedModel,
                year = null,
                chassisNo = null,
                plateNumber = plateNumber.trim(),
                version = 1,
                updatedAt = now
            )
        )

        repository.createRepairOrderLocal(
            RepairOrderEntity(
                id = repairOrderId,
                vehicleId = vehicleId,
                complaint = complaint.trim().ifBlank { "General check" },
                diagnosisIssuesJson = encodeDiagnosisIssuesJson(
                    mergeDiagnosisIssues(
                        primaryIssue = complaint.trim().ifBlank { "General check" },
                        existingIssues = emptyList()
                    )
                ),
                priority = "NORMAL",
                status = "DRAFT",
                estimateJson = null,
                invoiceServiceDescription = null,
                version = 1,
                createdAt = now,
                updatedAt = now
            )
        )
        coordinator.refreshSnapshotNow()
        coordinator.refreshSnapshotNow()
        coordinator.refreshSnapshotNow()
        coordinator.refreshNow()
        return FastIntakeResult(vehicleId = vehicleId, repairOrderId = repairOrderId)
    }
}
