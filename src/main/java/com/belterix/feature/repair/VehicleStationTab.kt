/*
 * Three tab choices, visible only inside this module: overview, history, parts.
 */
package com.belterix.feature.repair

internal enum class VehicleStationTab {
    OVERVIEW,
    HISTORY,
    PARTS,
}
