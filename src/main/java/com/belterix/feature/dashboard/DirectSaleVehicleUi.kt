/*
 * Identifies a vehicle by id, plate number, make and model.
 */
package com.belterix.feature.dashboard

data class DirectSaleVehicleUi(
    val id: String,
    val plateNumber: String,
    val make: String,
    val model: String,
)
