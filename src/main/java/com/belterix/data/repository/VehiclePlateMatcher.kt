/*
 * Search predicate over vehicles: a vehicle matches if the query appears in its normalized plate,
 * its compact plate, its raw plate, its make or its model. The caller supplies the query in three
 * prepared forms.
 */
package com.belterix.data.repository

import com.belterix.core.vehicle.normalizeBdPlate
import com.belterix.data.local.VehicleEntity

internal class VehiclePlateMatcher(
    private val repository: Repository,
    private val normalizedNeedle: String,
    private val compactNeedle: String,
    private val trimmed: String,
) : (VehicleEntity) -> Boolean {
    override fun invoke(vehicle: VehicleEntity): Boolean {
        // A null plate becomes empty, so only make or model can still match it.
        val plateNumber = vehicle.plateNumber ?: ""
        val normalizedPlate = normalizeBdPlate(plateNumber)
        val compactPlate = repository.compactPlate(normalizedPlate)
        // Only the compact-plate check is case-sensitive; the other four checks ignore case.
        return normalizedPlate.contains(normalizedNeedle, ignoreCase = true) ||
            compactPlate.contains(compactNeedle) ||
            plateNumber.contains(trimmed, ignoreCase = true) ||
            vehicle.make.contains(trimmed, ignoreCase = true) ||
            vehicle.model.contains(trimmed, ignoreCase = true)
    }
}
