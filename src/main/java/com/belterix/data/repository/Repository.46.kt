package com.belterix.data.repository

import com.belterix.core.vehicle.normalizeBdPlate
import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.GenericSyncEntity
import com.belterix.data.local.RepairOrderDao
import com.belterix.data.local.VehicleDao
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.CreateRepairOrderItemRequest
import com.belterix.data.remote.CreateRepairOrderRequest
import com.belterix.data.remote.DeleteRepairOrderItemRequest
import com.belterix.data.remote.DeleteWithVersionRequest
import com.belterix.data.remote.InspectionChecklistEntryRequest
import com.belterix.data.remote.UpdateRepairOrderBlueprintRequest
import com.belterix.data.remote.UpdateRepairOrderItemRequest
import com.belterix.data.remote.UpdateRepairOrderRequest
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import retrofit2.Response

class Repository(
    private val api: BelteRixApi,
    private val vehicleDao: VehicleDao,
    private val repairOrderDao: RepairOrderDao,
    private val genericSyncDao: GenericSyncDao
) {
    /**
     * addLast keeps the reflective Kotlin factory behind Moshi's built-in adapters, so those still
     * handle the types they cover.
     */
    private val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
    private val repairOrderPayloadAdapter: JsonAdapter<GenericRepairOrderPayload> =
        moshi.adapter(GenericRepairOrderPayload::class.java)
    private val repairOrderItemPayloadAdapter: JsonAdapter<GenericRepairOrderItemPayload> =
        moshi.adapter(GenericRepairOrderItemPayload::class.java)

    // Before a queued repair order create is sent, a local-only vehicle whose plate already exists remotely is
    // replaced by the remote vehicle, and the queued payload is pointed at the resulting vehicle id.
    private suspend fun refreshRepairOrderCreatePayload(record: GenericSyncEntity): GenericSyncEntity? {
        // Only repair order creates carry a vehicle reference that may need healing, so every
        // other record passes through untouched.
        if (record.entityType != "REPAIR_ORDER" || record.operation != "CREATE") return record
        val payload = repairOrderPayloadAdapter.fromJson(record.payload) ?: return record
        // Without a local repair order there is nothing to rebind, so the queued record is sent as
        // it is.
        val repairOrder = repairOrderDao.findById(record.entityId) ?: return record
        val vehicle = vehicleDao.findById(repairOrder.vehicleId)
        val now = System.currentTimeMillis()
        // A null or blank plate skips the remote lookup, so the repair order keeps its current
        // vehicleId.
        val normalizedPlate = vehicle?.plateNumber?.trim()?.takeIf { it.isNotBlank() }?.normalizeBdPlate()
        val remote = normalizedPlate?.let { findRemoteVehicleByPlate(it) }
        // Healing runs only when the local vehicle exists, a remote vehicle matches its normalized
        // plate, and the ids differ. The order matters: the copy under the remote id is written
        // first, then repair orders and queued records are rebound, and only then is the local row
        // deleted, so no reference points at a missing vehicle.
        val targetVehicleId = if (vehicle != null && remote != null && remote.id != vehicle.id) {
            vehicleDao.upsert(
                vehicle.copy(
                    id = remote.id,
                    make = remote.make,
                    model = remote.model,
                    plateNumber = remote.plateNumber?.takeIf { it.isNotBlank() } ?: normalizedPlate,
                    updatedAt = now
                )
            )
            repairOrderDao.rebindVehicleId(vehicle.id, remote.id, now)
            rebindQueuedRepairOrderVehicleReferences(vehicle.id, remote.id, now)
            vehicleDao.deleteById(vehicle.id)
            syncLog("repair create payload healed from remote vehicle before sync: repair=${record.entityId} localVehicle=${vehicle.id} remoteVehicle=${remote.id}")
            remote.id
        } else {
            repairOrder.vehicleId
        }
        // When the payload already names the target vehicle, the record is returned unchanged and
        // its status and attempt count are kept.
        if (payload.vehicleId == targetVehicleId) return record
        // The rewritten record goes back to PENDING with attemptCount 0, so failures counted
        // against the old vehicle id don't use up retries for the corrected payload.
        val updated = record.copy(
            payload = repairOrderPayloadAdapter.toJson(payload.copy(vehicleId = targetVehicleId)),
            status = "PENDING",
            attemptCount = 0,
            reason = "DEPENDENCY_REBOUND",
            updatedAt = now
        )
        genericSyncDao.update(updated)
        syncLog("repair create payload refreshed before sync: repair=${record.entityId} vehicle=$targetVehicleId")
        return updated
    }

    private suspend fun syncGenericRepairOrder(record: GenericSyncEntity): Response<Map<String, Any?>> = when (record.operation) {
        "CREATE" -> {
            // A create always sends status DRAFT, whatever the payload holds, and a null complaint
            // is sent as an empty string.
            val payload = repairOrderPayloadAdapter.fromJson(record.payload) ?: return badResponse("invalid payload")
            api.createRepairOrder(
                CreateRepairOrderRequest(
                    id = payload.id,
                    vehicleId = payload.vehicleId.orEmpty(),
                    complaint = payload.complaint.orEmpty(),
                    diagnosisIssues = payload.diagnosisIssues,
                    priority = payload.priority,
                    status = "DRAFT",
                    mileage = payload.mileage,
                    assignedTo = payload.assignedTo
                )
            )
        }

        "UPDATE" -> {
            val payload = repairOrderPayloadAdapter.fromJson(record.payload) ?: return badResponse("invalid payload")
            // Updates that only carry check-in details go to the blueprint endpoint as checklist entries.
            if ((payload.checkInBodyCondition != null || payload.checkInColor != null || payload.checkInNotes != null) &&
                payload.vehicleId == null &&
                payload.complaint == null &&
                payload.priority == null &&
                payload.assignedTo == null
            ) {
                // A check-in-only update becomes a blueprint write. A missing expectedVersion
                // defaults to 1. The queue record id is the idempotency key, so a retried send
                // reuses the same key.
                api.updateRepairOrderBlueprint(
                    record.entityId,
                    UpdateRepairOrderBlueprintRequest(
                    expectedVersion = payload.expectedVersion ?: 1,
                    idempotencyKey = record.id,
                    checklistEntries = buildList {
                        // Blank strings add no entry, so an update whose check-in fields are all
                        // blank sends an empty checklist.
                        payload.checkInBodyCondition?.takeIf { it.isNotBlank() }?.let {
                            add(InspectionChecklistEntryRequest("CHECK_IN_BODY_CONDITION", "CHECKED_OK", it))
                        }
                        payload.checkInColor?.takeIf { it.isNotBlank() }?.let {
                            add(InspectionChecklistEntryRequest("CHECK_IN_COLOR", "CHECKED_OK", it))
                        }
                        payload.checkInNotes?.takeIf { it.isNotBlank() }?.let {
                            add(InspectionChecklistEntryRequest("CHECK_IN_OTHERS", "CHECKED_OK", it))
                        }
                        // Mileage does not decide the routing but is still sent as odometer text,
                        // for example 45210 becomes "45210".
                        payload.mileage?.let {
                            add(InspectionChecklistEntryRequest("CHECK_IN_ODOMETER", "CHECKED_OK", it.toString()))
                        }
                    },
                    issues = emptyList(),
                )
                )
            } else {
                api.updateRepairOrder(
                    record.entityId,
                    UpdateRepairOrderRequest(
                        vehicleId = payload.vehicleId,
                        complaint = payload.complaint,
                        diagnosisIssues = payload.diagnosisIssues,
                        priority = payload.priority,
                        mileage = payload.mileage,
                        assignedTo = payload.assignedTo,
                        expectedVersion = payload.expectedVersion ?: 1,
                        idempotencyKey = record.id
                    )
                )
            }
        }

        "DELETE" -> {
            // A delete payload only needs an expected version, and an unparseable one fails before
            // any network call.
            val expectedVersion = parseExpectedVersion(record.payload) ?: return badResponse("invalid payload")
            api.deleteRepairOrder(
                record.entityId,
                DeleteWithVersionRequest(expectedVersion = expectedVersion)
            )
        }

        else -> badResponse("unsupported operation")
    }

    private suspend fun syncGenericRepairOrderItem(record: GenericSyncEntity): Response<Map<String, Any?>> {
        val payload = repairOrderItemPayloadAdapter.fromJson(record.payload) ?: return badResponse("invalid payload")
        // Every item operation is addressed under its repair order, so a missing repairOrderId
        // fails before the operation is checked.
        val repairOrderId = payload.repairOrderId ?: return badResponse("missing repairOrderId")

        // A missing required field returns badResponse before the API is called. Create needs
        // every field, while update and delete only need both versions.
        return when (record.operation) {
            "CREATE" -> api.createRepairOrderItem(
                repairOrderId,
                CreateRepairOrderItemRequest(
                    expectedOrderVersion = payload.expectedOrderVersion ?: return badResponse("missing expectedOrderVersion"),
                    idempotencyKey = record.id,
                    type = payload.type ?: return badResponse("missing type"),
                    linkedIssueId = payload.linkedIssueId,
                    referenceId = payload.referenceId,
                    description = payload.description ?: return badResponse("missing description"),
                    quantity = payload.quantity ?: return badResponse("missing quantity"),
                    unitPrice = payload.unitPrice ?: return badResponse("missing unitPrice")
                )
            )

            "UPDATE" -> api.updateRepairOrderItem(
                repairOrderId,
                record.entityId,
                UpdateRepairOrderItemRequest(
                    expectedOrderVersion = payload.expectedOrderVersion ?: return badResponse("missing expectedOrderVersion"),
                    expectedItemVersion = payload.expectedItemVersion ?: return badResponse("missing expectedItemVersion"),
                    type = payload.type,
                    linkedIssueId = payload.linkedIssueId,
                    referenceId = payload.referenceId,
                    description = payload.description,
                    quantity = payload.quantity,
                    unitPrice = payload.unitPrice
                )
            )

            "DELETE" -> api.deleteRepairOrderItem(
                repairOrderId,
                record.entityId,
                DeleteRepairOrderItemRequest(
                    expectedOrderVersion = payload.expectedOrderVersion ?: return badResponse("missing expectedOrderVersion"),
                    expectedItemVersion = payload.expectedItemVersion ?: return badResponse("missing expectedItemVersion")
                )
            )

            else -> badResponse("unsupported operation")
        }
    }
}
