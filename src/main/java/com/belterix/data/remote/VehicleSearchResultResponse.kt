/*
 * Holds a vehicle's id, make and model, with an optional plate number.
 */
package com.belterix.data.remote

data class VehicleSearchResultResponse(
    val id: String,
    val plateNumber: String?,
    val make: String,
    val model: String
)
