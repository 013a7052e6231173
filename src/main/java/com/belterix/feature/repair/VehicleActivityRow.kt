/*
 * One activity row with an id, a Long time, and title and subtitle strings.
 */
package com.belterix.feature.repair

internal data class VehicleActivityRow(
    val id: String,
    val at: Long,
    val title: String,
    val subtitle: String,
)
