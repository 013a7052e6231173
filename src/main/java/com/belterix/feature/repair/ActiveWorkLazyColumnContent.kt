/*
 * Turns a set of screen values into the ordered rows of a lazy column for an active repair job,
 * acting as a function applied to a LazyListScope. Each row is a small wrapper class built inside
 * its own item block and invoked with that item's scope. The header and vehicle rows always
 * appear, and the rest depend on list emptiness, boolean flags and the current message. The
 * MutableState values are handed to the rows by reference, so when a row writes one, such as the
 * message, other rows and the caller read the new value.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableState

import com.belterix.ui.i18n.BelteRixI18n
import com.belterix.ui.theme.BelteRixExtendedColors

import kotlinx.coroutines.CoroutineScope

/**
 * Holds every input of every row. The class keeps no state of its own beyond these constructor
 * values and decides only which rows exist and in what order.
 */
internal class ActiveWorkLazyColumnContent(
    private val workActions: List<WorkAction>,
    private val supportActions: List<WorkAction>,
    private val showInlineStageCard: Boolean,
    private val showPaymentSummaryCard: Boolean,
    private val showBillingActionsCard: Boolean,
    private val i18n: BelteRixI18n,
    private val scheme: ColorScheme,
    private val vehicle: VehicleUi,
    private val liveRepair: RepairOrderUi,
    private val onOpenVehicleDetails: () -> Unit,
    private val dirty: Int,
    private val dirty2: Int,
    private val extras: BelteRixExtendedColors,
    private val stagedWorkflow: WorkflowStage,
    private val invoice: InvoiceUi?,
    private val invoicePaid: Double,
    private val paymentSuccessSummary: MutableState<PaymentSuccessSummaryUi?>,
    private val paymentMethod: MutableState<String>,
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
    private val canEditWorkItems: Boolean,
    private val deletingItem: MutableState<RepairOrderItemUi?>,
    private val editingItem: MutableState<RepairOrderItemUi?>,
) : (LazyListScope) -> Unit {
    // Adds rows with item calls that give no key, so rows are identified by position, and a row
    // inserted or removed earlier shifts the ones after it.
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item { ActiveWorkHeaderItem(i18n, scheme).invoke(this) }
        lazyColumn.item {
            ActiveWorkVehicleItem(vehicle, liveRepair, onOpenVehicleDetails, dirty, dirty2).invoke(this)
        }
        // An empty action list produces no row at all rather than an empty card.
        if (workActions.isNotEmpty()) {
            lazyColumn.item { ActiveWorkActionsItem(i18n, extras, workActions).invoke(this) }
        }
        if (supportActions.isNotEmpty()) {
            lazyColumn.item { ActiveWorkSupportItem(i18n, supportActions).invoke(this) }
        }
        if (showInlineStageCard) {
            lazyColumn.item { ActiveWorkStageItem(stagedWorkflow, scheme).invoke(this) }
        }
        if (showPaymentSummaryCard) {
            lazyColumn.item {
                ActiveWorkPaymentSummaryItem(
                    invoice,
                    i18n,
                    invoicePaid,
                    paymentSuccessSummary,
                    paymentMethod,
                ).invoke(this)
            }
        }
        // The billing row is the only row given the transition callback and the reload functions
        // for version, transitions and items, along with the states those values belong to.
        if (showBillingActionsCard) {
            lazyColumn.item {
                ActiveWorkBillingItem(
                    scheme,
                    i18n,
                    invoiceDue,
                    canMarkDelivered,
                    actionBusy,
                    printableInvoice,
                    previewInvoiceAction,
                    sendWhatsAppInvoiceAction,
                    scope,
                    activeAction,
                    localStatus,
                    repair,
                    onTransitionStatus,
                    appendEvent,
                    onJobClosed,
                    transitions,
                    message,
                    expectedVersion,
                    onReconcileRepairOrder,
                    onLoadRepairVersion,
                    onLoadTransitions,
                    onLoadRepairItems,
                    repairItems,
                ).invoke(this)
            }
        }
        // Repair items show only when the payment summary is hidden, so the two never appear
        // together. For example, with no actions, no stage or billing card, the summary hidden and
        // a blank message, the column has exactly three rows: header, vehicle and items.
        if (!showPaymentSummaryCard) {
            lazyColumn.item {
                ActiveWorkRepairItemsItem(
                    scheme,
                    i18n,
                    repairItems,
                    extras,
                    canEditWorkItems,
                    deletingItem,
                    editingItem,
                ).invoke(this)
            }
        }
        // The message row is added only for non-blank text, so an empty or whitespace-only message
        // takes no space.
        if (!message.value.isNullOrBlank()) {
            lazyColumn.item { ActiveWorkMessageItem(scheme, message).invoke(this) }
        }
    }
}
