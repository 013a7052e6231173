package com.belterix.data.repository

import com.belterix.data.local.GenericSyncDao
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.VehiclePullItem
import com.belterix.data.remote.VehicleSearchResultResponse
import com.squareup.moshi.JsonAdapter

class Repository(
    private val api: BelteRixApi,
    private val genericSyncDao: GenericSyncDao,
    private val vehiclePayloadAdapter: JsonAdapter<GenericVehiclePayload>,
    private val repairOrderPayloadAdapter: JsonAdapter<GenericRepairOrderPayload>
) {
    // Tries the search endpoint first (exact compact plate match, else its first hit),
    // then falls back to scanning the full vehicle list for an exact match.
    private suspend fun findRemoteVehicleByPlate(normalizedPlate: String): VehicleSearchResultResponse? {
        val compactNeedle = compactPlate(normalizedPlate)
        // runCatching turns a thrown request into null, so the lookup falls through to the list
        // endpoint instead of failing.
        val searchResponse = runCatching { api.searchVehicles(normalizedPlate) }.getOrNull()
        if (searchResponse != null && searchResponse.isSuccessful) {
            val items = searchResponse.body().orEmpty()
            items.firstOrNull { item ->
                compactPlate(item.plateNumber.orEmpty()) == compactNeedle
            }?.let { return it }
            // Any non-empty search result ends the lookup here, so the full-list scan runs only
            // when search throws, fails or returns no items.
            items.firstOrNull()?.let { return it }
        }

        val listResponse = runCatching { api.listVehicles() }.getOrNull()
        if (listResponse != null && listResponse.isSuccessful) {
            val pullItem: VehiclePullItem? = listResponse.body().orEmpty().firstOrNull { item ->
                compactPlate(item.plateNumber.orEmpty()) == compactNeedle
            }
            if (pullItem != null) {
                return VehicleSearchResultResponse(
                    id = pullItem.id,
                    plateNumber = pullItem.plateNumber,
                    make = pullItem.make,
                    model = pullItem.model
                )
            }
        }

        // Reached when both requests fail or neither yields a usable item.
        return null
    }

    private suspend fun rebindQueuedVehicleCustomerReferences(
        oldCustomerId: String?,
        newCustomerId: String,
        now: Long
    ) {
        val activeVehicleItems = genericSyncDao.listActiveByEntityType("VEHICLE")
        for (queueItem in activeVehicleItems) {
            // Payloads that fail to parse are left untouched in the queue.
            val payload = vehiclePayloadAdapter.fromJson(queueItem.payload) ?: continue
            // A null oldCustomerId matches payloads whose customerId is also null, binding those
            // to newCustomerId.
            if (payload.customerId != oldCustomerId) continue
            val rewritten = payload.copy(customerId = newCustomerId)
            // Status goes back to PENDING with retryCount 0, so the rewritten item is retried
            // fresh rather than inheriting earlier failed attempts.
            genericSyncDao.update(
                queueItem.copy(
                    payload = vehiclePayloadAdapter.toJson(rewritten),
                    status = "PENDING",
                    retryCount = 0,
                    reason = "DEPENDENCY_REBOUND",
                    updatedAt = now
                )
            )
            syncLog("rebound queued vehicle customer reference: vehicle=${queueItem.entityId} customer=$newCustomerId")
        }
    }

    private suspend fun rebindQueuedRepairOrderVehicleReferences(
        previousVehicleId: String,
        newVehicleId: String,
        now: Long
    ) {
        val activeOrderItems = genericSyncDao.listActiveByEntityType("REPAIR_ORDER")
        for (queueItem in activeOrderItems) {
            val payload = repairOrderPayloadAdapter.fromJson(queueItem.payload) ?: continue
            // Only exact id matches are rewritten; other repair orders keep their vehicle
            // reference.
            if (payload.vehicleId != previousVehicleId) continue
            val rewritten = payload.copy(vehicleId = newVehicleId)
            genericSyncDao.update(
                queueItem.copy(
                    payload = repairOrderPayloadAdapter.toJson(rewritten),
                    status = "PENDING",
                    retryCount = 0,
                    reason = "DEPENDENCY_REBOUND",
                    updatedAt = now
                )
            )
            syncLog("rebound queued repair order vehicle reference: repair=${queueItem.entityId} vehicle=$newVehicleId")
        }
    }

    companion object
}
