package com.belterix.data.repository

import com.belterix.data.local.CustomerDao
import com.belterix.data.local.CustomerEntity
import com.belterix.data.local.GenericSyncEntity
import com.belterix.data.local.RepairOrderDao
import com.belterix.data.local.VehicleDao
import com.belterix.data.local.VehicleEntity

// Reconciles customer and vehicle records after a create request succeeds, swapping the local id
// for the server id.
class Repository(
    private val customerDao: CustomerDao,
    private val vehicleDao: VehicleDao,
    private val repairOrderDao: RepairOrderDao
) {
    private val customerPayloadAdapter = moshi.adapter(GenericCustomerPayload::class.java)
    private val vehiclePayloadAdapter = moshi.adapter(GenericVehiclePayload::class.java)

    private suspend fun reconcileCreatedCustomer(record: GenericSyncEntity, body: Map<String, Any?>?) {
        val payload = customerPayloadAdapter.fromJson(record.payload) ?: return
        // Without a string id in the response there is nothing to reconcile, and the local row
        // stays as is.
        val newId = body?.get("id") as? String ?: return
        val now = System.currentTimeMillis()
        val oldId = record.entityId
        val existing = customerDao.findById(oldId)
        // The server body wins per field. Otherwise the customer falls back to the queued payload,
        // and version falls back to the old row, then 1.
        customerDao.upsert(
            CustomerEntity(
                id = newId,
                name = (body["name"] as? String)?.takeIf { it.isNotBlank() } ?: payload.name ?: "",
                phone = normalizeBdPhoneOrNull(body["phone"] as? String) ?: normalizeBdPhoneOrNull(payload.phone),
                email = body["email"] as? String ?: payload.email,
                address = body["address"] as? String ?: payload.address,
                version = (body["version"] as? Number)?.toInt() ?: existing?.version ?: 1,
                updatedAt = (body["updatedAt"] as? String)?.let(::parseServerTimestamp) ?: now
            )
        )
        // Nothing left to rebind when the server kept the local id.
        if (newId == oldId) return
        vehicleDao.rebindCustomerId(oldId = oldId, newId = newId, now = now)
        // Queued, unsent vehicle records still carry oldId. They are rewritten too, or they would
        // later reach the server with a dead customer id.
        rebindQueuedVehicleCustomerReferences(oldId, newId, now)
        // Deleted only after the new row exists and both stored and queued references point at
        // newId, so nothing is left pointing at a missing customer.
        customerDao.deleteById(oldId)
        syncLog("customer create canonicalized on success: local=$oldId remote=$newId")
    }

    private suspend fun reconcileCreatedVehicle(record: GenericSyncEntity, body: Map<String, Any?>?) {
        val payload = vehiclePayloadAdapter.fromJson(record.payload) ?: return
        val newId = body?.get("id") as? String ?: return
        val now = System.currentTimeMillis()
        val oldId = record.entityId
        val existing = vehicleDao.findById(oldId)
        // Precedence here is the server body, then the current local row, then the queued payload.
        vehicleDao.upsert(
            VehicleEntity(
                id = newId,
                customerId = body["customerId"] as? String ?: existing?.customerId ?: payload.customerId,
                make = normalizeVehicleMake(body["make"] as? String ?: existing?.make ?: payload.make),
                model = normalizeVehicleModel(body["model"] as? String ?: existing?.model ?: payload.model),
                year = (body["year"] as? Number)?.toInt() ?: existing?.year ?: payload.year,
                vin = body["vin"] as? String ?: existing?.vin ?: payload.vin,
                plateNumber = body["plateNumber"] as? String ?: existing?.plateNumber ?: payload.plateNumber,
                version = (body["version"] as? Number)?.toInt() ?: existing?.version ?: 1,
                updatedAt = (body["updatedAt"] as? String)?.let(::parseServerTimestamp) ?: now
            )
        )
        // Nothing left to rebind when the server kept the local id.
        if (newId == oldId) return
        repairOrderDao.rebindVehicleId(oldId = oldId, newId = newId, now = now)
        rebindQueuedRepairOrderVehicleReferences(oldId, newId, now)
        // Same order as for customers: stored and queued repair orders are rebound before oldId is
        // deleted.
        vehicleDao.deleteById(oldId)
        syncLog("vehicle create canonicalized on success: local=$oldId remote=$newId")
    }
}
