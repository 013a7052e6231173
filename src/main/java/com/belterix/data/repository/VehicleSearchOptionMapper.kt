package com.belterix.data.repository

import com.belterix.data.local.VehicleEntity

/**
 * Maps a stored vehicle to a search option, copying its id, make and model and turning a null
 * plate into an empty string.
 */
internal val VehicleSearchOptionMapper = { vehicle: VehicleEntity ->
    VehicleSearchOption(
        id = vehicle.id,
        plateNumber = vehicle.plateNumber ?: "",
        make = vehicle.make,
        model = vehicle.model,
    )
}
