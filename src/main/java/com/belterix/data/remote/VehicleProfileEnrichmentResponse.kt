/*
 * Pairs a vehicle with its customer, and the customer may be null.
 */
package com.belterix.data.remote

data class VehicleProfileEnrichmentResponse(
    val vehicle: VehiclePullItem,
    val customer: CustomerPullItem?
)
