package com.belterix.data.repository

import com.belterix.data.local.CustomerDao
import com.belterix.data.local.CustomerEntity
import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.VehicleDao
import com.belterix.data.local.VehicleEntity
import com.squareup.moshi.JsonAdapter
import java.time.Instant

class Repository(
    private val customerDao: CustomerDao,
    private val vehicleDao: VehicleDao,
    private val genericSyncDao: GenericSyncDao,
    private val customerPayloadAdapter: JsonAdapter<GenericCustomerPayload>,
    private val vehiclePayloadAdapter: JsonAdapter<GenericVehiclePayload>,
    private val partPayloadAdapter: JsonAdapter<GenericPartPayload>,
    private val inventoryPayloadAdapter: JsonAdapter<GenericInventoryTxnPayload>,
    private val vehicleProfilePayloadAdapter: JsonAdapter<GenericVehicleProfilePayload>
) {
    companion object

    /**
     * An unparsable timestamp falls back to the current wall-clock time instead of throwing, so a
     * malformed server value looks like it was just written.
     */
    private fun parseServerTimestamp(value: String): Long {
        return runCatching { Instant.parse(value).toEpochMilli() }
            .getOrElse { System.currentTimeMillis() }
    }

    /**
     * Collects unsynced inventory work from PENDING, IN_FLIGHT and FAILED rows and sorts it by
     * createdAt. Each part's op list then replays in creation order, so a SetStock after an
     * AddQuantity replaces the earlier total.
     */
    private suspend fun buildPendingInventoryOverlay(): PendingInventoryOverlay {
        val pendingEntities = buildList {
            addAll(genericSyncDao.listByStatus("PENDING"))
            addAll(genericSyncDao.listByStatus("IN_FLIGHT"))
            addAll(genericSyncDao.listByStatus("FAILED"))
        }.sortedBy { it.createdAt }

        val partOps = linkedMapOf<String, MutableList<PendingInventoryOp>>()
        val partCreates = mutableListOf<PendingPartCreate>()
        for (entity in pendingEntities) {
            when (entity.entityType) {
                "INVENTORY_TXN" -> {
                    // Rows whose payload fails to parse, or that have no partId, are skipped
                    // without error.
                    val payload = runCatching { inventoryPayloadAdapter.fromJson(entity.payload) }.getOrNull() ?: continue
                    val partId = payload.partId ?: continue
                    // The entry is created before the operation is checked, so an unknown
                    // operation or a null quantity or target still leaves an empty op list for the
                    // part.
                    val ops = partOps.getOrPut(partId) { mutableListOf() }
                    when (entity.operation) {
                        "PURCHASE", "RETURN" -> payload.quantity
                            ?.let { ops += PendingInventoryOp.AddQuantity(it, payload.unitCost) }
                        "ADJUST" -> payload.targetStock
                            ?.let { ops += PendingInventoryOp.SetStock(it) }
                    }
                }
                "PART" -> {
                    // Only creates are tracked; missing numbers default to 0 and a missing name to
                    // an empty string.
                    if (entity.operation != "CREATE") continue
                    val payload = runCatching { partPayloadAdapter.fromJson(entity.payload) }.getOrNull() ?: continue
                    partCreates += PendingPartCreate(
                        id = entity.entityId,
                        name = payload.name.orEmpty(),
                        sku = payload.sku,
                        barcode = payload.barcode,
                        unitCost = payload.unitCost ?: 0.0,
                        unitPrice = payload.unitPrice ?: 0.0,
                        minimumStock = payload.minimumStock ?: 0,
                        initialStock = payload.initialStock ?: 0
                    )
                }
            }
        }
        return PendingInventoryOverlay(
            partOps = partOps,
            pendingPartCreates = partCreates
        )
    }

    /**
     * Only PENDING rows feed this overlay. Rows are replayed oldest first, so the latest operation
     * per id wins.
     */
    private suspend fun buildPendingDirectoryOverlay(): PendingDirectoryOverlay {
        val pendingEntities = genericSyncDao.listByStatus("PENDING")
            .sortedBy { it.createdAt }
        val customerById = customerDao.list().associateBy { it.id }
        val vehicleById = vehicleDao.list().associateBy { it.id }

        val customerUpserts = linkedMapOf<String, CustomerEntity>()
        val customerDeletes = linkedSetOf<String>()
        val vehicleUpserts = linkedMapOf<String, VehicleEntity>()
        val vehicleDeletes = linkedSetOf<String>()

        for (entity in pendingEntities) {
            when (entity.entityType) {
                "CUSTOMER" -> {
                    when (entity.operation) {
                        "CREATE", "UPDATE" -> {
                            // The stored local row takes precedence. The payload is parsed only
                            // when no row exists, and its expectedVersion defaults to 1.
                            val payload = customerById[entity.entityId] ?: run {
                                val parsed = runCatching { customerPayloadAdapter.fromJson(entity.payload) }.getOrNull() ?: return@run null
                                CustomerEntity(
                                    id = parsed.id ?: entity.entityId,
                                    name = parsed.name.orEmpty(),
                                    phone = parsed.phone,
                                    email = parsed.email,
                                    address = parsed.address,
                                    version = parsed.expectedVersion ?: 1,
                                    updatedAt = System.currentTimeMillis()
                                )
                            } ?: continue
                            // A create or update after a delete of the same id cancels that
                            // delete, and a delete cancels an earlier upsert. An id is never in
                            // both the upsert map and the delete set.
                            customerDeletes.remove(entity.entityId)
                            customerUpserts[entity.entityId] = payload
                        }
                        "DELETE" -> {
                            customerUpserts.remove(entity.entityId)
                            customerDeletes += entity.entityId
                        }
                    }
                }
                "VEHICLE" -> {
                    when (entity.operation) {
                        "CREATE", "UPDATE" -> {
                            val payload = vehicleById[entity.entityId] ?: run {
                                val parsed = runCatching { vehiclePayloadAdapter.fromJson(entity.payload) }.getOrNull() ?: return@run null
                                VehicleEntity(
                                    id = parsed.id ?: entity.entityId,
                                    customerId = parsed.customerId,
                                    make = parsed.make.orEmpty(),
                                    model = parsed.model.orEmpty(),
                                    year = parsed.year,
                                    vin = parsed.vin,
                                    plateNumber = parsed.plateNumber,
                                    version = parsed.expectedVersion ?: 1,
                                    updatedAt = System.currentTimeMillis()
                                )
                            } ?: continue
                            vehicleDeletes.remove(entity.entityId)
                            vehicleUpserts[entity.entityId] = payload
                        }
                        "DELETE" -> {
                            vehicleUpserts.remove(entity.entityId)
                            vehicleDeletes += entity.entityId
                        }
                    }
                }
                "VEHICLE_PROFILE" -> {
                    if (entity.operation != "ENRICH") continue
                    val payload = runCatching { vehicleProfilePayloadAdapter.fromJson(entity.payload) }.getOrNull() ?: continue
                    // A pending enrichment keeps the vehicle and its owner in the overlay.
                    vehicleById[entity.entityId]?.let { existing ->
                        vehicleDeletes.remove(entity.entityId)
                        vehicleUpserts[entity.entityId] = existing
                    }
                    // The owner comes from the local vehicle row when present, otherwise from the
                    // enrichment payload. It is kept only if that customer exists locally.
                    val customerId = vehicleById[entity.entityId]?.customerId ?: payload.customerId
                    if (customerId != null) {
                        customerById[customerId]?.let { existing ->
                            customerDeletes.remove(customerId)
                            customerUpserts[customerId] = existing
                        }
                    }
                }
            }
        }

        return PendingDirectoryOverlay(
            customerUpserts = customerUpserts.values.toList(),
            customerDeletes = customerDeletes,
            vehicleUpserts = vehicleUpserts.values.toList(),
            vehicleDeletes = vehicleDeletes
        )
    }

    /**
     * The retry limit is checked first, so a conflict with retryCount 3 or more becomes DEAD, not
     * CONFLICT.
     */
    private fun nextFailureStatus(retryCount: Int, conflict: Boolean): String {
        return when {
            retryCount >= 3 -> "DEAD"
            conflict -> "CONFLICT"
            else -> "FAILED"
        }
    }

    /**
     * Declared Nothing, so it can stand in expression positions such as an elvis branch.
     */
    private fun rethrow(thrown: Throwable): Nothing = throw thrown
}
