/*
 * Adds the chosen inventory part to the draft invoice lines as a no-argument callback, sets a
 * status message either way, and then closes the part picker.
 */
package com.belterix.feature.dashboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.belterix.feature.inventory.InventoryPartUi

internal class AddPartToSaleAction(
    private val saleLines: SnapshotStateList<DirectSaleDraftLine>,
    private val part: InventoryPartUi,
    private val message: MutableState<String?>,
    private val partPickerOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A part appears at most once, so a second pick is refused and the user edits the quantity
        // on the existing line instead.
        if (saleLines.none { it.partId == part.id }) {
            saleLines += DirectSaleDraftLine(
                partId = part.id,
                name = part.name,
                stockLabel = "${part.currentStock} pcs",
                quantityText = "1",
                unitPriceText = part.unitPrice,
            )
            message.value = "${part.name} added"
        } else {
            message.value = "${part.name} is already in this invoice. Edit it below."
        }
        partPickerOpen.value = false
    }
}
