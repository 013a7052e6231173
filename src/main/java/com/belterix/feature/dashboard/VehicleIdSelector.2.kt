package com.belterix.feature.dashboard

import com.belterix.feature.repair.VehicleUi

// Stable list key for vehicle items.
internal val vehicleIdSelector: (VehicleUi) -> Any = { it.id }
