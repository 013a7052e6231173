/*
 * Wraps the save-then-open flow in a busy marker. activeAction holds the prepare-issue-work key
 * for the whole call and is cleared in finally, whether the save succeeds, returns false or
 * throws.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState
import com.belterix.ui.i18n.BelteRixI18n
import kotlinx.coroutines.CoroutineScope

// Saves pending issue drafts and, if that succeeded, opens the work editor for the issue.
internal suspend fun prepareIssueWork(issue: DiagnosisIssueUi, i18n: BelteRixI18n, activeAction: MutableState<String?>, onUpdateRepairIssue: suspend (String, Int, String, List<DiagnosisIssueUi>) -> Unit, repair: RepairOrderUi, appendEvent: (String) -> Unit, scope: CoroutineScope, issueInput: MutableState<String>, issueDrafts: MutableState<List<DiagnosisIssueUi>>, message: MutableState<String>, expectedVersion: MutableState<Int>, onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>, repairItems: MutableState<List<RepairOrderItemUi>>, selectedIssueForWork: MutableState<DiagnosisIssueUi?>, editingIssueLinkedItem: MutableState<RepairOrderItemUi?>, issueWorkType: MutableState<String>, issueWorkDescription: MutableState<String>, issueWorkPrice: MutableState<String>, issueWorkQty: MutableState<String>, issueWorkAllowDuplicate: MutableState<Boolean>, issueSheetMode: MutableState<UpdateIssueSheetMode?>) {
    activeAction.value = "prepare-issue-work"
    try {
        // A false result leaves the editor closed, and this function sets no message for it.
        if (persistIssueDrafts(i18n, onUpdateRepairIssue, repair, appendEvent, scope, issueInput, issueDrafts, message, expectedVersion, onLoadRepairItems, repairItems)) {
            openIssueWorkEditor(selectedIssueForWork, editingIssueLinkedItem, issueWorkType, issueWorkDescription, issueWorkPrice, issueWorkQty, issueWorkAllowDuplicate, issueSheetMode, issue)
        }
    } catch (e: Throwable) {
        // Errors from either step land in message, using the exception text when present and a
        // localized fallback otherwise.
        message.value = e.message ?: i18n.t("activeWork.unableIssue")
    } finally {
        // Cleared even after an exception, so the UI does not stay stuck in the busy state.
        activeAction.value = null
    }
}
