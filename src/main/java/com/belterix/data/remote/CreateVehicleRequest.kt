/*
 * Carries the fields for creating a vehicle; only make and model are non-null.
 */
package com.belterix.data.remote

data class CreateVehicleRequest(
    val id: String?,
    val customerId: String?,
    val make: String,
    val model: String,
    val year: Int?,
    val vin: String?,
    val plateNumber: String?
)
