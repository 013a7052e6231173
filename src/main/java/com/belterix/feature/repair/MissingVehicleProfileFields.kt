/*
 * Records, with one Boolean per field, which of five vehicle profile fields are missing.
 */
package com.belterix.feature.repair

internal data class MissingVehicleProfileFields(
    val ownerName: Boolean,
    val ownerPhone: Boolean,
    val make: Boolean,
    val model: Boolean,
    val year: Boolean,
) {
    /**
     * True if any one of the five flags is set.
     */
    val hasAny: Boolean
        get() = ownerName || ownerPhone || make || model || year
}
