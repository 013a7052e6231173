/*
 * Turns the user's selected part drafts into repair order items, using a shared active-action flag
 * so overlapping actions cannot run. invoke checks every draft on the spot. It then launches a
 * coroutine that makes sure the repair is in progress and creates the items against the current
 * expected version. After that it reloads the items, starts a background refresh, and finally
 * clears the sheet, the search text and the selection. Failures are shown through the message
 * state, and the flag is cleared in every outcome.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.belterix.ui.i18n.BelteRixI18n

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

// Validates the selected part drafts and records each one as a PART item on the repair order.
internal class ActiveWorkScreenAddPartAction(
    private val i18n: BelteRixI18n,
    private val scope: CoroutineScope,
    private val activeActionState: MutableState<String?>,
    private val selectedPartDraftsState: MutableState<List<SelectedWorkPartDraftUi>>,
    private val messageState: MutableState<String>,
    private val parts: List<WorkPartOptionUi>,
    private val onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    private val repair: RepairOrderUi,
    private val onTransitionStatus: suspend (String, String, Int, String?) -> Unit,
    private val appendEvent: (String) -> Unit,
    private val onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
    private val expectedVersionState: MutableState<Int>,
    private val localStatusState: MutableState<String>,
    private val onLoadRepairVersion: suspend (String) -> Int?,
    private val onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
    private val transitionsState: MutableState<List<RepairTransitionUi>>,
    private val onCreateRepairItem: suspend (repairId: String, expectedVersion: Int, sourceType: String, serviceCode: String?, partId: String, descriptionSnapshot: String, quantity: Double, unitPriceSnapshot: Double) -> Unit,
    private val repairItemsState: MutableState<List<RepairOrderItemUi>>,
    private val showAddPartSheetState: MutableState<Boolean>,
    private val partSearchState: MutableState<String>,
) : () -> Unit {
    /**
     * These delegates read and write the shared MutableState objects, so other holders of the same
     * state, such as the button label, see every change.
     */
    private var activeAction by activeActionState
    private var selectedPartDrafts by selectedPartDraftsState
    private var message by messageState
    private var expectedVersion by expectedVersionState
    private var repairItems by repairItemsState
    private var showAddPartSheet by showAddPartSheetState
    private var partSearch by partSearchState

    override fun invoke() {
        // A tap while another action is still running is ignored without a message.
        if (activeAction != null) return
        if (selectedPartDrafts.isEmpty()) {
            message = i18n.t("activeWork.invalidPartInput")
            return
        }
        val partsToCreate = selectedPartDrafts.mapNotNull { draft ->
            val part = parts.firstOrNull { it.id == draft.partId } ?: return@mapNotNull null
            // Quantity must parse and be positive: "1.5" passes, but "0" or "abc" drops the draft.
            val quantity = draft.quantityText.toDoubleOrNull()
            if (quantity == null || quantity <= 0.0) return@mapNotNull null
            val unitPrice = draft.unitPriceText.toDoubleOrNull()
            // A unit price of zero is accepted; only a negative or unparsable price drops the
            // draft.
            if (unitPrice == null || unitPrice < 0.0) return@mapNotNull null
            Triple(part, quantity, unitPrice)
        }
        // One invalid draft rejects the whole batch: with three drafts and one bad quantity, two
        // triples remain, so nothing is saved.
        if (partsToCreate.size != selectedPartDrafts.size) {
            message = i18n.t("activeWork.invalidPartInput")
            return
        }
        // UNDISPATCHED sets activeAction before the first suspension, so an immediate second
        // invoke already sees it as non-null and returns.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            activeAction = "add-part"
            try {
                val ensured = ensureRepairInProgressBeforeWork(
                    repair = repair,
                    onTransitionStatus = onTransitionStatus,
                    appendEvent = appendEvent,
                    i18n = i18n,
                    onReconcileRepairOrder = onReconcileRepairOrder,
                    expectedVersion = expectedVersionState,
                    localStatus = localStatusState,
                    onLoadRepairVersion = onLoadRepairVersion,
                    onLoadTransitions = onLoadTransitions,
                    transitions = transitionsState,
                    message = messageState,
                )
                // If the repair could not be brought into progress, no items are created, and
                // finally still clears the flag.
                if (!ensured) return@launch
                // Items are created one after another, and expectedVersion is read from the shared
                // state on each call. If one creation throws, the items created before it remain,
                // and the catch shows the error.
                partsToCreate.forEach { (part, quantity, unitPrice) ->
                    onCreateRepairItem(
                        repair.id,
                        expectedVersion,
                        "PART",
                        null,
                        part.id,
                        part.name,
                        quantity,
                        unitPrice,
                    )
                }
                // The reloaded list replaces the local items, so the newly created items show up
                // before the background refresh finishes.
                repairItems = onLoadRepairItems(repair.id)
                refreshRepairUiInBackground(
                    repair = repair,
                    scope = scope,
                    onReconcileRepairOrder = onReconcileRepairOrder,
                    expectedVersion = expectedVersionState,
                    localStatus = localStatusState,
                    onLoadRepairVersion = onLoadRepairVersion,
                    onLoadTransitions = onLoadTransitions,
                    transitions = transitionsState,
                    onLoadRepairItems = onLoadRepairItems,
                    repairItems = repairItemsState,
                )
                showAddPartSheet = false
                // One event is appended per created part, named by the part's name.
                partsToCreate.forEach { (part, _, _) -> appendEvent("${part.name} added") }
                message = i18n.t("activeWork.partsUsageRecorded")
                partSearch = ""
                selectedPartDrafts = emptyList()
            } catch (error: Throwable) {
                // The error's own message takes priority over the localized fallback.
                message = error.message ?: i18n.t("activeWork.unableAddPart")
            } finally {
                activeAction = null
            }
        }
    }
}
