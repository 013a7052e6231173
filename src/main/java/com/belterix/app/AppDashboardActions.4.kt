package com.belterix.app

import com.belterix.data.local.CustomerEntity
import com.belterix.data.local.VehicleEntity
import com.belterix.data.remote.DiagnosisIssuePayload
import com.belterix.data.repository.Repository
import com.belterix.feature.dashboard.DashboardActions
import com.belterix.feature.dashboard.EstimateUi
import com.belterix.feature.repair.DiagnosisIssueUi
import com.belterix.feature.repair.FastIntakeResult
import com.belterix.feature.repair.MechanicOptionUi
import com.belterix.feature.repair.RepairTransitionUi
import com.belterix.feature.repair.encodeDiagnosisIssuesJson
import com.belterix.feature.repair.formatComplaintFromIssues
import com.belterix.feature.repair.mergeDiagnosisIssues
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppDashboardActions(
    private val coordinator: AppSessionCoordinator,
    private val repository: Repository,
    private val backgroundSyncScope: CoroutineScope,
) : DashboardActions {


    override suspend fun registerVehicle(
        plateNumber: String,
        ownerName: String?,
        ownerPhone: String,
        make: String?,
        model: String?,
        year: Int?,
        vin: String?
    ): FastIntakeResult {
        val customerDisplayName = normalizeOwnerName(ownerName)
        val cleanMake = normalizeVehicleMake(make)
        val cleanModel = normalizeVehicleModel(model)
        // A blank phone is stored as null.
        val normalizedPhone = ownerPhone.trim().ifBlank { null }
        val cleanPlate = plateNumber.trim()
        // Fresh ids on every call and no lookup by plate here, so registering one plate twice
        // makes two customers and two vehicles.
        val customerId = UUID.randomUUID().toString()
        val vehicleId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()

        // Without an owner name, the plate number stands in as the customer name.
        repository.createCustomerLocal(
            CustomerEntity(
                id = customerId,
                name = customerDisplayName.ifBlank { cleanPlate },
                phone = normalizedPhone,
                email = null,
                notes = null,
                version = 1,
                updatedAt = now
            )
        )
        // The vehicle points at the customer written just above and shares its timestamp.
        repository.createVehicleLocal(
            VehicleEntity(
                id = vehicleId,
                customerId = customerId,
                make = cleanMake,
                model = cleanModel,
                year = year,
                vin = vin?.trim()?.ifBlank { null },
                licensePlate = plateNumber.trim(),
                version = 1,
                updatedAt = now
            )
        )

        coordinator.refreshSnapshotNow()
        coordinator.refreshNow()
        // No repair order is created, so the id is the literal "none".
        return FastIntakeResult(vehicleId = vehicleId, repairOrderId = "none")
    }


    override suspend fun loadRepairTransitions(repairOrderId: String): List<RepairTransitionUi> {
        return repository.loadRepairOrderTransitions(repairOrderId).map {
            RepairTransitionUi(
                toStatus = it.toStatus,
                requiresReason = it.requiresReason,
                allowed = it.allowed
            )
        }
    }


    override suspend fun loadAssignableMechanics(): List<MechanicOptionUi> {
        return repository.listAssignableMechanics().map { user ->
            MechanicOptionUi(id = user.id, label = "${user.email} (${user.role})")
        }
    }


    override suspend fun assignRepairMechanic(
        repairOrderId: String,
        expectedVersion: Int,
        mechanicUserId: String
    ) {
        repository.assignRepairMechanic(
            repairOrderId = repairOrderId,
            expectedVersion = expectedVersion,
            mechanicUserId = mechanicUserId
        )
        coordinator.refreshNow()
    }

    /**
     * Keys issues as "id::lowercased text", so "Brakes" and "brakes" with no id collapse into one,
     * while the same text under two ids stays twice.
     */
    override suspend fun updateRepairIssue(
        repairOrderId: String,
        expectedVersion: Int,
        complaint: String,
        diagnosisIssues: List<DiagnosisIssueUi>
    ) {
        // Drop blank issues and duplicates by id and case-insensitive text.
        val normalized = diagnosisIssues
            .map { it.copy(issue = it.issue.trim()) }
            .filter { it.issue.isNotBlank() }
            .distinctBy { "${it.id.orEmpty()}::${it.issue.lowercase()}" }
            .let { parsed ->
                if (parsed.isEmpty()) mergeDiagnosisIssues(complaint.trim(), emptyList()) else parsed
            }

        // With no issues left, the trimmed complaint is stored as is; otherwise the complaint text
        // is rebuilt from the issues.
        val legacy = if (normalized.isEmpty()) complaint.trim() else formatComplaintFromIssues(normalized)
        // A blank result throws IllegalStateException before anything is written locally or
        // queued.
        check(legacy.isNotBlank()) { "Issue cannot be empty" }

        val issuesJson = encodeDiagnosisIssuesJson(normalized)
        repository.updateRepairOrderLocal(
            repairOrderId = repairOrderId,
            complaint = legacy,
            diagnosisIssuesJson = issuesJson
        )
        // Arguments are positional: only the complaint, the issue list and expectedVersion are
        // filled in, so a change to the parameter order here would silently shift them.
        repository.enqueueRepairOrderUpdate(
            repairOrderId,
            null,
            legacy,
            normalized.map { DiagnosisIssuePayload(id = it.id, issue = it.issue) },
            null,
            null,
            null,
            null,
            null,
            null,
            expectedVersion
        )
        // The local snapshot is refreshed before returning, so the edit shows at once without
        // waiting for the network.
        coordinator.refreshSnapshotNow()

        // The full refresh runs in the background scope and its failures are swallowed, so a
        // failed sync never fails an edit that is already saved locally.
        backgroundSyncScope.launch {
            runCatching { coordinator.refreshNow() }
        }
    }


    /**
     * Returns null when the order has no estimate.
     */
    override suspend fun loadEstimate(repairOrderId: String): EstimateUi? {
        val estimate = repository.getEstimate(repairOrderId) ?: return null
        return EstimateUi(
            estimateStatus = estimate.estimateStatus,
            estimateNotes = estimate.estimateNotes
        )
    }


    override suspend fun requestEstimate(repairOrderId: String, expectedVersion: Int, notes: String) {
        repository.requestEstimate(repairOrderId = repairOrderId, expectedVersion = expectedVersion, notes = notes)
    }


    override suspend fun approveEstimate(repairOrderId: String, expectedVersion: Int, reason: String) {
        repository.approveEstimate(repairOrderId = repairOrderId, expectedVersion = expectedVersion, reason = reason)
    }


    override suspend fun rejectEstimate(repairOrderId: String, expectedVersion: Int, reason: String) {
        repository.rejectEstimate(repairOrderId = repairOrderId, expectedVersion = expectedVersion, reason = reason)
    }

}
