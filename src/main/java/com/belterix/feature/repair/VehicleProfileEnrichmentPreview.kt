/*
 * Private holder of plate, owner name and phone, make, model and year strings.
 */
package com.belterix.feature.repair

private data class VehicleProfileEnrichmentPreview(
    val plateNumber: String,
    val ownerName: String,
    val ownerPhone: String,
    val make: String,
    val model: String,
    val year: String,
)
