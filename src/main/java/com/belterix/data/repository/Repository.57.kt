package com.belterix.data.repository

import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.GenericSyncEntity
import com.belterix.data.local.RepairOrderDao
import com.belterix.data.remote.ApiErrorEnvelope
import com.squareup.moshi.JsonAdapter
import java.util.UUID
import retrofit2.Response

class Repository(
    private val repairOrderDao: RepairOrderDao,
    private val genericSyncDao: GenericSyncDao,
    private val triggerSync: () -> Unit,
    private val errorAdapter: JsonAdapter<ApiErrorEnvelope>,
    private val invoicePayloadAdapter: JsonAdapter<GenericInvoicePayload>,
) {
    companion object

    private fun describeGenericConflict(record: GenericSyncEntity): String {
        // Unlisted entity types get the generic conflict message.
        return when (record.entityType) {
            "VEHICLE_PROFILE" -> "Vehicle profile changed on another device. Refresh the vehicle and try again."
            "INVENTORY_TXN" -> "Inventory changed on another device. Refresh stock and try again."
            "REPAIR_ORDER_ITEM" -> "Repair item changed on another device. Refresh the job and try again."
            else -> "This action conflicted with newer server data. Refresh and retry."
        }
    }

    private fun describePaymentSyncFailure(code: String?): String {
        // A null code means no server error code was read, so the payment is reported as saved but
        // unconfirmed.
        return when (code) {
            null -> "Payment is saved on this phone but not confirmed by the server yet. Keep the app online and sync before reinstalling."
            "VALIDATION_FAILED", "BAD_REQUEST" -> "The server rejected this payment. Check the amount and method."
            "DEPENDENCY_PENDING" -> "The invoice is still syncing. Keep the app online until the payment is confirmed."
            "RETRY_FINALIZE_INVOICE" -> "The invoice is not ready on the server yet. Keep the app online and try again after sync."
            "ENTITY_NOT_FOUND" -> "The invoice was not found on server. Refresh the job and try again."
            "FINANCIAL_LOCKED" -> "The invoice is not ready on the server yet. Keep the app online and try again after sync."
            "OVERPAYMENT_BLOCKED" -> "The server says this invoice is already paid or the amount is too high. Refresh the job."
            "VERSION_CONFLICT", "REFRESHED_VERSION" -> "Invoice changed on server. Refresh the job and collect again."
            "NETWORK_TIMEOUT" -> "Mobile network timed out before the payment reached the server. The payment is queued; keep the app online and sync before reinstalling."
            "NETWORK_IO", "NETWORK_DNS" -> "Network is unstable, so the payment is queued but not confirmed by the server yet. Keep the app online and sync before reinstalling."
            else -> "Payment is queued but not confirmed by the server yet ($code). Keep the app online and sync before reinstalling."
        }
    }

    private fun normalizeCustomerName(value: String?): String {
        val trimmed = value?.trim().orEmpty()
        return if (trimmed.isBlank()) {
            ""
        } else {
            // A single character gets a trailing period, so "A" becomes "A.". Blank or null input
            // becomes "".
            if (trimmed.length == 1) "$trimmed." else trimmed
        }
    }

    private fun normalizeVehicleMake(value: String?): String {
        val trimmed = value?.trim().orEmpty()
        // Makes shorter than two characters after trimming are stored as "".
        return if (trimmed.length >= 2) trimmed else ""
    }

    private fun normalizeVehicleModel(value: String?): String {
        return value?.trim().orEmpty()
    }

    // Drops the 880 country prefix and accepts only 11-digit local numbers starting with 01.
    private fun normalizeBdPhoneOrNull(value: String?): String? {
        val digits = value.orEmpty().replace(Regex("\\D"), "")
        if (digits.isBlank()) return null
        // Example: "+880 1712-345678" gives the digits 8801712345678, then 1712345678, then
        // 01712345678 once the leading 0 is added.
        val withoutCode = if (digits.startsWith("880")) digits.drop(3) else digits
        val local = if (withoutCode.startsWith("0")) withoutCode else "0$withoutCode"
        return if (Regex("^01\\d{9}$").matches(local)) local else null
    }

    private fun parseApiError(response: Response<*>): ParsedSyncError {
        // No error body gives an empty ParsedSyncError, and a body that fails to parse leaves
        // every field null.
        val body = response.errorBody()?.string() ?: return ParsedSyncError()
        val envelope = runCatching { errorAdapter.fromJson(body) }.getOrNull()
        val details = envelope?.error?.details.orEmpty()
        // A missing or non-numeric currentVersion gives null.
        val currentVersion = (details["currentVersion"] as? Number)?.toInt()
        return ParsedSyncError(
            code = envelope?.error?.code,
            message = envelope?.error?.message,
            currentVersion = currentVersion,
        )
    }

    /**
     * Reads the first match in the raw payload text without parsing the JSON. Digits too large for
     * an Int give null.
     */
    private fun parseExpectedVersion(payload: String): Int? {
        val regex = Regex("\"expectedVersion\"\\s*:\\s*(\\d+)")
        return regex.find(payload)?.groupValues?.getOrNull(1)?.toIntOrNull()
    }

    private suspend fun enqueueGenericMutation(
        entityType: String,
        entityId: String,
        operation: String,
        payload: String,
    ): String {
        // Only the newest pending vehicle enrichment is kept in the queue.
        if (entityType == "VEHICLE_PROFILE" && operation == "ENRICH") {
            genericSyncDao.deletePendingByKey(entityType, entityId, operation)
        }
        val now = System.currentTimeMillis()
        val record = GenericSyncEntity(
            id = UUID.randomUUID().toString(),
            entityType = entityType,
            entityId = entityId,
            operation = operation,
            payload = payload,
            status = "PENDING",
            lastError = null,
            lastAttemptAt = null,
            createdAt = now,
            updatedAt = now,
        )
        // The record is stored before triggerSync is called, so that call runs with the mutation
        // already queued.
        genericSyncDao.upsert(record)
        syncLog("enqueue generic mutation: $entityType.$operation entity=$entityId")
        triggerSync()
        return record.id
    }

    private suspend fun enqueueCreateAndFinalizeInvoiceForRepair(repairOrderId: String) {
        val existing = genericSyncDao.pendingOperationCount(
            "INVOICE",
            repairOrderId,
            "CREATE_AND_FINALIZE",
        )
        // Repeated calls for the same repair order queue at most one pending CREATE_AND_FINALIZE.
        if (existing > 0) return
        val payload = invoicePayloadAdapter.toJson(
            GenericInvoicePayload(repairOrderId = repairOrderId),
        )
        enqueueGenericMutation(
            entityType = "INVOICE",
            entityId = repairOrderId,
            operation = "CREATE_AND_FINALIZE",
            payload = payload,
        )
    }

    /**
     * Local-only change that bumps the version by one, e.g. 4 becomes 5. A null, blank or unknown
     * id is a no-op.
     */
    private suspend fun reflectLocalRepairStatus(repairOrderId: String?, newStatus: String) {
        if (repairOrderId.isNullOrBlank()) return
        val current = repairOrderDao.findById(repairOrderId) ?: return
        repairOrderDao.upsert(current.copy(status = newStatus, version = current.version + 1, updatedAt = System.currentTimeMillis()))
    }
    /**
     * Never moves the local version backwards: a server version of 3 against a local version of 5
     * keeps 5, while 7 replaces it. A null, blank or unknown id does nothing.
     */
    private suspend fun applyAuthoritativeRepairStatus(repairOrderId: String?, newStatus: String, version: Int) {
        if (repairOrderId.isNullOrBlank()) return
        val current = repairOrderDao.findById(repairOrderId) ?: return
        repairOrderDao.upsert(
            current.copy(
                status = newStatus,
                version = version.coerceAtLeast(current.version),
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

}
