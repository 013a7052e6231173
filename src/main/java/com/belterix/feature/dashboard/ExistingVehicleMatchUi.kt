/*
 * Carries the same four vehicle fields as DirectSaleVehicleUi, but as a separate type.
 */
package com.belterix.feature.dashboard

data class ExistingVehicleMatchUi(
    val id: String,
    val plateNumber: String,
    val make: String,
    val model: String,
)
