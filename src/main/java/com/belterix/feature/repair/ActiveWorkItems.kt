package com.belterix.feature.repair

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belterix.ui.i18n.BelteRixI18n
import com.belterix.ui.i18n.LocalBelteRixI18n
import com.belterix.ui.i18n.localizedPlateNumber
import com.belterix.ui.theme.BelteRixExtendedColors

import kotlinx.coroutines.CoroutineScope

/** The list's title row. */
internal class ActiveWorkHeaderItem(private val i18n: BelteRixI18n, private val scheme: ColorScheme) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        Text(i18n.t("vehicle.activeWork"), color = scheme.primary, fontWeight = FontWeight.SemiBold)
    }
}

/** The vehicle and its job; a tap opens the vehicle's profile. */
internal class ActiveWorkVehicleItem(
    private val vehicle: VehicleUi,
    private val liveRepair: RepairOrderUi,
    private val onOpenVehicleDetails: () -> Unit,
    private val dirty: Int,
    private val dirty2: Int,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        val i18n = LocalBelteRixI18n.current
        Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenVehicleDetails)) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    vehicle.plateNumber.localizedPlateNumber(i18n.currentLanguage),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                Text("${vehicle.make} ${vehicle.model}".trim())
                Text("${i18n.t("vehicle.status")}: ${friendlyRepairStatus(liveRepair.status)}")
                Text("${i18n.t("activeWork.issueComplaint")}: ${liveRepair.complaint}")
            }
        }
    }
}

/** The work the job takes: one button per action. */
internal class ActiveWorkActionsItem(
    private val i18n: BelteRixI18n,
    private val extras: BelteRixExtendedColors,
    private val workActions: List<WorkAction>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(i18n.t("activeWork.addWorkSection"), color = extras.textMuted, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                workActions.forEach { action ->
                    Button(onClick = action.onTap, modifier = Modifier.weight(1f)) {
                        Icon(action.icon, null)
                        Text(action.label, modifier = Modifier.padding(start = 6.dp))
                    }
                }
            }
        }
    }
}

/** The job's other actions (status, mechanic, issue, invoice output). */
internal class ActiveWorkSupportItem(
    private val i18n: BelteRixI18n,
    private val supportActions: List<WorkAction>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            supportActions.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    pair.forEach { action ->
                        OutlinedButton(onClick = action.onTap, modifier = Modifier.weight(1f)) {
                            Icon(action.icon, null)
                            Text(action.label, modifier = Modifier.padding(start = 6.dp))
                        }
                    }
                }
            }
        }
    }
}

/** Where the job stands and its next step. */
internal class ActiveWorkStageItem(private val stage: WorkflowStage, private val scheme: ColorScheme) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(stage.step, color = scheme.primary, style = MaterialTheme.typography.labelMedium)
                Text(stage.title, fontWeight = FontWeight.SemiBold)
                Text(stage.body, color = scheme.onSurfaceVariant)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = stage.onPrimary, enabled = stage.primaryEnabled) { Text(stage.primaryLabel) }
                    val onSecondary = stage.onSecondary
                    if (stage.secondaryLabel != null && onSecondary != null) {
                        OutlinedButton(onClick = onSecondary, enabled = stage.secondaryEnabled) { Text(stage.secondaryLabel) }
                    }
                }
            }
        }
    }
}

/** The payment just collected, with what is still due. */
internal class ActiveWorkPaymentSummaryItem(
    private val invoice: InvoiceUi?,
    private val i18n: BelteRixI18n,
    private val invoicePaid: Double,
    private val paymentSuccessSummary: MutableState<PaymentSuccessSummaryUi?>,
    private val paymentMethod: MutableState<String>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        val summary = paymentSuccessSummary.value
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(summary?.invoiceLabel ?: invoice?.let { friendlyInvoiceLabel(it, i18n) }.orEmpty(), fontWeight = FontWeight.SemiBold)
                Text(i18n.t("activeWork.paid", vars = mapOf("amount" to money(invoicePaid))))
                if (summary != null) {
                    Text("${money(summary.amount)} · ${summary.method.ifBlank { paymentMethod.value }} · ${summary.transactionDateLabel}")
                    Text(i18n.t("activeWork.due", vars = mapOf("amount" to money(summary.remainingDueAmount))))
                }
            }
        }
    }
}

