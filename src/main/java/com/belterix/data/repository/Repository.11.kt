package com.belterix.data.repository

import com.belterix.data.local.CustomerDao
import com.belterix.data.local.CustomerEntity
import com.belterix.data.local.VehicleDao
import com.belterix.data.local.VehicleEntity
import com.squareup.moshi.JsonAdapter

class Repository(
    private val vehicleDao: VehicleDao,
    private val vehiclePayloadAdapter: JsonAdapter<GenericVehiclePayload>,
    private val customerDao: CustomerDao
) {
    suspend fun createVehicleLocal(vehicle: VehicleEntity) {
        vehicleDao.upsert(vehicle)
        val payload = GenericVehiclePayload(vehicle.id, vehicle.customerId, vehicle.make, vehicle.model, vehicle.year, vehicle.vin, vehicle.plateNumber, null)
        // The row is upserted before the mutation is queued.
        enqueueGenericMutation("VEHICLE", vehicle.id, "CREATE", vehiclePayloadAdapter.toJson(payload))
    }

    suspend fun updateCustomerLocal(customerId: String, name: String? = null, phone: String? = null, email: String? = null, address: String? = null) {
        // Returns silently when no customer has this id.
        val old = customerDao.list().firstOrNull { it.id == customerId } ?: return
        // A null argument keeps the stored value, so this cannot clear a field. Each call bumps
        // version by one, e.g. 3 becomes 4.
        customerDao.upsert(old.copy(name = name ?: old.name, phone = phone ?: old.phone, email = email ?: old.email, address = address ?: old.address, version = old.version + 1, updatedAt = System.currentTimeMillis()))
    }

    suspend fun updateVehicleLocal(vehicleId: String, customerId: String? = null, make: String? = null, model: String? = null, year: Int? = null, vin: String? = null, plateNumber: String? = null) {
        val old = vehicleDao.findById(vehicleId) ?: return
        vehicleDao.upsert(old.copy(customerId = customerId ?: old.customerId, make = make ?: old.make, model = model ?: old.model, year = year ?: old.year, vin = vin ?: old.vin, plateNumber = plateNumber ?: old.plateNumber, version = old.version + 1, updatedAt = System.currentTimeMillis()))
    }

    private suspend fun restoreCustomerLocal(previous: CustomerEntity?, customerId: String?) {
        // A null previous means there was no row before, so the row is deleted by id instead. If
        // both are null, nothing happens.
        if (previous != null) customerDao.upsert(previous) else customerId?.let { customerDao.deleteById(it) }
    }

    private suspend fun restoreVehicleLocal(previous: VehicleEntity) {
        vehicleDao.upsert(previous)
    }
}
