package com.belterix.data.repository

import com.belterix.core.vehicle.normalizeBdPlate
import com.belterix.data.local.CustomerDao
import com.belterix.data.local.CustomerEntity
import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.GenericSyncEntity
import com.belterix.data.local.RepairOrderDao
import com.belterix.data.local.VehicleDao
import com.squareup.moshi.JsonAdapter
import java.util.UUID

class Repository(
    private val customerDao: CustomerDao,
    private val vehicleDao: VehicleDao,
    private val repairOrderDao: RepairOrderDao,
    private val genericSyncDao: GenericSyncDao,
    private val customerPayloadAdapter: JsonAdapter<GenericCustomerPayload>,
    private val vehiclePayloadAdapter: JsonAdapter<GenericVehiclePayload>,
) {
    // Heals create entries whose vehicle, repair order or customer dependency is missing locally,
    // and requeues them.
    private suspend fun healVehicleAndRepairCreateDependencyChain(now: Long) {
        // One snapshot of every non-synced queue row drives both passes. Rows inserted or updated
        // inside the loops below are not seen again until the next call.
        val pending = buildList {
            addAll(genericSyncDao.listByStatus("PENDING"))
            addAll(genericSyncDao.listByStatus("IN_FLIGHT"))
            addAll(genericSyncDao.listByStatus("FAILED"))
            addAll(genericSyncDao.listByStatus("DEAD"))
            addAll(genericSyncDao.listByStatus("CONFLICT"))
        }
        // Customer lookups use the state at the start of the pass. Upserts and deletes made in
        // pass A do not change this map.
        val customerEntities = customerDao.list()
        val customersById = customerEntities.associateBy { it.id }
        // Grouped into lists because one entity can have several queued creates.
        val customerCreateByEntityId = pending
            .filter { it.entityType == "CUSTOMER" && it.operation == "CREATE" }
            .groupBy { it.entityId }
        val vehicleCreateByEntityId = pending
            .filter { it.entityType == "VEHICLE" && it.operation == "CREATE" }
            .groupBy { it.entityId }

        // Recovery pass A: vehicle create failed with ENTITY_NOT_FOUND.
        // Re-point to remote vehicle when plate matches; if no remote vehicle exists,
        // probe the remote customer by phone before recreating the local customer.
        val notFoundVehicleCreates = pending.filter {
            // Only vehicle creates whose last failure was ENTITY_NOT_FOUND enter this pass. Other
            // error codes are left untouched.
            it.entityType == "VEHICLE" &&
                it.operation == "CREATE" &&
                it.lastErrorCode == "ENTITY_NOT_FOUND"
        }
        for (queueItem in notFoundVehicleCreates) {
            val localVehicle = vehicleDao.findById(queueItem.entityId)
            if (localVehicle == null) {
                // With no local vehicle there is nothing to upload, so every active row for that
                // entity is resolved instead of retried.
                genericSyncDao.resolveActiveByEntity(
                    entityType = "VEHICLE",
                    entityId = queueItem.entityId,
                    updatedAt = now,
                )
                syncLog("cleared orphan vehicle create without local vehicle: entity=${queueItem.entityId}")
                continue
            }
            // A null, empty or whitespace-only plate becomes null, which skips the remote plate
            // lookup entirely. Otherwise it is normalized before searching.
            val localPlate = localVehicle.plateNumber
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let(::normalizeBdPlate)

            val remotePlateVehicle = localPlate?.let { plate ->
                findRemoteVehicleByPlate(plate)
            }
            if (remotePlateVehicle != null) {
                // The remote row is written first so repair orders and queued payloads have a
                // target before the local row is deleted. When the ids are equal, this upsert
                // overwrites the local row in place.
                vehicleDao.upsert(
                    localVehicle.copy(
                        id = remotePlateVehicle.id,
                        make = remotePlateVehicle.make,
                        model = remotePlateVehicle.model,
                        plateNumber = remotePlateVehicle.plateNumber?.takeIf { it.isNotBlank() } ?: localPlate,
                        updatedAt = now,
                    ),
                )
                // Rebinding and deletion only happen when the ids differ. Otherwise deleting would
                // remove the row just upserted.
                if (remotePlateVehicle.id != localVehicle.id) {
                    repairOrderDao.rebindVehicleId(localVehicle.id, remotePlateVehicle.id, now)
                    rebindQueuedRepairOrderVehicleReferences(localVehicle.id, remotePlateVehicle.id, now)
                    vehicleDao.deleteById(localVehicle.id)
                }
                // Resolved by the old local id. The vehicle already exists remotely, so its create
                // is no longer sent.
                genericSyncDao.resolveActiveByEntity(
                    entityType = "VEHICLE",
                    entityId = queueItem.entityId,
                    updatedAt = now,
                )
                syncLog(
                    "healed vehicle create from existing remote vehicle: local=${queueItem.entityId} remote=${remotePlateVehicle.id} plate=$localPlate",
                )
                continue
            }

            val localCustomer = localVehicle.customerId?.let(customersById::get)
            val linkedCustomerCreates = localVehicle.customerId?.let { customerCreateByEntityId[it] }.orEmpty()
            // Without a local customer, or with a customer create already queued, no phone probe
            // is made. The code is DEPENDENCY_PENDING only when a customer create exists;
            // otherwise it is cleared to null.
            if (localCustomer == null || linkedCustomerCreates.isNotEmpty()) {
                genericSyncDao.update(
                    queueItem.copy(
                        syncStatus = "PENDING",
                        attemptCount = 0,
                        lastErrorCode = if (linkedCustomerCreates.isNotEmpty()) "DEPENDENCY_PENDING" else null,
                        updatedAt = now,
                    ),
                )
                syncLog(
                    "requeued vehicle create after dependency heal: vehicle=${localVehicle.id} dependencyPending=${linkedCustomerCreates.isNotEmpty()}",
                )
                continue
            }

            // A phone that does not normalize gives null and skips the remote lookup. The flow
            // then falls through to recreating the customer.
            val normalizedCustomerPhone = normalizeBdPhoneOrNull(localCustomer.phone)
            val remoteCustomer = normalizedCustomerPhone?.let { normalizedPhone ->
                findRemoteCustomerByPhone(normalizedPhone)
            }
            if (remoteCustomer != null) {
                // A blank remote name falls back to the local name. Phone, email and address each
                // keep the local value only when the remote one is null.
                val remoteName = remoteCustomer.name.ifBlank { localCustomer.name }
                customerDao.upsert(
                    CustomerEntity(
                        id = remoteCustomer.id,
                        name = remoteName,
                        phone = remoteCustomer.phone ?: normalizedCustomerPhone,
                        email = remoteCustomer.email ?: localCustomer.email,
                        address = remoteCustomer.address ?: localCustomer.address,
                        version = remoteCustomer.version,
                        updatedAt = now,
                    ),
                )
                // Same order as for vehicles: vehicles and their queued payloads are rebound
                // before the old customer row is deleted.
                if (remoteCustomer.id != localCustomer.id) {
                    vehicleDao.rebindCustomerId(localCustomer.id, remoteCustomer.id, now)
                    rebindQueuedVehicleCustomerReferences(localCustomer.id, remoteCustomer.id, now)
                    customerDao.deleteById(localCustomer.id)
                }
                syncLog(
                    "healed missing vehicle dependency from existing remote customer: local=${localCustomer.id} remote=${remoteCustomer.id}",
                )
                genericSyncDao.update(
                    queueItem.copy(
                        syncStatus = "PENDING",
                        attemptCount = 0,
                        lastErrorCode = null,
                        updatedAt = now,
                    ),
                )
                syncLog("requeued vehicle create after dependency heal: vehicle=${localVehicle.id} dependencyPending=false")
                continue
            }

            // baseVersion is null because this is sent as a fresh create of the local customer
            // under its local id.
            val recoveredCustomerPayload = GenericCustomerPayload(
                id = localCustomer.id,
                name = localCustomer.name,
                phone = localCustomer.phone,
                email = localCustomer.email,
                address = localCustomer.address,
                baseVersion = null,
            )
            // The vehicle create below is marked DEPENDENCY_PENDING so it waits for this customer
            // create.
            genericSyncDao.upsert(
                GenericSyncEntity(
                    id = UUID.randomUUID().toString(),
                    entityType = "CUSTOMER",
                    entityId = localCustomer.id,
                    operation = "CREATE",
                    payloadJson = customerPayloadAdapter.toJson(recoveredCustomerPayload),
                    syncStatus = "PENDING",
                    attemptCount = 0,
                    lastErrorCode = null,
                    nextRetryAt = null,
                    createdAt = now,
                    updatedAt = now,
                ),
            )
            syncLog("recovered missing customer create for vehicle dependency: customer=${localCustomer.id} vehicle=${localVehicle.id}")
            genericSyncDao.update(
                queueItem.copy(
                    syncStatus = "PENDING",
                    attemptCount = 0,
                    lastErrorCode = "DEPENDENCY_PENDING",
                    updatedAt = now,
                ),
            )
            syncLog("requeued vehicle create after dependency heal: vehicle=${localVehicle.id} dependencyPending=true")
        }

        // Recovery pass B: repair create failed on its vehicle dependency while the repair exists locally.
        // First try to find the vehicle by plate on remote; only recreate/queue vehicle
        // if remote fallback also fails.
        val notFoundRepairCreates = pending.filter {
            // Repair creates accept a wider set of failure codes than vehicle creates, including
            // permission and grace-lock errors.
            it.entityType == "REPAIR_ORDER" &&
                it.operation == "CREATE" &&
                it.lastErrorCode in setOf("ENTITY_NOT_FOUND", "FORBIDDEN", "PERMISSION_DENIED", "SUBSCRIPTION_GRACE_LOCK")
        }
        for (queueItem in notFoundRepairCreates) {
            val localOrder = repairOrderDao.findById(queueItem.entityId)
            if (localOrder == null) {
                genericSyncDao.resolveActiveByEntity(
                    entityType = "REPAIR_ORDER",
                    entityId = queueItem.entityId,
                    updatedAt = now,
                )
                syncLog("cleared orphan repair create without local repair: entity=${queueItem.entityId}")
                continue
            }
            // This looks up the snapshot taken before pass A, so a vehicle re-pointed above is
            // found here under its old id.
            val linkedVehicleCreates = vehicleCreateByEntityId[localOrder.vehicleId].orEmpty()
            // Any unsynced create for the vehicle means the repair must wait instead of probing
            // remote.
            if (linkedVehicleCreates.any { it.syncStatus != "SYNCED" }) {
                genericSyncDao.update(
                    queueItem.copy(
                        syncStatus = "PENDING",
                        attemptCount = 0,
                        lastErrorCode = "DEPENDENCY_PENDING",
                        updatedAt = now,
                    ),
                )
                syncLog("requeued repair create after vehicle dependency heal: repair=${localOrder.id} dependencyPending=true")
                continue
            }
            val localVehicle = vehicleDao.findById(localOrder.vehicleId)
            // Without the local vehicle the repair cannot be sent, so its queue rows are resolved.
            if (localVehicle == null) {
                genericSyncDao.resolveActiveByEntity(
                    entityType = "REPAIR_ORDER",
                    entityId = queueItem.entityId,
                    updatedAt = now,
                )
                syncLog("cleared orphan repair create without local vehicle: repair=${localOrder.id} vehicle=${localOrder.vehicleId}")
                continue
            }
            val localPlate = localVehicle.plateNumber
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let(::normalizeBdPlate)
            val remotePlateVehicle = localPlate?.let { plate ->
                findRemoteVehicleByPlate(plate)
            }
            if (remotePlateVehicle != null) {
                vehicleDao.upsert(
                    localVehicle.copy(
                        id = remotePlateVehicle.id,
                        make = remotePlateVehicle.make,
                        model = remotePlateVehicle.model,
                        plateNumber = remotePlateVehicle.plateNumber?.takeIf { it.isNotBlank() } ?: localPlate,
                        updatedAt = now,
                    ),
                )
                // This stays false when the remote id equals the local id, because no rebind
                // happened.
                var dependencyPending = false
                if (remotePlateVehicle.id != localVehicle.id) {
                    repairOrderDao.rebindVehicleId(localVehicle.id, remotePlateVehicle.id, now)
                    rebindQueuedRepairOrderVehicleReferences(localVehicle.id, remotePlateVehicle.id, now)
                    vehicleDao.deleteById(localVehicle.id)
                    // The remote vehicle may itself still have an unsynced create queued.
                    dependencyPending = vehicleCreateByEntityId[remotePlateVehicle.id].orEmpty()
                        .any { it.syncStatus != "SYNCED" }
                    syncLog(
                        "healed repair create from existing remote vehicle: repair=${localOrder.id} localVehicle=${localVehicle.id} remoteVehicle=${remotePlateVehicle.id}",
                    )
                }
                genericSyncDao.update(
                    queueItem.copy(
                        syncStatus = "PENDING",
                        attemptCount = 0,
                        lastErrorCode = if (dependencyPending) "DEPENDENCY_PENDING" else null,
                        updatedAt = now,
                    ),
                )
                syncLog("requeued repair create after vehicle dependency heal: repair=${localOrder.id} dependencyPending=$dependencyPending")
                continue
            }
            // Reaching this point means every create for this vehicle is SYNCED, or none exists.
            // Only the no-create case synthesizes one.
            if (linkedVehicleCreates.isEmpty()) {
                // The payload carries the raw local plate, not the normalized one used for the
                // lookup.
                val recoveredVehiclePayload = GenericVehiclePayload(
                    id = localVehicle.id,
                    customerId = localVehicle.customerId,
                    make = localVehicle.make,
                    model = localVehicle.model,
                    year = localVehicle.year,
                    vin = localVehicle.vin,
                    plateNumber = localVehicle.plateNumber,
                    baseVersion = null,
                )
                genericSyncDao.upsert(
                    GenericSyncEntity(
                        id = UUID.randomUUID().toString(),
                        entityType = "VEHICLE",
                        entityId = localVehicle.id,
                        operation = "CREATE",
                        payloadJson = vehiclePayloadAdapter.toJson(recoveredVehiclePayload),
                        syncStatus = "PENDING",
                        attemptCount = 0,
                        lastErrorCode = null,
                        nextRetryAt = null,
                        createdAt = now,
                        updatedAt = now,
                    ),
                )
                syncLog("recovered missing vehicle create for repair dependency: vehicle=${localVehicle.id} repair=${localOrder.id}")
                genericSyncDao.update(
                    queueItem.copy(
                        syncStatus = "PENDING",
                        attemptCount = 0,
                        lastErrorCode = "DEPENDENCY_PENDING",
                        updatedAt = now,
                    ),
                )
                syncLog("requeued repair create after vehicle dependency heal: repair=${localOrder.id} dependencyPending=true")
            } else {
                // Every vehicle create for this vehicle is already SYNCED, so the repair is
                // retried with no dependency flag.
                genericSyncDao.update(
                    queueItem.copy(
                        syncStatus = "PENDING",
                        attemptCount = 0,
                        lastErrorCode = null,
                        updatedAt = now,
                    ),
                )
                syncLog("requeued repair create after vehicle dependency heal: repair=${localOrder.id} dependencyPending=false")
            }
        }
    }
}
