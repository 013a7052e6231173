/*
 * Validates the add-part form and, if it passes, launches a coroutine that calls addRepairPart
 * with the parsed quantity and price and the form states. The class is a no-argument function, so
 * an instance can be passed where a click callback is expected. It uses the repair captured when
 * it was built, not whatever is selected later.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState
import com.belterix.ui.i18n.BelteRixI18n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddPartSubmitAction(
    private val selectedRepair: RepairOrderUi?,
    private val i18n: BelteRixI18n,
    private val scope: CoroutineScope,
    private val addPartQty: MutableState<String>,
    private val addPartPrice: MutableState<String>,
    private val addPartDescription: MutableState<String>,
    private val actionMessage: MutableState<String>,
    private val onCreateRepairItem: suspend (
        repairId: String,
        repairVersion: Int,
        inventoryItemId: String,
        itemName: String,
        usageType: String,
        unit: String,
        qty: Double,
        priceAtTime: Double,
    ) -> Unit,
    private val onLoadRepairItems: suspend (repairId: String) -> List<RepairOrderItemUi>,
    private val repairItems: MutableState<List<RepairOrderItemUi>>,
    private val showAddPartSheet: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        val repair = selectedRepair
        // Blank or non-numeric text parses to null, which the check below rejects: "2.5" gives
        // 2.5, "abc" gives null.
        val qty = addPartQty.value.toDoubleOrNull()
        val price = addPartPrice.value.toDoubleOrNull()
        // Quantity must be strictly positive, but a price of 0.0 is accepted. Any failed check
        // sets the same localized message and launches nothing.
        if (repair == null || addPartDescription.value.isBlank() || qty == null || qty <= 0.0 || price == null || price < 0.0) {
            actionMessage.value = i18n.t("vehicle.invalidPartUsage")
            return
        }
        // Validation runs synchronously before the launch, so only checked numbers reach
        // addRepairPart.
        scope.launch {
            addRepairPart(
                onCreateRepairItem = onCreateRepairItem,
                repair = repair,
                qty = qty,
                price = price,
                onLoadRepairItems = onLoadRepairItems,
                addPartDescription = addPartDescription,
                repairItems = repairItems,
                showAddPartSheet = showAddPartSheet,
                addPartQty = addPartQty,
                addPartPrice = addPartPrice,
                actionMessage = actionMessage,
            )
        }
    }
}
