/*
 * Describes a vehicle update: only vehicleId is required, and every other vehicle or owner field
 * may be null.
 */
package com.belterix.data.repository

internal data class VehicleUpdatedEventPayload(
    val vehicleId: String,
    val plateNumber: String?,
    val customerId: String?,
    val make: String?,
    val model: String?,
    val year: Int?,
    val vin: String?,
    val ownerName: String?,
    val ownerPhone: String?,
)
