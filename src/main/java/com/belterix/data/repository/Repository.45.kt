package com.belterix.data.repository

import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.GenericSyncEntity
import com.belterix.data.local.RepairOrderDao
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.CreateCustomerRequest
import com.belterix.data.remote.CreateVehicleRequest
import com.belterix.data.remote.DeleteWithVersionRequest
import com.belterix.data.remote.EnrichVehicleProfileRequest
import com.belterix.data.remote.UpdateCustomerRequest
import com.belterix.data.remote.UpdateVehicleRequest
import com.squareup.moshi.Moshi
import retrofit2.Response

class Repository(
    private val api: BelteRixApi,
    private val repairOrderDao: RepairOrderDao,
    private val genericSyncDao: GenericSyncDao,
    moshi: Moshi,
) {
    companion object

    private val customerPayloadAdapter = moshi.adapter(GenericCustomerPayload::class.java)
    private val vehiclePayloadAdapter = moshi.adapter(GenericVehiclePayload::class.java)
    private val vehicleProfilePayloadAdapter = moshi.adapter(GenericVehicleProfilePayload::class.java)
    private val repairOrderItemPayloadAdapter = moshi.adapter(GenericRepairOrderItemPayload::class.java)

    /**
     * Handles only a repair-order-item CREATE rejected for a version conflict. It rewrites the
     * queued record against the server's current order version and sends it again. A null return
     * means this path did not handle the error.
     */
    private suspend fun maybeRetryRepairOrderItemCreateWithRefreshedVersion(
        inFlight: GenericSyncEntity,
        response: Response<*>,
        parsed: ParsedSyncError
    ): MutationSyncOutcome? {
        if (inFlight.entityType != "REPAIR_ORDER_ITEM" || inFlight.operation != "CREATE") return null
        // Any one of the three signals counts, so a bare HTTP 409 with no error code is still
        // treated as a conflict.
        val isVersionConflict = parsed.code == "VERSION_CONFLICT" ||
            response.code() == 409 ||
            parsed.message?.contains("version mismatch", ignoreCase = true) == true
        if (!isVersionConflict) return null

        val payload = repairOrderItemPayloadAdapter.fromJson(inFlight.payload) ?: return null
        val repairOrderId = payload.repairOrderId ?: return null
        // A payload without an expected order version is compared as 0, so any other server
        // version leads to a rebase.
        val expectedOrderVersion = payload.expectedOrderVersion ?: 0
        // Transitions endpoint first, then the order endpoint, then the local copy.
        val serverVersion = fetchRepairOrderTransitionVersion(repairOrderId)
            ?: fetchServerRepairOrderVersion(repairOrderId)
            ?: repairOrderDao.findById(repairOrderId)?.version
            ?: return null
        // If the version already matches, a resend would repeat the same request. Returning null
        // here also keeps the nested resend from looping.
        if (serverVersion == expectedOrderVersion) return null

        // The stored order is moved to the server version so later local edits to it start from
        // that version. Orders not stored locally are skipped.
        val localOrder = repairOrderDao.findById(repairOrderId)
        if (localOrder != null) {
            repairOrderDao.upsert(localOrder.copy(version = serverVersion, updatedAt = System.currentTimeMillis()))
        }
        // The payload and the record's expectedVersion must agree, since the payload is what the
        // item request is built from.
        val refreshedJson = repairOrderItemPayloadAdapter.toJson(payload.copy(expectedOrderVersion = serverVersion))
        // Going back to PENDING with retryCount 0 and no lastError makes the rebased record look
        // newly queued.
        val updated = inFlight.copy(
            payload = refreshedJson,
            status = "PENDING",
            retryCount = 0,
            expectedVersion = serverVersion,
            lastError = null,
            updatedAt = System.currentTimeMillis()
        )
        genericSyncDao.update(updated)
        syncLog(
            "repair-item create retry with refreshed order version: " +
                "entity=${inFlight.entityId} repair=$repairOrderId expected=$serverVersion"
        )
        // The rebased record is sent at once, and that attempt's outcome becomes this call's
        // outcome.
        return syncGenericMutation(updated)
    }

    /**
     * Any thrown error, non-success status or missing body yields null, so the caller moves on to
     * the next version source.
     */
    private suspend fun fetchRepairOrderTransitionVersion(repairOrderId: String): Int? {
        return runCatching {
            val response = api.getRepairOrderTransitions(repairOrderId)
            if (!response.isSuccessful) return null
            response.body()?.version
        }.getOrNull()
    }

    /**
     * An unreadable payload or unknown operation returns a local bad response and makes no network
     * call.
     */
    private suspend fun syncGenericCustomer(record: GenericSyncEntity): Response<Map<String, Any>> {
        return when (record.operation) {
            "CREATE" -> {
                val payload = customerPayloadAdapter.fromJson(record.payload) ?: return badResponse("invalid payload")
                api.createCustomer(
                    CreateCustomerRequest(
                        id = payload.id,
                        name = normalizeCustomerName(payload.name),
                        phone = payload.phone,
                        email = payload.email,
                        address = payload.address
                    )
                )
            }

            "UPDATE" -> {
                val payload = customerPayloadAdapter.fromJson(record.payload) ?: return badResponse("invalid payload")
                api.updateCustomer(
                    record.entityId,
                    UpdateCustomerRequest(
                        name = payload.name,
                        phone = payload.phone,
                        email = payload.email,
                        address = payload.address,
                        expectedVersion = payload.expectedVersion ?: 1
                    )
                )
            }

            "DELETE" -> {
                // A delete needs only the expected version from the payload; the entity id comes
                // from the record.
                val expectedVersion = parseExpectedVersion(record.payload) ?: return badResponse("invalid payload")
                api.deleteCustomer(
                    record.entityId,
                    DeleteWithVersionRequest(expectedVersion)
                )
            }

            else -> badResponse("unsupported operation")
        }
    }

    private suspend fun syncGenericVehicle(record: GenericSyncEntity): Response<Map<String, Any>> {
        return when (record.operation) {
            "CREATE" -> {
                val payload = vehiclePayloadAdapter.fromJson(record.payload) ?: return badResponse("invalid payload")
                api.createVehicle(
                    CreateVehicleRequest(
                        id = payload.id,
                        customerId = payload.customerId,
                        make = normalizeVehicleMake(payload.make),
                        model = normalizeVehicleModel(payload.model),
                        year = payload.year,
                        vin = payload.vin,
                        plateNumber = payload.plateNumber
                    )
                )
            }

            "UPDATE" -> {
                val payload = vehiclePayloadAdapter.fromJson(record.payload) ?: return badResponse("invalid payload")
                api.updateVehicle(
                    record.entityId,
                    UpdateVehicleRequest(
                        customerId = payload.customerId,
                        make = payload.make,
                        model = payload.model,
                        year = payload.year,
                        vin = payload.vin,
                        plateNumber = payload.plateNumber,
                        expectedVersion = payload.expectedVersion ?: 1,
                        mutationId = record.id
                    )
                )
            }

            "DELETE" -> {
                val expectedVersion = parseExpectedVersion(record.payload) ?: return badResponse("invalid payload")
                api.deleteVehicle(
                    record.entityId,
                    DeleteWithVersionRequest(expectedVersion)
                )
            }

            else -> badResponse("unsupported operation")
        }
    }

    /**
     * ENRICH is the only operation sent for vehicle profiles. A missing expected vehicle version
     * is sent as 1.
     */
    private suspend fun syncGenericVehicleProfile(record: GenericSyncEntity): Response<*> {
        return when (record.operation) {
            "ENRICH" -> {
                val payload = vehicleProfilePayloadAdapter.fromJson(record.payload) ?: return badResponse("invalid payload")
                api.enrichVehicleProfile(
                    record.entityId,
                    EnrichVehicleProfileRequest(
                        expectedVehicleVersion = payload.expectedVehicleVersion ?: 1,
                        customerId = payload.customerId,
                        ownerName = payload.ownerName,
                        ownerPhone = payload.ownerPhone,
                        make = payload.make,
                        model = payload.model,
                        year = payload.year,
                        vin = payload.vin,
                        mutationId = record.id
                    )
                )
            }

            else -> badResponse("unsupported operation")
        }
    }

}
