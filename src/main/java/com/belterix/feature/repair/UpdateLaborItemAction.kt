/*
 * Saves an edited labor item for a repair order and then refreshes the screen state. While it
 * runs, activeActionState holds "edit-item", which makes SubmitLaborAction return early. On
 * success the repair is reconciled, the item list is reloaded, editing is closed and a success
 * message is set. On failure only the message changes.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState
import com.belterix.ui.i18n.BelteRixI18n

internal class UpdateLaborItemAction(
    private val onUpdateRepairItem: suspend (
        repairOrderId: String,
        itemId: String,
        expectedRepairVersion: Int,
        expectedItemVersion: Int,
        type: String,
        referenceId: String,
        description: String,
        quantity: Double?,
        unitPrice: Double?,
    ) -> Unit,
    private val repair: RepairOrderUi,
    private val item: RepairOrderItemUi,
    private val nextReferenceId: String,
    private val nextDescription: String,
    private val quantity: Double?,
    private val unitPrice: Double?,
    private val onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    private val appendEvent: (String) -> Unit,
    private val i18n: BelteRixI18n,
    private val activeActionState: MutableState<String?>,
    private val expectedVersionState: MutableState<Int>,
    private val onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
    private val localStatusState: MutableState<String>,
    private val onLoadRepairVersion: suspend (String) -> Int?,
    private val onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
    private val transitionsState: MutableState<List<RepairTransitionUi>>,
    private val repairItemsState: MutableState<List<RepairOrderItemUi>>,
    private val editingItemState: MutableState<RepairOrderItemUi?>,
    private val messageState: MutableState<String>,
) {
    suspend fun updateItem() {
        activeActionState.value = "edit-item"
        try {
            // Sends the repair's current expected version and the item's own version, together
            // with the new reference, description, quantity and price.
            onUpdateRepairItem(
                repair.id,
                item.id,
                expectedVersionState.value,
                item.version,
                item.type,
                nextReferenceId,
                nextDescription,
                quantity,
                unitPrice,
            )
            // Runs only after the update call returns without throwing, and uses the shared
            // version, status and transition states.
            reconcileRepairForWork(
                repair,
                onReconcileRepairOrder,
                expectedVersionState,
                localStatusState,
                onLoadRepairVersion,
                onLoadTransitions,
                transitionsState,
            )
            onLoadRepairItems(repair.id).let { repairItemsState.value = it }
            // Editing is closed only on success, so a failed save leaves the edited item open.
            editingItemState.value = null
            appendEvent("${nextDescription} updated")
            messageState.value = i18n.t("activeWork.workItemUpdated")
        } catch (error: Throwable) {
            // Shows the error's own message, or the localized text when the error has none.
            messageState.value = error.message ?: i18n.t("activeWork.unableUpdateItem")
        } finally {
            activeActionState.value = null
        }
    }
}
