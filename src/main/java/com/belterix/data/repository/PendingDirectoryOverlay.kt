/*
 * Groups customer and vehicle entities to upsert alongside string keys to delete, which are sets,
 * so duplicate keys collapse.
 */
package com.belterix.data.repository

import com.belterix.data.local.CustomerEntity
import com.belterix.data.local.VehicleEntity

internal data class PendingDirectoryOverlay(
    val customerUpserts: List<CustomerEntity>,
    val customerDeletes: Set<String>,
    val vehicleUpserts: List<VehicleEntity>,
    val vehicleDeletes: Set<String>,
)
