package com.belterix.data.repository

import com.belterix.data.local.CustomerDao
import com.belterix.data.local.CustomerEntity
import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.GenericSyncEntity
import com.belterix.data.local.RepairOrderDao
import com.belterix.data.local.RepairOrderEntity
import com.belterix.data.local.VehicleDao
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.CustomerPullItem
import com.squareup.moshi.JsonAdapter
import retrofit2.Response

class Repository(
    private val api: BelteRixApi,
    private val customerDao: CustomerDao,
    private val vehicleDao: VehicleDao,
    private val repairOrderDao: RepairOrderDao,
    private val genericSyncDao: GenericSyncDao,
    private val customerPayloadAdapter: JsonAdapter<GenericCustomerPayload>,
    private val repairOrderPayloadAdapter: JsonAdapter<GenericRepairOrderPayload>
) {
    private suspend fun reconcileCreatedRepairOrder(record: GenericSyncEntity, body: Map<String, Any?>?) {
        // Any missing payload, body or server id leaves local data untouched.
        val payload = repairOrderPayloadAdapter.fromJson(record.payload) ?: return
        val response = body ?: return
        val remoteId = response["id"] as? String ?: return
        val now = System.currentTimeMillis()
        val localId = record.entityId
        val existing = repairOrderDao.findById(localId)
        val entity = RepairOrderEntity(
            id = remoteId,
            vehicleId = (response["vehicleId"] as? String) ?: existing?.vehicleId ?: payload.vehicleId.orEmpty(),
            complaint = (response["complaint"] as? String) ?: existing?.complaint ?: payload.complaint.orEmpty(),
            diagnosisIssuesJson = existing?.diagnosisIssuesJson ?: encodeDiagnosisIssuesJson(payload.diagnosisIssues),
            priority = (response["priority"] as? String) ?: existing?.priority ?: payload.priority ?: "NORMAL",
            status = (response["status"] as? String) ?: existing?.status ?: "DRAFT",
            mileage = (response["mileage"] as? Number)?.toInt() ?: existing?.mileage ?: payload.mileage,
            assignedTo = (response["assignedTo"] as? String) ?: existing?.assignedTo ?: payload.assignedTo,
            version = (response["version"] as? Number)?.toInt() ?: existing?.version ?: 1,
            createdAt = (response["createdAt"] as? String)
                ?.let { parseServerTimestamp(it) } ?: existing?.createdAt ?: now,
            updatedAt = (response["updatedAt"] as? String)
                ?.let { parseServerTimestamp(it) } ?: now
        )
        repairOrderDao.upsert(entity)
        // Upsert under the server id before deleting the local row, so the order exists under one
        // id or the other at every step.
        if (remoteId != localId) {
            repairOrderDao.deleteById(localId)
            syncLog("repair create canonicalized on success: local=$localId remote=$remoteId")
        }
    }

    private suspend fun maybeResolveDuplicateCustomerCreate(
        inFlight: GenericSyncEntity,
        response: Response<*>,
        parsed: ParsedSyncError
    ): MutationSyncOutcome? {
        // Null means "not handled", and the caller keeps its normal error path.
        if (inFlight.entityType != "CUSTOMER" || inFlight.operation != "CREATE") {
            return null
        }

        // Any one signal is enough, whether a 409, a VERSION_CONFLICT code, or a message
        // containing "already" or "duplicate". The phone lookup below then decides whether a
        // duplicate really exists.
        val duplicateSignal = response.code() == 409 ||
            parsed.code == "VERSION_CONFLICT" ||
            parsed.message?.contains("already", ignoreCase = true) == true ||
            parsed.message?.contains("duplicate", ignoreCase = true) == true
        if (!duplicateSignal) return null

        val payload = customerPayloadAdapter.fromJson(inFlight.payload) ?: return null
        val phone = normalizeBdPhoneOrNull(payload.phone) ?: return null
        val existing = findRemoteCustomerByPhone(phone) ?: return null
        val now = System.currentTimeMillis()

        customerDao.upsert(
            CustomerEntity(
                id = existing.id,
                name = existing.name.ifBlank { payload.name.orEmpty() },
                phone = existing.phone ?: phone,
                email = existing.email ?: payload.email,
                address = existing.address ?: payload.address,
                version = existing.version,
                updatedAtEpochMillis = now
            )
        )
        // Vehicles and queued vehicle mutations are re-pointed before the local customer is
        // deleted, so none is left referring to a removed id.
        if (existing.id != inFlight.entityId) {
            vehicleDao.rebindCustomerId(
                oldCustomerId = inFlight.entityId,
                newCustomerId = existing.id,
                updatedAtEpochMillis = now
            )
            rebindQueuedVehicleCustomerReferences(
                oldCustomerId = inFlight.entityId,
                newCustomerId = existing.id,
                now = now
            )
            customerDao.deleteById(inFlight.entityId)
        }

        // The entry is marked SYNCED with the server's version, and retry state is cleared.
        genericSyncDao.update(
            inFlight.copy(
                status = "SYNCED",
                failureCount = 0,
                serverVersion = existing.version,
                lastError = null,
                nextRetryAtEpochMillis = 0L,
                updatedAtEpochMillis = now
            )
        )
        syncLog("customer create duplicate reconciled by phone: local=${inFlight.entityId} remote=${existing.id} phone=$phone")
        return MutationSyncOutcome.SYNCED
    }

    private suspend fun findRemoteCustomerByPhone(normalizedPhone: String): CustomerPullItem? {
        // A thrown call, a failed response or no phone match all give null, so nothing is changed
        // locally. The first customer whose normalized phone matches wins.
        val response = runCatching { api.listCustomers() }.getOrNull() ?: return null
        if (!response.isSuccessful) return null
        return response.body().orEmpty().firstOrNull { item ->
            normalizeBdPhoneOrNull(item.phone) == normalizedPhone
        }
    }

    companion object
}
