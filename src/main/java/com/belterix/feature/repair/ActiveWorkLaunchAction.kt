/*
 * Starts preparing work for one diagnosis issue when its action is triggered, unless another
 * action is already running. It holds the issue, the repair and the shared state holders, and
 * hands them all to prepareIssueWork inside a coroutine on the given scope.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState
import com.belterix.ui.i18n.BelteRixI18n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The issue and repair are fixed when this object is built, while the MutableState fields are read
 * and written live by prepareIssueWork.
 */
internal class ActiveWorkLaunchAction(
    private val scope: CoroutineScope,
    private val activeAction: MutableState<String?>,
    private val issue: DiagnosisIssueUi,
    private val i18n: BelteRixI18n,
    private val onUpdateRepairIssue: suspend (
        orderId: String,
        expectedVersion: Int,
        id: String,
        issues: List<DiagnosisIssueUi>,
    ) -> Unit,
    private val repair: RepairOrderUi,
    private val appendEvent: (String) -> Unit,
    private val issueInput: MutableState<String>,
    private val issueDrafts: MutableState<List<DiagnosisIssueUi>>,
    private val message: MutableState<String>,
    private val expectedVersion: MutableState<Int>,
    private val onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    private val repairItems: MutableState<List<RepairOrderItemUi>>,
    private val selectedIssueForWork: MutableState<DiagnosisIssueUi?>,
    private val editingIssueLinkedItem: MutableState<RepairOrderItemUi?>,
    private val issueWorkType: MutableState<String>,
    private val issueWorkDescription: MutableState<String>,
    private val issueWorkPrice: MutableState<String>,
    private val issueWorkQty: MutableState<String>,
    private val issueWorkAllowDuplicate: MutableState<Boolean>,
    private val issueSheetMode: MutableState<UpdateIssueSheetMode?>,
) {
    /**
     * Returns at once and the work runs later in the launched coroutine, so callers must not
     * expect the state holders to change before invoke returns.
     */
    fun invoke() {
        // Ignore the click while another action is still running.
        if (activeAction.value != null) {
            return
        }
        scope.launch {
            // scope is passed on too, so the called function gets the same scope this coroutine
            // runs in.
            prepareIssueWork(
                issue = issue,
                i18n = i18n,
                activeAction = activeAction,
                onUpdateRepairIssue = onUpdateRepairIssue,
                repair = repair,
                appendEvent = appendEvent,
                scope = scope,
                issueInput = issueInput,
                issueDrafts = issueDrafts,
                message = message,
                expectedVersion = expectedVersion,
                onLoadRepairItems = onLoadRepairItems,
                repairItems = repairItems,
                selectedIssueForWork = selectedIssueForWork,
                editingIssueLinkedItem = editingIssueLinkedItem,
                issueWorkType = issueWorkType,
                issueWorkDescription = issueWorkDescription,
                issueWorkPrice = issueWorkPrice,
                issueWorkQty = issueWorkQty,
                issueWorkAllowDuplicate = issueWorkAllowDuplicate,
                issueSheetMode = issueSheetMode,
            )
        }
    }
}