/** The invoice's output and the delivery of the vehicle. */
internal class ActiveWorkBillingItem(
    private val scheme: ColorScheme,
    private val i18n: BelteRixI18n,
    private val invoiceDue: Double,
    private val canMarkDelivered: Boolean,
    private val actionBusy: Boolean,
    private val printableInvoice: InvoiceUi?,
    private val previewInvoiceAction: () -> Unit,
    private val sendWhatsAppInvoiceAction: () -> Unit,
    private val scope: CoroutineScope,
    private val activeAction: MutableState<String?>,
    private val localStatus: MutableState<String>,
    private val repair: RepairOrderUi,
    private val onTransitionStatus: suspend (String, String, Int, String?) -> Unit,
    private val appendEvent: (String) -> Unit,
    private val onJobClosed: () -> Unit,
    private val transitions: MutableState<List<RepairTransitionUi>>,
    private val message: MutableState<String>,
    private val expectedVersion: MutableState<Int>,
    private val onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
    private val onLoadRepairVersion: suspend (String) -> Int?,
    private val onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
    private val onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    private val repairItems: MutableState<List<RepairOrderItemUi>>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(i18n.t("activeWork.billingDelivery"), fontWeight = FontWeight.SemiBold)
                if (printableInvoice != null) {
                    Text(i18n.t("activeWork.due", vars = mapOf("amount" to money(invoiceDue))), color = scheme.onSurfaceVariant)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = previewInvoiceAction, enabled = !actionBusy, content = PreviewInvoiceContent(i18n))
                        OutlinedButton(onClick = sendWhatsAppInvoiceAction, enabled = !actionBusy, content = SendWhatsappContent(i18n))
                    }
                }
                if (canMarkDelivered) {
                    // With money still due the vehicle may leave now and the due be collected later.
                    if (invoiceDue > 0.0) {
                        OutlinedButton(
                            onClick = StagedWorkflowDeliver(this@ActiveWorkBillingItem.scope, repair, i18n, onTransitionStatus, appendEvent, onJobClosed, localStatus, transitions, message, expectedVersion, onReconcileRepairOrder, onLoadRepairVersion, onLoadTransitions, onLoadRepairItems, repairItems),
                            enabled = !actionBusy,
                            content = MarkDeliveredDueLaterContent(i18n),
                        )
                    } else {
                        Button(
                            onClick = CompleteDeliveryAndCloseAction(this@ActiveWorkBillingItem.scope, activeAction, localStatus, repair, i18n, onTransitionStatus, appendEvent, onJobClosed, transitions, message, expectedVersion, onReconcileRepairOrder, onLoadRepairVersion, onLoadTransitions, onLoadRepairItems, repairItems),
                            enabled = !actionBusy,
                        ) { with(ActiveWorkScreenDeliverAndCloseLabel(i18n)) { invoke() } }
                    }
                }
            }
        }
    }
}

/** The job's labour and part lines; a tap edits a line, the delete button asks first. */
internal class ActiveWorkRepairItemsItem(
    private val scheme: ColorScheme,
    private val i18n: BelteRixI18n,
    private val repairItems: MutableState<List<RepairOrderItemUi>>,
    private val extras: BelteRixExtendedColors,
    private val canEditWorkItems: Boolean,
    private val deletingItem: MutableState<RepairOrderItemUi?>,
    private val editingItem: MutableState<RepairOrderItemUi?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(i18n.t("activeWork.workItems"), fontWeight = FontWeight.SemiBold)
            if (repairItems.value.isEmpty()) Text(i18n.t("activeWork.noWorkItems"), color = extras.textMuted)
            repairItems.value.forEach { item ->
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable(enabled = canEditWorkItems) { editingItem.value = item },
                    color = scheme.surfaceVariant,
                    shape = MaterialTheme.shapes.small,
                ) {
                    Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(item.description, fontWeight = FontWeight.SemiBold)
                            Text(
                                "${if (item.type.equals("PART", true)) i18n.t("activeWork.workTypePart") else i18n.t("activeWork.workTypeLabor")} · " +
                                    "${item.quantity} × ${item.unitPrice} = ${item.totalPrice}",
                                color = scheme.onSurfaceVariant,
                            )
                        }
                        if (canEditWorkItems) {
                            TextButton(onClick = { deletingItem.value = item }) { Text(i18n.t("common.delete")) }
                        }
                    }
                }
            }
        }
    }
}

/** One issue's card: its linked work, each opening the editor, and the button that adds work to it. */
@Composable
internal fun ActiveWorkIssueCardContent(
    linkedItems: List<RepairOrderItemUi>,
    i18n: BelteRixI18n,
    scheme: ColorScheme,
    issue: DiagnosisIssueUi,
    scope: CoroutineScope,
    activeAction: MutableState<String?>,
    onUpdateRepairIssue: suspend (String, Int, String, List<DiagnosisIssueUi>) -> Unit,
    repair: RepairOrderUi,
    appendEvent: (String) -> Unit,
    issueInput: MutableState<String>,
    issueDrafts: MutableState<List<DiagnosisIssueUi>>,
    message: MutableState<String>,
    expectedVersion: MutableState<Int>,
    onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    repairItems: MutableState<List<RepairOrderItemUi>>,
    selectedIssueForWork: MutableState<DiagnosisIssueUi?>,
    editingIssueLinkedItem: MutableState<RepairOrderItemUi?>,
    issueWorkType: MutableState<String>,
    issueWorkDescription: MutableState<String>,
    issueWorkPrice: MutableState<String>,
    issueWorkQty: MutableState<String>,
    issueWorkAllowDuplicate: MutableState<Boolean>,
    issueSheetMode: MutableState<UpdateIssueSheetMode?>,
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(issue.issue, fontWeight = FontWeight.SemiBold)
        if (linkedItems.isEmpty()) Text(i18n.t("activeWork.noIssueWorkYet"), color = scheme.onSurfaceVariant)
        linkedItems.forEach { item ->
            val open = ActiveWorkOpenEditor(issue, item, selectedIssueForWork, editingIssueLinkedItem, issueWorkType, issueWorkDescription, issueWorkPrice, issueWorkQty, issueWorkAllowDuplicate, issueSheetMode)
            Text(
                "${item.description} · ${item.quantity} × ${item.unitPrice}",
                modifier = Modifier.fillMaxWidth().clickable { open.invoke() }.padding(vertical = 4.dp),
            )
        }
        val launch = ActiveWorkLaunchAction(scope, activeAction, issue, i18n, onUpdateRepairIssue, repair, appendEvent, issueInput, issueDrafts, message, expectedVersion, onLoadRepairItems, repairItems, selectedIssueForWork, editingIssueLinkedItem, issueWorkType, issueWorkDescription, issueWorkPrice, issueWorkQty, issueWorkAllowDuplicate, issueSheetMode)
        OutlinedButton(onClick = { launch.invoke() }, enabled = activeAction.value == null) {
            ActiveWorkAddButtonText(linkedItems, i18n).invoke(this)
        }
    }
}
