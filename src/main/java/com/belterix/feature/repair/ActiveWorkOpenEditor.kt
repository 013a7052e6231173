/*
 * Opens the issue work editor for a given issue and one of its linked repair items by forwarding
 * them, together with the shared editor state, to openIssueWorkEditor.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

/**
 * Owns none of the holders it receives.
 */
internal class ActiveWorkOpenEditor(
    private val issue: DiagnosisIssueUi,
    private val item: RepairOrderItemUi,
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
     * Runs synchronously with no activeAction check, unlike ActiveWorkLaunchAction, and always
     * uses the issue and item given at construction.
     */
    fun invoke() {
        openIssueWorkEditor(
            selectedIssueForWork = selectedIssueForWork,
            editingIssueLinkedItem = editingIssueLinkedItem,
            issueWorkType = issueWorkType,
            issueWorkDescription = issueWorkDescription,
            issueWorkPrice = issueWorkPrice,
            issueWorkQty = issueWorkQty,
            issueWorkAllowDuplicate = issueWorkAllowDuplicate,
            issueSheetMode = issueSheetMode,
            issue = issue,
            item = item,
        )
    }
}
