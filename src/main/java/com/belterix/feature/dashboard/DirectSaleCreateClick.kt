/*
 * Checks the selected vehicle and the draft lines, converts the lines to typed values, and submits
 * them through onCreateDirectSale on the given scope. Any invalid input stops early with a message
 * in the shared message state. On success the call stores the invoice, opens the output dialog and
 * resets the draft.
 */
package com.belterix.feature.dashboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click handler that turns the draft lines into an invoice for the selected vehicle.
 */
internal class DirectSaleCreateClick(
    private val saleLines: SnapshotStateList<DirectSaleDraftLine>,
    private val scope: CoroutineScope,
    private val selectedVehicle: MutableState<DirectSaleVehicleUi?>,
    private val message: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val onCreateDirectSale: suspend (vehicleId: String, lines: List<DirectSaleLineUi>) -> DirectSaleInvoiceUi?,
    private val outputInvoice: MutableState<DirectSaleInvoiceUi?>,
    private val showOutputDialog: MutableState<Boolean>,
    private val partQuery: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val vehicle = selectedVehicle.value
        // The vehicle is checked before the lines, so when both are missing only the vehicle
        // prompt is shown.
        if (vehicle == null) {
            message.value = "Select a vehicle to continue"
            return
        }
        if (saleLines.isEmpty()) {
            message.value = "Add at least one part to continue"
            return
        }
        // Lines whose quantity or price does not parse are dropped, so a size mismatch means invalid input.
        val lines = saleLines.mapNotNull { line ->
            val quantity = line.quantityText.toIntOrNull()
            val price = line.unitPriceText.toDoubleOrNull()
            // Quantity must be a positive integer and price must be zero or more; for example,
            // quantity "0" or price "-5" maps to null here.
            if (quantity != null && quantity > 0 && price != null && !(price < 0)) {
                DirectSaleLineUi(line.partId, quantity, price)
            } else {
                null
            }
        }
        if (lines.size != saleLines.size) {
            message.value = "Check quantity and price for every selected part"
            return
        }
        scope.launch {
            busy.value = true
            // A failed call keeps the draft lines so the user can correct them and retry, and busy
            // is reset on both paths.
            val invoice = runCatching {
                onCreateDirectSale(vehicle.id, lines)
            }.getOrElse { error ->
                message.value = error.message ?: "Could not create direct sale"
                busy.value = false
                return@launch
            }
            outputInvoice.value = invoice
            showOutputDialog.value = true
            // Clears the draft lines and the part search so the next sale starts empty.
            saleLines.clear()
            partQuery.value = ""
            message.value = null
            busy.value = false
        }
    }
}
