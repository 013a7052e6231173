/*
 * Holds optional customer, vehicle, plate and complaint text; issues defaults to an empty list and
 * is never null.
 */
package com.belterix.core.pdf

data class InvoiceVehiclePayload(
    val customerName: String? = null,
    val vehicleLabel: String? = null,
    val plateNumber: String? = null,
    val complaint: String? = null,
    val issues: List<String> = emptyList()
)
