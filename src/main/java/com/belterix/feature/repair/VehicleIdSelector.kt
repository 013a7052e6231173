/*
 * Key selector that maps a search row to its vehicle's id.
 */
package com.belterix.feature.repair

private object VehicleIdSelector : (SearchVehicleRow) -> Any {
    override fun invoke(row: SearchVehicleRow): Any = row.vehicle.id
}
