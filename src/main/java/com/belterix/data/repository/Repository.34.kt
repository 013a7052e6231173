package com.belterix.data.repository

import com.belterix.data.local.GenericSyncEntity
import com.belterix.data.local.InvoiceDao
import com.belterix.data.local.PaymentSyncEntity
import com.belterix.data.local.RepairOrderDao
import com.belterix.data.local.RepairOrderSyncEntity
import com.belterix.data.local.VehicleDao
import com.squareup.moshi.JsonAdapter

class Repository(
    private val vehicleDao: VehicleDao,
    private val repairOrderDao: RepairOrderDao,
    private val invoiceDao: InvoiceDao,
    private val repairOrderPayloadAdapter: JsonAdapter<GenericRepairOrderPayload>,
    private val vehicleProfilePayloadAdapter: JsonAdapter<GenericVehicleProfilePayload>,
    private val paymentEventPayloadAdapter: JsonAdapter<PaymentCollectedEventPayload>,
    private val checkInEventPayloadAdapter: JsonAdapter<CheckInRecordedEventPayload>,
    private val vehicleEventPayloadAdapter: JsonAdapter<VehicleUpdatedEventPayload>,
    private val jobClosedEventPayloadAdapter: JsonAdapter<JobClosedEventPayload>
) {
    /**
     * Turns one successfully synced generic record into at most one vehicle event. Any other
     * entity type or operation, an unparseable payload or a missing local row emits nothing. The
     * event reuses the record's id and creation time.
     */
    private suspend fun emitVehicleEventOutboxForGenericSuccess(record: GenericSyncEntity) {
        if (record.entityType == "VEHICLE" && record.operation == "UPDATE") {
            val vehicle = vehicleDao.findById(record.entityId) ?: return
            enqueueVehicleEventOutbox(
                id = record.id,
                vehicleId = vehicle.id,
                eventType = "VEHICLE_UPDATED",
                sourceType = "VEHICLE",
                sourceEntityId = vehicle.id,
                payload = vehicleEventPayloadAdapter.toJson(
                    VehicleUpdatedEventPayload(
                        vehicleId = vehicle.id,
                        plateNumber = vehicle.plateNumber,
                        customerId = vehicle.customerId,
                        make = vehicle.make,
                        model = vehicle.model,
                        year = vehicle.year,
                        vin = vehicle.vin,
                        ownerName = null,
                        ownerPhone = null
                    )
                ),
                createdAt = record.createdAt
            )
            return
        }

        if (record.entityType == "VEHICLE_PROFILE" && record.operation == "ENRICH") {
            val payload = vehicleProfilePayloadAdapter.fromJson(record.payload) ?: return
            val vehicle = vehicleDao.findById(record.entityId) ?: return
            enqueueVehicleEventOutbox(
                id = record.id,
                vehicleId = vehicle.id,
                eventType = "VEHICLE_PROFILE_UPDATED",
                sourceType = "VEHICLE",
                sourceEntityId = vehicle.id,
                payload = vehicleEventPayloadAdapter.toJson(
                    VehicleUpdatedEventPayload(
                        vehicleId = vehicle.id,
                        plateNumber = vehicle.plateNumber,
                        customerId = vehicle.customerId,
                        make = payload.make ?: vehicle.make,
                        model = payload.model ?: vehicle.model,
                        year = payload.year ?: vehicle.year,
                        vin = payload.vin ?: vehicle.vin,
                        ownerName = payload.ownerName,
                        ownerPhone = payload.ownerPhone
                    )
                ),
                createdAt = record.createdAt
            )
            return
        }

        if (record.entityType == "REPAIR_ORDER" && record.operation == "UPDATE") {
            val payload = repairOrderPayloadAdapter.fromJson(record.payload) ?: return
            // Only check-in fields or mileage make a repair order update relevant to the vehicle.
            // Any other edit, such as a status-only update, emits no event.
            val hasVehicleContextChange = payload.checkInBodyCondition != null ||
                payload.checkInColor != null ||
                payload.checkInNotes != null ||
                payload.mileage != null
            if (!hasVehicleContextChange) return

            val repairOrder = repairOrderDao.findById(record.entityId) ?: return
            enqueueVehicleEventOutbox(
                id = record.id,
                vehicleId = repairOrder.vehicleId,
                eventType = "CHECK_IN_RECORDED",
                sourceType = "REPAIR_ORDER",
                sourceEntityId = repairOrder.id,
                payload = checkInEventPayloadAdapter.toJson(
                    CheckInRecordedEventPayload(
                        repairOrderId = repairOrder.id,
                        mileage = payload.mileage ?: repairOrder.mileage,
                        bodyCondition = payload.checkInBodyCondition ?: repairOrder.checkInBodyCondition,
                        color = payload.checkInColor ?: repairOrder.checkInColor,
                        notes = payload.checkInNotes ?: repairOrder.checkInNotes
                    )
                ),
                createdAt = record.createdAt
            )
        }
    }

    private suspend fun emitVehicleEventOutboxForPaymentSuccess(record: PaymentSyncEntity) {
        val invoice = invoiceDao.findById(record.invoiceId) ?: return
        // Payments on invoices that are not tied to a vehicle produce no vehicle event.
        val vehicleId = invoice.vehicleId ?: return
        // The client mutation id becomes the event id, so a payment without one emits no event.
        val clientMutationId = record.clientMutationId ?: return
        enqueueVehicleEventOutbox(
            id = clientMutationId,
            vehicleId = vehicleId,
            eventType = "PAYMENT_COLLECTED",
            sourceType = "PAYMENT",
            sourceEntityId = record.invoiceId,
            payload = paymentEventPayloadAdapter.toJson(
                PaymentCollectedEventPayload(
                    invoiceId = record.invoiceId,
                    amount = record.amount,
                    paymentMethod = record.method,
                    referenceNumber = record.referenceNumber
                )
            ),
            createdAt = record.createdAt
        )
    }

    private suspend fun emitVehicleEventOutboxForRepairStatusSuccess(record: RepairOrderSyncEntity) {
        // Only a change to DELIVERED or CLOSED, in any letter case, counts as closing the job.
        // Every other target status is ignored.
        if (!record.toStatus.equals("DELIVERED", ignoreCase = true) &&
            !record.toStatus.equals("CLOSED", ignoreCase = true)
        ) {
            return
        }
        val repairOrder = repairOrderDao.findById(record.repairOrderId) ?: return
        // A repair order without a vehicle has no timeline to post to, so it is skipped.
        val vehicleId = repairOrder.vehicleId ?: return
        enqueueVehicleEventOutbox(
            id = repairStatusClientMutationId(record),
            vehicleId = vehicleId,
            eventType = "JOB_CLOSED",
            sourceType = "REPAIR_ORDER",
            sourceEntityId = record.repairOrderId,
            payload = jobClosedEventPayloadAdapter.toJson(
                JobClosedEventPayload(
                    repairOrderId = record.repairOrderId,
                    status = record.toStatus,
                    reason = record.reason
                )
            ),
            createdAt = record.createdAt
        )
    }
}
