/*
 * Renders the current diagnosis issues for an active repair, each issue in its own card. The
 * column reads issueDrafts on every composition, so replacing that list redraws the cards. For
 * each issue it asks linkedItemsForIssue for that issue's linked repair items. All editing state,
 * the coroutine scope and the update and load callbacks pass unchanged to
 * ActiveWorkIssueCardContent, so every card reads and writes the same holders as the caller. When
 * there are no drafts, a hint text stands in place of the cards.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belterix.ui.i18n.BelteRixI18n
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own; each MutableState field is owned by the caller and shared with every
 * card it draws.
 */
internal class ActiveWorkIssueColumn(
    private val i18n: BelteRixI18n,
    private val scheme: ColorScheme,
    private val issueDrafts: MutableState<List<DiagnosisIssueUi>>,
    private val linkedItemsForIssue: (String?) -> List<RepairOrderItemUi>,
    private val scope: CoroutineScope,
    private val activeAction: MutableState<String?>,
    private val onUpdateRepairIssue: suspend (
        orderId: String,
        expectedVersion: Int,
        id: String,
        issues: List<DiagnosisIssueUi>,
    ) -> Unit,
    private val repair: RepairOrderUi,
    private val appendEvent: (String) -> Unit,
    private val issueInput: MutableState<String>,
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
    @Composable fun invoke(
        cardScope: ColumnScope,
    ) {
        // Padding of 14 dp and spacing of 10 dp separate the heading, the hint and the issue
        // cards.
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The heading always shows, even when the list below is empty.
            androidx.compose.material3.Text(
                text = i18n.t("activeWork.currentIssues"),
                color = scheme.onSurface,
                fontWeight = FontWeight.SemiBold,
            )
            // An empty draft list shows the translated issue-required hint instead of any card.
            if (issueDrafts.value.isEmpty()) {
                androidx.compose.material3.Text(
                    text = i18n.t("activeWork.issueRequired"),
                    color = scheme.onSurfaceVariant,
                )
            } else {
                issueDrafts.value.forEach { issue ->
                    val linkedItems = linkedItemsForIssue(issue.id)
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = scheme.surface),
                    ) {
                        // Arguments go by position, so their order must match the parameter list
                        // of ActiveWorkIssueCardContent. Swapping two holders of the same type,
                        // such as issueWorkType and issueWorkDescription, would still compile but
                        // mix up the fields.
                        ActiveWorkIssueCardContent(
                            linkedItems,
                            i18n,
                            scheme,
                            issue,
                            scope,
                            activeAction,
                            onUpdateRepairIssue,
                            repair,
                            appendEvent,
                            issueInput,
                            issueDrafts,
                            message,
                            expectedVersion,
                            onLoadRepairItems,
                            repairItems,
                            selectedIssueForWork,
                            editingIssueLinkedItem,
                            issueWorkType,
                            issueWorkDescription,
                            issueWorkPrice,
                            issueWorkQty,
                            issueWorkAllowDuplicate,
                            issueSheetMode,
                        )
                    }
                }
            }
        }
    }
}
