/*
 * Turns the issue-work sheet's typed description, quantity and price into a saved repair item,
 * acting as a no-argument click handler. Input is checked synchronously first. A coroutine then
 * marks the action busy, makes sure the repair is in progress, creates or updates the linked item,
 * reloads the item list and resets the sheet state. All state lives in MutableState holders that
 * the caller passes in and shares with its UI. activeAction guards against re-entry and is cleared
 * in finally whatever the outcome.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

import com.belterix.ui.i18n.BelteRixI18n

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Save handler for issue-linked labor: validates the entered description, quantity and
 * price, then creates or updates the repair item linked to the selected diagnosis issue.
 */
internal class LaborSaveAction(
    private val i18n: BelteRixI18n,
    private val duplicateIssueWork: RepairOrderItemUi?,
    private val scope: CoroutineScope,
    private val activeAction: MutableState<String?>,
    private val issueWorkQty: MutableState<String>,
    private val issueWorkPrice: MutableState<String>,
    private val issueWorkDescription: MutableState<String>,
    private val message: MutableState<String>,
    private val issueWorkAllowDuplicate: MutableState<Boolean>,
    private val onCreateRepairItem: suspend (
        repairOrderId: String,
        expectedRepairVersion: Int,
        itemType: String,
        diagnosisIssueId: String?,
        partId: String,
        title: String,
        quantity: Double,
        price: Double,
    ) -> Unit,
    private val repair: RepairOrderUi,
    private val onUpdateRepairItem: suspend (
        repairOrderId: String,
        itemId: String,
        expectedRepairVersion: Int,
        expectedItemVersion: Int,
        itemType: String,
        linkedPartId: String,
        title: String,
        quantity: Double,
        price: Double,
    ) -> Unit,
    private val onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    private val editingIssueLinkedItem: MutableState<RepairOrderItemUi?>,
    private val onTransitionStatus: suspend (String, String, Int, String?) -> Unit,
    private val appendEvent: (String) -> Unit,
    private val onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
    private val expectedVersion: MutableState<Int>,
    private val localStatus: MutableState<String>,
    private val onLoadRepairVersion: suspend (String) -> Int?,
    private val onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
    private val transitions: MutableState<List<RepairTransitionUi>>,
    private val selectedIssueForWork: MutableState<DiagnosisIssueUi?>,
    private val issueWorkType: MutableState<String>,
    private val repairItems: MutableState<List<RepairOrderItemUi>>,
    private val issueSheetMode: MutableState<UpdateIssueSheetMode?>,
) : () -> Unit {
    override fun invoke() {
        // A non-null activeAction means another save or transition is still running, so a second
        // tap is dropped rather than queued.
        if (activeAction.value != null) return
        val quantity = issueWorkQty.value.toDoubleOrNull()
        val price = issueWorkPrice.value.toDoubleOrNull()
        if (issueWorkDescription.value.isBlank() || quantity == null || quantity <= 0.0 || price == null || price < 0.0) {
            message.value = i18n.t("activeWork.invalidLaborInput")
            return
        }
        // A duplicate is only saved once the user has explicitly allowed it.
        if (duplicateIssueWork != null && !issueWorkAllowDuplicate.value) return
        // UNDISPATCHED runs the body on the calling thread up to its first suspension, so
        // activeAction is already set when invoke returns and a rapid second tap is rejected by
        // the guard above.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            activeAction.value =
                if (editingIssueLinkedItem.value == null) "add-issue-work" else "edit-issue-work"
            try {
                // A false result skips the save entirely, and the finally block still releases
                // activeAction.
                val inProgressReady = ensureRepairInProgressBeforeWork(
                    repair = repair,
                    onTransitionStatus = onTransitionStatus,
                    appendEvent = appendEvent,
                    i18n = i18n,
                    onReconcileRepairOrder = onReconcileRepairOrder,
                    expectedVersion = expectedVersion,
                    localStatus = localStatus,
                    onLoadRepairVersion = onLoadRepairVersion,
                    onLoadTransitions = onLoadTransitions,
                    transitions = transitions,
                    message = message,
                )
                if (inProgressReady) {
                    // The selection is read after the helper has suspended, so it reflects the
                    // current sheet state. If it is null, nothing is saved and no message is set.
                    val issue = selectedIssueForWork.value
                    if (issue != null) {
                        val editing = editingIssueLinkedItem.value
                        if (editing == null) {
                            // expectedVersion.value is read only now, after the in-progress step
                            // may have changed it. Labor is created with an empty partId.
                            onCreateRepairItem(
                                repair.id,
                                expectedVersion.value,
                                issueWorkType.value,
                                issue.id,
                                "",
                                issueWorkDescription.value.trim(),
                                quantity,
                                price,
                            )
                        } else {
                            // The update passes the repair's expected version and the edited
                            // item's own stored version, and sends a null referenceId as an empty
                            // string.
                            onUpdateRepairItem(
                                repair.id,
                                editing.id,
                                expectedVersion.value,
                                editing.version,
                                issueWorkType.value,
                                editing.referenceId.orEmpty(),
                                issueWorkDescription.value.trim(),
                                quantity,
                                price,
                            )
                        }
                        // The item list is reloaded before the sheet resets so the saved row is
                        // visible. The background refresh then updates the order, version, status
                        // and transitions.
                        repairItems.value = onLoadRepairItems(repair.id)
                        refreshRepairUiInBackground(
                            repair = repair, scope = scope,
                            onReconcileRepairOrder = onReconcileRepairOrder,
                            expectedVersion = expectedVersion, localStatus = localStatus,
                            onLoadRepairVersion = onLoadRepairVersion,
                            onLoadTransitions = onLoadTransitions,
                            transitions = transitions, onLoadRepairItems = onLoadRepairItems,
                            repairItems = repairItems,
                        )
                        // These resets run only after a successful save. On an exception the sheet
                        // keeps its fields so the user can retry.
                        issueSheetMode.value = UpdateIssueSheetMode.ISSUES
                        editingIssueLinkedItem.value = null
                        selectedIssueForWork.value = null
                        // Permission to save a duplicate lasts for one save only and must be
                        // granted again for the next one.
                        issueWorkAllowDuplicate.value = false
                        message.value = i18n.t("activeWork.workLinkedSaved")
                    }
                }
            } catch (error: Throwable) {
                // Any Throwable, cancellation included, ends up here. Its own message is shown, or
                // the localized fallback when it has none.
                message.value = error.message ?: i18n.t("activeWork.unableSaveWork")
            } finally {
                // Runs after success, skip and failure alike, releasing the guard checked at the
                // top of invoke.
                activeAction.value = null
            }
        }
    }
}
