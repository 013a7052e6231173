/*
 * Renders the footer of an active repair job: the current total on the left and one primary action
 * button on the right. The button comes from a priority chain of flags, and only the first true
 * condition draws a button; if none holds, only the total shows. Most branches build a
 * click-handler object from the same shared MutableState holders and suspend callbacks this class
 * receives. Those handlers can therefore write status, version, transitions, items and messages
 * back into state the rest of the screen reads. The deliver-close and pending-sync branches draw a
 * disabled button with an empty click lambda instead.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belterix.core.security.GarageAction
import com.belterix.core.security.PermissionEngine
import com.belterix.ui.i18n.BelteRixI18n

import kotlinx.coroutines.CoroutineScope

/**
 * Holds every flag, shared state holder and loader callback the footer branches need, all fixed at
 * construction, so each handler is built from the same references the screen owns.
 */
internal class ActiveWorkFooterContent(
    private val footerStatus: String,
    private val actionBusy: Boolean,
    private val footerAwaitingInvoiceSync: Boolean,
    private val canCollectPaymentFromFooter: Boolean,
    private val invoice: InvoiceUi?,
    private val messageState: MutableState<String>,
    private val i18n: BelteRixI18n,
    private val showCollectPaymentSheetState: MutableState<Boolean>,
    private val canMarkDeliveredFromFooter: Boolean,
    private val canGenerateInvoiceFromFooter: Boolean,
    private val shouldAddChargeBeforeInvoiceFromFooter: Boolean,
    private val showAddLaborSheetState: MutableState<Boolean>,
    private val previewStatusUpper: String,
    private val previewHasRequiredLabor: Boolean,
    private val previewTotalCost: Double,
    private val userRole: String?,
    private val userPermissions: Set<String>,
    private val scheme: ColorScheme,
    private val activeActionState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val repair: RepairOrderUi,
    private val onTransitionStatus: suspend (String, String, Int, String?) -> Unit,
    private val appendEvent: (String) -> Unit,
    private val onJobClosed: () -> Unit,
    private val localStatusState: MutableState<String>,
    private val transitionsState: MutableState<List<RepairTransitionUi>>,
    private val expectedVersionState: MutableState<Int>,
    private val onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
    private val onLoadRepairVersion: suspend (String) -> Int?,
    private val onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
    private val onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    private val repairItemsState: MutableState<List<RepairOrderItemUi>>,
    private val localInvoiceQueuedState: MutableState<Boolean>,
    private val onCreateInvoice: suspend (String) -> Unit,
    private val timeline: SnapshotStateList<TimelineEvent>
) {
    // As an operator, invoke lets a caller render the footer by calling the instance like a
    // composable function.
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The total column takes weight 1f and each button takes 1.25f, so the total gets
            // about 1/2.25 (44%) of the row's remaining width and the button about 56%.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = i18n.t("activeWork.currentTotal"),
                    color = scheme.onSurface,
                    style = MaterialTheme.typography.titleMedium
                )
                // The amount uses a fixed near-black colour, while the label above follows
                // scheme.onSurface.
                Text(
                    text = money(previewTotalCost),
                    color = Color(0xFF111111),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium
                )
            }

            // The primary action follows the stage the job is in.
            if (activeActionState.value == "deliver-close") {
                // This check comes first, so while activeActionState holds "deliver-close" a
                // disabled close button replaces every other action, whatever footerStatus or the
                // other flags say.
                Button(
                    onClick = {},
                    modifier = Modifier.weight(1.25f).height(56.dp),
                    enabled = false
                ) {
                    Text(i18n.t("activeWork.close"))
                }
            } else if (footerStatus == "DELIVERED") {
                // The handler is constructed again on each recomposition, unlike the remembered
                // collect and add-charge handlers; it gets the same state holders, so a close
                // updates local status, transitions, version and items in place.
                val closeClick: () -> Unit = CloseJobLaunch(scope, repair, i18n, onTransitionStatus, appendEvent, onJobClosed, localStatusState, transitionsState, messageState, expectedVersionState, onReconcileRepairOrder, onLoadRepairVersion, onLoadTransitions, onLoadRepairItems, repairItemsState)
                Button(
                    onClick = closeClick,
                    modifier = Modifier.weight(1.25f).height(56.dp),
                    enabled = !actionBusy
                ) {
                    // Only actionBusy disables this button; the label key differs from the close
                    // handler's name, and the text follows the i18n key.
                    Text(i18n.t("activeWork.reconcile"))
                }
            } else if (footerAwaitingInvoiceSync) {
                // Placed before payment collection: while an invoice sync is pending, the disabled
                // pay-pending button shows even if canCollectPaymentFromFooter is also true.
                Button(
                    onClick = {},
                    modifier = Modifier.weight(1.25f).height(56.dp),
                    enabled = false
                ) {
                    Text(i18n.t("activeWork.payPending"))
                }
            } else if (canCollectPaymentFromFooter) {
                // The handler is rebuilt only when invoice, messageState, i18n or the sheet state
                // changes identity. Its work goes through messageState and
                // showCollectPaymentSheetState.
                val collectClick: () -> Unit = remember(invoice, messageState, i18n, showCollectPaymentSheetState) {
                    CollectPaymentAction(invoice, i18n, messageState, showCollectPaymentSheetState)
                }
                // Inside this branch canCollectPaymentFromFooter is always true, so this button is
                // enabled regardless of actionBusy.
                Button(
                    onClick = collectClick,
                    modifier = Modifier.weight(1.25f).height(56.dp),
                    enabled = canCollectPaymentFromFooter
                ) {
                    Text(i18n.t("paymentCollect.title"))
                }
            } else if (canMarkDeliveredFromFooter) {
                // Since canMarkDeliveredFromFooter is true in this branch, this reduces to
                // !actionBusy.
                val markDeliveredEnabled = if (actionBusy) {
                    false
                } else {
                    canMarkDeliveredFromFooter
                }

                // Receives activeActionState along with the status and reload callbacks, which
                // lets the handler share the in-flight action marker that the first branch checks.
                val markDeliveredClick: () -> Unit = CompleteDeliveryAndCloseAction(scope, activeActionState, localStatusState, repair, i18n, onTransitionStatus, appendEvent, onJobClosed, transitionsState, messageState, expectedVersionState, onReconcileRepairOrder, onLoadRepairVersion, onLoadTransitions, onLoadRepairItems, repairItemsState)
                Button(
                    onClick = markDeliveredClick,
                    modifier = Modifier.weight(1.25f).height(56.dp),
                    enabled = markDeliveredEnabled
                ) {
                    Text(i18n.t("activeWork.delivered"))
                }
            } else if (canGenerateInvoiceFromFooter) {
                // Generate-invoice takes precedence over add-charge and the in-progress complete
                // path; enabled is always true inside this branch.
                val generateInvoiceClick: () -> Unit = CreateInvoiceAction(repair, i18n, scope, activeActionState, localInvoiceQueuedState, localStatusState, messageState, onCreateInvoice, timeline, appendEvent, onReconcileRepairOrder, expectedVersionState, onLoadRepairVersion, onLoadTransitions, transitionsState, onLoadRepairItems, repairItemsState)
                Button(
                    onClick = generateInvoiceClick,
                    modifier = Modifier.weight(1.25f).height(56.dp),
                    enabled = canGenerateInvoiceFromFooter
                ) {
                    Text(i18n.t("activeWork.generateInvoice"))
                }
            } else if (shouldAddChargeBeforeInvoiceFromFooter) {
                // Remembered on the sheet state only; the click just opens the add-labor sheet
                // through showAddLaborSheetState.
                val addChargeClick: () -> Unit = remember(showAddLaborSheetState) {
                    ActiveWorkScreenShowAddLaborAction(showAddLaborSheetState)
                }
                Button(
                    onClick = addChargeClick,
                    modifier = Modifier.weight(1.25f).height(56.dp),
                    enabled = true
                ) {
                    Text(i18n.t("activeWork.addCharge"))
                }
            } else if (previewStatusUpper == "IN_PROGRESS") {
                // All five conditions must hold. Example: total 120.0, required labor present and
                // not busy, but no BILLING_CREATE_INVOICE permission leaves the button disabled. A
                // total of 0.0 disables it even with every permission.
                val completeEnabled = activeWorkScreenCanTransition(userRole, userPermissions, previewStatusUpper, transitionsState, "COMPLETED") &&
                    previewHasRequiredLabor &&
                    previewTotalCost > 0.0 &&
                    !actionBusy &&
                    PermissionEngine.can(GarageAction.BILLING_CREATE_INVOICE, userRole, userPermissions)

                // actionBusy is also passed into the handler, besides gating the enabled flag, and
                // the handler gets both the transition and invoice-creation callbacks.
                val completeClick: () -> Unit = ActiveWorkScreenCompleteAndInvoiceAction(actionBusy, scope, localInvoiceQueuedState, activeActionState, repair, i18n, onTransitionStatus, appendEvent, onJobClosed, localStatusState, transitionsState, messageState, expectedVersionState, onReconcileRepairOrder, onLoadRepairVersion, onLoadTransitions, onLoadRepairItems, repairItemsState, onCreateInvoice, timeline)
                Button(
                    onClick = completeClick,
                    modifier = Modifier.weight(1.25f).height(56.dp),
                    enabled = completeEnabled
                ) {
                    // Shares the generate-invoice label with the earlier branch, since this path
                    // also ends in invoice creation.
                    Text(i18n.t("activeWork.generateInvoice"))
                }
            }
        }
    }
}
