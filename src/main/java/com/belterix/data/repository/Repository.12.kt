package com.belterix.data.repository

import com.belterix.core.vehicle.normalizeBdPlate
import com.belterix.data.local.CustomerDao
import com.belterix.data.local.CustomerEntity
import com.belterix.data.local.VehicleDao
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.EnrichVehicleProfileRequest
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.util.UUID

class Repository(
    private val customerDao: CustomerDao,
    private val vehicleDao: VehicleDao,
    moshi: Moshi,
    private val api: BelteRixApi,
    private val triggerSync: () -> Unit
) {
    private val vehicleProfilePayloadAdapter: JsonAdapter<GenericVehicleProfilePayload> =
        moshi.adapter(GenericVehicleProfilePayload::class.java)
    private val vehicleEventPayloadAdapter: JsonAdapter<VehicleUpdatedEventPayload> =
        moshi.adapter(VehicleUpdatedEventPayload::class.java)

    companion object

    /**
     * Applies the profile changes to the local vehicle and its customer, then sends them to the API.
     * Offline-type failures queue the change for a later sync; any other failure restores the local
     * rows and is rethrown.
     */
    suspend fun enrichVehicleProfile(
        vehicleId: String,
        expectedVehicleVersion: Int,
        customerId: String?,
        ownerName: String?,
        ownerPhone: String?,
        make: String?,
        model: String?,
        year: Int?,
        vin: String?,
        plateNumber: String?
    ) {
        val vehicle = vehicleDao.findById(vehicleId) ?: error("Vehicle not found locally")
        val existingCustomer = vehicle.customerId?.let { linkedCustomerId ->
            customerDao.list().firstOrNull { it.id == linkedCustomerId }
        }
        val now = System.currentTimeMillis()
        // Blank or whitespace-only input becomes null, and null means "keep the stored value" in
        // the copies below.
        val cleanName = ownerName?.trim().orEmpty().ifBlank { null }
        val cleanPhone = ownerPhone?.trim().orEmpty().ifBlank { null }
        val cleanMake = make?.trim().orEmpty().ifBlank { null }
        val cleanModel = model?.trim().orEmpty().ifBlank { null }
        val cleanVin = vin?.trim().orEmpty().ifBlank { null }
        // The plate is normalized before it is compared with the stored plate, so a differently
        // formatted but equal plate is not sent as a change.
        val cleanPlate = plateNumber?.trim().orEmpty().ifBlank { null }?.let(::normalizeBdPlate)
        // A customer already linked to the vehicle wins. The customerId argument is used only when
        // the vehicle has none.
        val resolvedCustomerId = vehicle.customerId ?: customerId

        // These snapshots are taken before any upsert so the restore calls can put back the
        // pre-edit rows. previousCustomer is null when the customer row is created below.
        val previousVehicle = vehicle.copy()
        val previousCustomer = existingCustomer?.copy()
        // The same id goes on the API request and the outbox event, so both refer to one change.
        val eventId = UUID.randomUUID().toString()
        val payload = GenericVehicleProfilePayload(
            customerId = resolvedCustomerId,
            customerName = cleanName,
            customerPhone = cleanPhone,
            make = cleanMake,
            model = cleanModel,
            year = year,
            vin = cleanVin,
            expectedVehicleVersion = expectedVehicleVersion
        )

        // The customer row is touched only with an id and at least a name or phone. A new customer
        // given only a phone gets an empty name.
        if (resolvedCustomerId != null && (cleanName != null || cleanPhone != null)) {
            if (existingCustomer == null) {
                customerDao.upsert(
                    CustomerEntity(
                        id = resolvedCustomerId,
                        name = cleanName.orEmpty(),
                        phone = cleanPhone,
                        email = null,
                        address = null,
                        version = 1,
                        updatedAt = now
                    )
                )
            } else {
                customerDao.upsert(
                    existingCustomer.copy(
                        name = cleanName ?: existingCustomer.name,
                        phone = cleanPhone ?: existingCustomer.phone,
                        version = existingCustomer.version + 1,
                        updatedAt = now
                    )
                )
            }
        }

        vehicleDao.upsert(
            vehicle.copy(
                customerId = resolvedCustomerId,
                make = cleanMake ?: vehicle.make,
                model = cleanModel ?: vehicle.model,
                year = year ?: vehicle.year,
                vin = cleanVin ?: vehicle.vin,
                plateNumber = cleanPlate ?: vehicle.plateNumber,
                version = vehicle.version + 1,
                updatedAt = now
            )
        )

        // The local rows are already written at this point, so the UI shows the change before the
        // server confirms it.
        runCatching {
            api.enrichVehicleProfile(
                vehicleId,
                EnrichVehicleProfileRequest(
                    expectedVehicleVersion = expectedVehicleVersion,
                    customerId = resolvedCustomerId,
                    customerName = cleanName,
                    customerPhone = cleanPhone,
                    make = cleanMake,
                    model = cleanModel,
                    year = year,
                    vin = cleanVin,
                    eventId = eventId
                )
            )
        }.onSuccess { response ->
            if (!response.isSuccessful) {
                restoreVehicleLocal(previousVehicle)
                restoreCustomerLocal(previousCustomer, resolvedCustomerId)
                // Thrown from inside onSuccess, so onFailure never sees it. The caller gets this
                // error after the local rows are restored.
                error(parseApiError(response).message ?: "Unable to enrich vehicle profile")
            }
            // The enrich request carries no plate, so a plate change goes out as a separate vehicle update.
            if (cleanPlate != null && cleanPlate != vehicle.plateNumber) {
                enqueueVehicleUpdate(
                    vehicleId,
                    resolvedCustomerId,
                    null,
                    null,
                    null,
                    null,
                    cleanPlate,
                    expectedVehicleVersion
                )
            }
            val updatedEvent = VehicleUpdatedEventPayload(
                id = vehicleId,
                plateNumber = cleanPlate ?: vehicle.plateNumber,
                customerId = resolvedCustomerId ?: vehicle.customerId,
                make = cleanMake ?: vehicle.make,
                model = cleanModel ?: vehicle.model,
                year = year ?: vehicle.year,
                vin = cleanVin ?: vehicle.vin,
                customerName = cleanName,
                customerPhone = cleanPhone
            )
            enqueueVehicleEventOutbox(
                eventId = eventId,
                vehicleId = vehicleId,
                eventType = "VEHICLE_PROFILE_UPDATED",
                aggregateType = "VEHICLE",
                aggregateId = vehicleId,
                payload = vehicleEventPayloadAdapter.toJson(updatedEvent)
            )
            triggerSync()
            // This return leaves enrichVehicleProfile itself, because onSuccess is inline. Without
            // it, a successful call would also fall through and queue the offline mutation below.
            return
        }.onFailure { throwable ->
            if (!isOfflineSyncableError(throwable)) {
                restoreVehicleLocal(previousVehicle)
                restoreCustomerLocal(previousCustomer, resolvedCustomerId)
                throw throwable
            }
        }

        enqueueGenericMutation(
            entityType = "VEHICLE_PROFILE",
            entityId = vehicleId,
            operation = "ENRICH",
            payload = vehicleProfilePayloadAdapter.toJson(payload)
        )
        // The offline path queues the plate update too, after the profile mutation, as the online
        // path does.
        if (cleanPlate != null && cleanPlate != vehicle.plateNumber) {
            enqueueVehicleUpdate(
                vehicleId,
                resolvedCustomerId,
                null,
                null,
                null,
                null,
                cleanPlate,
                expectedVehicleVersion
            )
        }
    }
}
