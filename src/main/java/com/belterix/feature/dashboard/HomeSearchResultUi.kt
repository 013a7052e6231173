/*
 * Pairs one vehicle, which is always present, with its latest repair order, customer and invoice,
 * any of which may be null independently of the others.
 */
package com.belterix.feature.dashboard

import com.belterix.feature.repair.CustomerUi
import com.belterix.feature.repair.InvoiceUi
import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.VehicleUi

/**
 * Internal, so only code in this module can build or read it.
 */
internal data class HomeSearchResultUi(
    val vehicle: VehicleUi,
    val latestRepair: RepairOrderUi?,
    val customer: CustomerUi?,
    val invoice: InvoiceUi?
)
