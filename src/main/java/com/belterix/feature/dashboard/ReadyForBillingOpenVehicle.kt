/*
 * Turns the open-vehicle callback into a suspend no-argument call that passes the repair's vehicle
 * id and repair id.
 */
package com.belterix.feature.dashboard

import com.belterix.feature.repair.RepairOrderUi

class ReadyForBillingOpenVehicle(
    private val onOpenVehicle: (String, String?) -> Unit,
    private val repair: RepairOrderUi,
) {
    suspend operator fun invoke() {
        onOpenVehicle(repair.vehicleId, repair.id)
    }
}
