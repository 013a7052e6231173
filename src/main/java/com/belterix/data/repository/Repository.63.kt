package com.belterix.data.repository

import com.belterix.core.vehicle.normalizeBdPlate
import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.GenericSyncEntity
import com.belterix.data.local.RepairOrderSyncDao
import com.belterix.data.local.VehicleDao
import com.squareup.moshi.JsonAdapter

class Repository(
    private val vehicleDao: VehicleDao,
    private val repairOrderSyncDao: RepairOrderSyncDao,
    private val genericSyncDao: GenericSyncDao,
    private val customerPayloadAdapter: JsonAdapter<GenericCustomerPayload>,
    private val invoicePayloadAdapter: JsonAdapter<GenericInvoicePayload>
) {

    // Moves failed, dead and conflicting customer creates that carry a valid phone back to pending.
    private suspend fun requeuePotentialDuplicateCustomerCreates(now: Long) {
        val quarantined = buildList {
            addAll(genericSyncDao.listByStatus("FAILED"))
            addAll(genericSyncDao.listByStatus("DEAD"))
            addAll(genericSyncDao.listByStatus("CONFLICT"))
        }
        // Requeued records get attempts reset to 0 and become due at now, so they are picked up on
        // the next pass.
        quarantined
            .filter { it.entityType == "CUSTOMER" && it.operation == "CREATE" }
            .mapNotNull { record ->
                val payload = customerPayloadAdapter.fromJson(record.payload) ?: return@mapNotNull null
                // The normalized phone is only a gate and is discarded. A missing phone or one
                // that fails normalization leaves the record where it is.
                payload.phone?.let(::normalizeBdPhoneOrNull) ?: return@mapNotNull null
                record
            }
            .forEach { record ->
                genericSyncDao.update(
                    record.copy(
                        status = "PENDING",
                        attempts = 0,
                        lastError = "DUPLICATE_LOOKUP_PENDING",
                        nextAttemptAt = now
                    )
                )
                syncLog("requeued customer create for duplicate reconciliation: entity=${record.entityId}")
            }
    }

    private suspend fun shouldDeferRepairOrderUpdateUntilCreate(
        record: GenericSyncEntity,
        httpStatus: Int,
        errorCode: String?
    ): Boolean {
        if (record.entityType != "REPAIR_ORDER" || record.operation != "UPDATE") {
            return false
        }
        // Either a 404 or the ENTITY_NOT_FOUND code counts as missing.
        val missingEntityByStatus = httpStatus == 404
        val missingEntityByCode = errorCode == "ENTITY_NOT_FOUND"
        if (!missingEntityByStatus && !missingEntityByCode) {
            return false
        }

        // Only a CREATE in PENDING, FAILED or IN_FLIGHT defers the update. A DEAD or CONFLICT
        // create lets the missing-entity error stand.
        val relatedCreate = buildList {
            addAll(genericSyncDao.listByStatus("PENDING"))
            addAll(genericSyncDao.listByStatus("FAILED"))
            addAll(genericSyncDao.listByStatus("IN_FLIGHT"))
        }.any { candidate ->
            candidate.entityType == "REPAIR_ORDER" &&
                candidate.entityId == record.entityId &&
                candidate.operation == "CREATE"
        }
        return relatedCreate
    }

    private suspend fun shouldDeferInvoiceUntilRepairStatusSync(record: GenericSyncEntity): Boolean {
        if (record.entityType != "INVOICE" || record.operation != "CREATE_AND_FINALIZE") {
            return false
        }
        val payload = invoicePayloadAdapter.fromJson(record.payload) ?: return false
        val repairOrderId = payload.repairOrderId ?: return false

        // A status sync targeting DELIVERED or CLOSED, in any case, does not hold the invoice
        // back.
        val pendingStatusSync = buildList {
            addAll(repairOrderSyncDao.listByStatus("PENDING"))
            addAll(repairOrderSyncDao.listByStatus("IN_FLIGHT"))
        }.any { candidate ->
            candidate.repairOrderId == repairOrderId &&
                candidate.operation == "STATUS_TRANSITION" &&
                !candidate.toStatus.equals("DELIVERED", ignoreCase = true) &&
                !candidate.toStatus.equals("CLOSED", ignoreCase = true)
        }
        return pendingStatusSync
    }

    /**
     * Order matters: HTTP status wins over errorCode. For example, 503 with code TIMEOUT yields
     * INTERNAL_ERROR. Returns null when nothing matches.
     */
    private fun retryableServerErrorCode(httpStatus: Int, errorCode: String?): String? {
        if (httpStatus == 408) return "TIMEOUT"
        if (httpStatus == 429 || httpStatus == 425) return "RATE_LIMITED"
        if (httpStatus in 500..599 || errorCode == "INTERNAL_ERROR") return "INTERNAL_ERROR"
        if (errorCode == "TIMEOUT") return "TIMEOUT"
        return null
    }

    private suspend fun searchVehiclesByPlateLocal(query: String): List<VehicleSearchOption> {
        val trimmed = query.trim()
        // A blank query returns nothing instead of every vehicle.
        if (trimmed.isBlank()) {
            return emptyList()
        }
        val normalized = normalizeBdPlate(trimmed)
        val compact = compactPlate(normalized)
        // Sorting by registration happens before take(20), so the first 20 alphabetically are
        // returned.
        return vehicleDao.list()
            .asSequence()
            .filter {
                val plate = normalizeBdPlate(it.vehicleReg)
                // A vehicle matches on the normalized plate, the compact form, or the raw
                // registration.
                plate.contains(normalized, ignoreCase = true) ||
                    compactPlate(plate).contains(compact) ||
                    it.vehicleReg.contains(trimmed, ignoreCase = true)
            }
            .sortedBy { it.vehicleReg }
            .map { it.toVehicleSearchOption() }
            .take(20)
            .toList()
    }

    /**
     * The regex removes everything outside a-z0-9 after lowercasing, including spaces, dashes and
     * non-ASCII letters.
     */
    internal fun compactPlate(value: String): String =
        normalizeBdPlate(value).lowercase().replace("[^a-z0-9]".toRegex(), "")
}
