/*
 * Holds an edit to a vehicle record, where every field except expectedVersion may be null.
 */
package com.belterix.data.remote

data class UpdateVehicleRequest(
    val customerId: String?,
    val make: String?,
    val model: String?,
    val year: Int?,
    val vin: String?,
    val plateNumber: String?,
    val expectedVersion: Int,
    val clientMutationId: String? = null
)
