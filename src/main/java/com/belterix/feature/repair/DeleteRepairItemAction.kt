/*
 * Deletes the work item linked to the issue being edited, then refreshes the repair order's
 * version, status, transitions and item list through the injected callbacks. The class is itself a
 * no-argument function, so it can be passed directly as a click handler. activeAction acts as a
 * busy flag shared with other actions, and any non-null value blocks a new run. On success the
 * sheet returns to the issue list and the selection is cleared; on failure only message changes.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState
import com.belterix.ui.i18n.BelteRixI18n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

internal class DeleteRepairItemAction(
    private val scope: CoroutineScope,
    private val editingIssueLinkedItem: MutableState<RepairOrderItemUi?>,
    private val selectedIssueForWork: MutableState<DiagnosisIssueUi?>,
    private val activeAction: MutableState<String?>,
    private val repair: RepairOrderUi,
    private val expectedVersion: MutableState<Int>,
    private val localStatus: MutableState<String>,
    private val transitions: MutableState<List<RepairTransitionUi>>,
    private val onDeleteRepairItem: suspend (String, String, Int, Int) -> Unit,
    private val onLoadRepairVersion: suspend (String) -> Int?,
    private val onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
    private val onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    private val onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
    private val reconcileRepairForWork: suspend RepairOrderUi.(
        suspend (String) -> RepairOrderUi?,
        MutableState<Int>,
        MutableState<String>,
        suspend (String) -> Int?,
        suspend (String) -> List<RepairTransitionUi>,
        MutableState<List<RepairTransitionUi>>,
    ) -> Unit,
    private val i18n: BelteRixI18n,
    private val repairItems: MutableState<List<RepairOrderItemUi>>,
    private val issueSheetMode: MutableState<UpdateIssueSheetMode?>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val item = editingIssueLinkedItem.value ?: return
        if (activeAction.value != null) return
        // UNDISPATCHED runs the body up to its first suspension on the caller's thread, so
        // activeAction is set before invoke returns and a second tap fails the check above.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            activeAction.value = "delete-issue-work"
            try {
                // Sends both the order's expected version and the item's own version.
                onDeleteRepairItem(repair.id, item.id, expectedVersion.value, item.version)
                // Reconciliation updates expectedVersion, localStatus and transitions in place
                // before items are reloaded.
                repair.reconcileRepairForWork(
                    onReconcileRepairOrder,
                    expectedVersion,
                    localStatus,
                    onLoadRepairVersion,
                    onLoadTransitions,
                    transitions,
                )
                repairItems.value = onLoadRepairItems(repair.id)
                issueSheetMode.value = UpdateIssueSheetMode.ISSUES
                editingIssueLinkedItem.value = null
                selectedIssueForWork.value = null
                message.value = i18n.t("activeWork.workItemDeleted")
            } catch (e: Throwable) {
                // Editing state is left untouched here, so the user can retry; the localized
                // fallback is used only when the exception has no message.
                message.value = e.message ?: i18n.t("activeWork.unableDeleteWorkItem")
            } finally {
                // Cleared on both paths, otherwise every later action would stay blocked.
                activeAction.value = null
            }
        }
    }

}
