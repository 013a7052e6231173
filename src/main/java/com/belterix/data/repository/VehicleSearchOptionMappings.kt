package com.belterix.data.repository

import com.belterix.data.remote.VehicleSearchResultResponse

/**
 * Converts a remote vehicle search result into the same search option type, so a null plate also
 * becomes an empty string.
 */
internal fun VehicleSearchResultResponse.toVehicleSearchOption(): VehicleSearchOption =
    VehicleSearchOption(
        id = id,
        plateNumber = plateNumber ?: "",
        make = make,
        model = model,
    )
