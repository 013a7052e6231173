package com.belterix.data.repository

/**
 * Only code in this file can use it. Every field may be null.
 */
private data class GenericVehiclePayload(
    val id: String?,
    val customerId: String?,
    val make: String?,
    val model: String?,
    val year: Int?,
    val vin: String?,
    val plateNumber: String?,
    val expectedVersion: Int?
)
