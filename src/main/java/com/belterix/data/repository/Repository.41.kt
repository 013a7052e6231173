package com.belterix.data.repository

import com.belterix.core.vehicle.normalizeBdPlate
import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.GenericSyncEntity
import com.belterix.data.local.RepairOrderDao
import com.belterix.data.local.VehicleDao
import com.belterix.data.local.VehicleEntity
import com.belterix.data.remote.VehicleSearchResultResponse
import com.squareup.moshi.JsonAdapter
import retrofit2.Response

class Repository(
    private val vehicleDao: VehicleDao,
    private val repairOrderDao: RepairOrderDao,
    private val genericSyncDao: GenericSyncDao,
    private val vehiclePayloadAdapter: JsonAdapter<GenericVehiclePayload>,
    private val repairOrderPayloadAdapter: JsonAdapter<GenericRepairOrderPayload>,
) {
    /**
     * A CREATE waits while its parent (customer for a vehicle, vehicle for a repair order) still
     * has an unsynced CREATE queued. An unreadable payload or a blank parent id never defers.
     */
    private suspend fun shouldDeferGenericCreateUntilDependenciesSync(record: GenericSyncEntity): Boolean {
        if (record.operation != "CREATE") return false

        return when (record.entityType) {
            "VEHICLE" -> {
                val payload = vehiclePayloadAdapter.fromJson(record.payload) ?: return false
                val customerId = payload.customerId?.trim().orEmpty()
                customerId.isNotBlank() && hasActiveGenericCreate("CUSTOMER", customerId)
            }
            "REPAIR_ORDER" -> {
                val payload = repairOrderPayloadAdapter.fromJson(record.payload) ?: return false
                val vehicleId = payload.vehicleId?.trim().orEmpty()
                vehicleId.isNotBlank() && hasActiveGenericCreate("VEHICLE", vehicleId)
            }
            else -> false
        }
    }

    private suspend fun hasActiveGenericCreate(entityType: String, entityId: String): Boolean {
        return genericSyncDao.listActiveByEntity(entityType, entityId).any {
            it.operation == "CREATE" && it.syncStatus != "SYNCED"
        }
    }

    private suspend fun maybeResolveDuplicateVehicleCreate(
        inFlight: GenericSyncEntity,
        response: Response<*>,
        parsed: ParsedSyncError,
    ): MutationSyncOutcome? {
        if (inFlight.entityType != "VEHICLE" || inFlight.operation != "CREATE") return null

        // Only treat the failure as a duplicate when the server reports a conflict or a duplicate-like message.
        val conflictLike = response.code() == 409 || parsed.code == "VERSION_CONFLICT" ||
            parsed.message?.contains("already", ignoreCase = true) == true ||
            parsed.message?.contains("duplicate", ignoreCase = true) == true
        // Any other failure returns null and is left to the caller's normal error handling.
        if (!conflictLike) return null

        val payload = vehiclePayloadAdapter.fromJson(inFlight.payload) ?: return null
        val normalizedPlate = payload.plateNumber?.trim()?.takeIf { it.isNotBlank() }?.let(::normalizeBdPlate)
            ?: return null
        // With no blank plate and a server match, the duplicate is reconciled. Otherwise null is
        // returned.
        val remote = findRemoteVehicleByPlate(normalizedPlate) ?: return null
        val localVehicleId = inFlight.entityId
        val now = System.currentTimeMillis()

        val existingLocal = vehicleDao.findById(localVehicleId)
        // The row is stored under the server id. Make and model come from the server, while
        // customer, year, VIN and version are kept from the local row.
        vehicleDao.upsert(
            VehicleEntity(
                id = remote.id,
                customerId = existingLocal?.customerId,
                make = remote.make,
                model = remote.model,
                year = existingLocal?.year,
                vin = existingLocal?.vin,
                plateNumber = remote.plateNumber?.takeIf { it.isNotBlank() } ?: normalizedPlate,
                version = existingLocal?.version ?: 1,
                updatedAt = now,
            ),
        )

        // Repair orders and their queued payloads are moved to the server id before the local row
        // is deleted, so nothing keeps pointing at the removed id.
        if (remote.id != localVehicleId) {
            repairOrderDao.rebindVehicleId(localVehicleId, remote.id, now)
            rebindQueuedRepairOrderVehicleReferences(localVehicleId, remote.id, now)
            vehicleDao.deleteById(localVehicleId)
        }

        // Marking the queued CREATE as SYNCED also ends the deferral of repair orders waiting on
        // this vehicle.
        genericSyncDao.update(inFlight.copy(syncStatus = "SYNCED", lastError = null, updatedAt = now))
        syncLog("vehicle create duplicate reconciled by plate: local=$localVehicleId remote=${remote.id} plate=$normalizedPlate")
        return MutationSyncOutcome.SYNCED
    }
}
