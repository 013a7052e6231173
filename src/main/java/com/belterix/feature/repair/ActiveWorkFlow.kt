/*
 * Carries out the active-work actions on one repair order: status moves, invoicing, labour lines,
 * the issue list, the payment sheet and the invoice PDF. Every function works on state holders
 * owned by the caller: localStatus mirrors the job's status, expectedVersion is the version sent
 * with each write, transitions lists the moves the store allows, and message shows the latest
 * outcome. activeAction serves as a busy marker, and completeJob, completeDeliveryAndClose and
 * generateInvoice return early while it is set and clear it in finally. After a write,
 * reconcileRepairForWork pulls status, version and transitions back from the store, either inline
 * or through refreshRepairUiInBackground.
 */
package com.belterix.feature.repair

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.FileProvider

import com.belterix.core.security.GarageAction
import com.belterix.core.security.PermissionEngine
import com.belterix.ui.i18n.BelteRixI18n

import java.io.File
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Moves the repair to [targetStatus] at the expected version, then re-reads the order, its
 * version, transitions and items. A CLOSED job leaves the screen through [onJobClosed].
 * Returns false when the transition failed; the message row then says why.
 */
internal suspend fun activeWorkScreenTransition(
    repair: RepairOrderUi,
    i18n: BelteRixI18n,
    onTransitionStatus: suspend (String, String, Int, String?) -> Unit,
    appendEvent: (String) -> Unit,
    onJobClosed: () -> Unit,
    localStatus: MutableState<String>,
    transitions: MutableState<List<RepairTransitionUi>>,
    message: MutableState<String>,
    expectedVersion: MutableState<Int>,
    scope: CoroutineScope,
    onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
    onLoadRepairVersion: suspend (String) -> Int?,
    onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
    onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    repairItems: MutableState<List<RepairOrderItemUi>>,
    targetStatus: String,
    note: String?,
): Boolean {
    // A failure returns before any local state changes, so the status, timeline and version stay
    // as they were.
    try {
        onTransitionStatus(repair.id, targetStatus, expectedVersion.value, note)
    } catch (error: Throwable) {
        message.value = error.message ?: i18n.t("vehicle.unableStatus")
        return false
    }
    // Local status moves at once so the screen reflects the change; the reconcile below may
    // overwrite it with the stored status.
    localStatus.value = targetStatus
    appendEvent("${friendlyRepairStatus(targetStatus)}: $note")
    message.value = i18n.t("activeWork.workflowUpdated")
    // A closed job returns before any re-read, since the screen is being left through onJobClosed.
    if (targetStatus == "CLOSED") {
        onJobClosed()
        return true
    }
    // Runs inline, so the caller waits for it, but any failure here is swallowed and the
    // transition still reports true.
    runCatching {
        reconcileRepairForWork(repair, onReconcileRepairOrder, expectedVersion, localStatus, onLoadRepairVersion, onLoadTransitions, transitions)
        repairItems.value = onLoadRepairItems(repair.id)
    }
    return true
}

/** Marks the work done: the job goes to COMPLETED, ready for pickup. */
internal suspend fun completeJob(
    activeAction: MutableState<String?>,
    localStatus: MutableState<String>,
    repair: RepairOrderUi,
    i18n: BelteRixI18n,
    onTransitionStatus: suspend (String, String, Int, String?) -> Unit,
    appendEvent: (String) -> Unit,
    onJobClosed: () -> Unit,
    transitions: MutableState<List<RepairTransitionUi>>,
    message: MutableState<String>,
    expectedVersion: MutableState<Int>,
    scope: CoroutineScope,
    onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
    onLoadRepairVersion: suspend (String) -> Int?,
    onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
    onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    repairItems: MutableState<List<RepairOrderItemUi>>,
) {
    // A second tap while any action is running does nothing.
    if (activeAction.value != null) return
    activeAction.value = "complete-job"
    try {
        // The Boolean result is ignored, since the message row already says whether the move
        // worked.
        activeWorkScreenTransition(repair, i18n, onTransitionStatus, appendEvent, onJobClosed, localStatus, transitions, message, expectedVersion, scope, onReconcileRepairOrder, onLoadRepairVersion, onLoadTransitions, onLoadRepairItems, repairItems, "COMPLETED", "Ready for pickup from active work")
    } finally {
        activeAction.value = null
    }
}

/** Delivers the vehicle and closes the job; the close runs only once the delivery went through. */
internal suspend fun completeDeliveryAndClose(
    activeAction: MutableState<String?>,
    localStatus: MutableState<String>,
    repair: RepairOrderUi,
    i18n: BelteRixI18n,
    onTransitionStatus: suspend (String, String, Int, String?) -> Unit,
    appendEvent: (String) -> Unit,
    onJobClosed: () -> Unit,
    transitions: MutableState<List<RepairTransitionUi>>,
    message: MutableState<String>,
    expectedVersion: MutableState<Int>,
    scope: CoroutineScope,
    onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
    onLoadRepairVersion: suspend (String) -> Int?,
    onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
    onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    repairItems: MutableState<List<RepairOrderItemUi>>,
) {
    if (activeAction.value != null) return
    activeAction.value = "deliver-close"
    try {
        // Short-circuits: when the job is already DELIVERED locally no delivery move is sent and
        // it goes straight to CLOSED; a failed delivery yields false, so no close is attempted.
        val delivered = localStatus.value == "DELIVERED" ||
            activeWorkScreenTransition(repair, i18n, onTransitionStatus, appendEvent, onJobClosed, localStatus, transitions, message, expectedVersion, scope, onReconcileRepairOrder, onLoadRepairVersion, onLoadTransitions, onLoadRepairItems, repairItems, "DELIVERED", "Delivered from active work")
        if (delivered) {
            // A successful CLOSED move calls onJobClosed inside activeWorkScreenTransition.
            activeWorkScreenTransition(repair, i18n, onTransitionStatus, appendEvent, onJobClosed, localStatus, transitions, message, expectedVersion, scope, onReconcileRepairOrder, onLoadRepairVersion, onLoadTransitions, onLoadRepairItems, repairItems, "CLOSED", "Closed after delivery confirmation")
        }
    } finally {
        activeAction.value = null
    }
}

/** Queues the invoice for the repair and refreshes the job around it. */
internal fun generateInvoice(
    repair: RepairOrderUi,
    i18n: BelteRixI18n,
    scope: CoroutineScope,
    activeAction: MutableState<String?>,
    localInvoiceQueued: MutableState<Boolean>,
    localStatus: MutableState<String>,
    message: MutableState<String>,
    onCreateInvoice: suspend (String) -> Unit,
    timeline: SnapshotStateList<TimelineEvent>,
    appendEvent: (String) -> Unit,
    onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
    expectedVersion: MutableState<Int>,
    onLoadRepairVersion: suspend (String) -> Int?,
    onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
    transitions: MutableState<List<RepairTransitionUi>>,
    onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    repairItems: MutableState<List<RepairOrderItemUi>>,
) {
    // The local queued flag allows one invoice per screen instance, even after activeAction is
    // cleared again.
    if (activeAction.value != null || localInvoiceQueued.value) return
    // UNDISPATCHED runs the body at once in the calling thread up to its first suspension, so
    // activeAction is set before this function returns and a quick second call sees it.
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
        activeAction.value = "generate-invoice"
        try {
            onCreateInvoice(repair.id)
            // Reached only when onCreateInvoice returns without throwing; on failure neither the
            // flag nor the status changes.
            localInvoiceQueued.value = true
            localStatus.value = "INVOICED"
            // Skips the event if the timeline already holds that exact text, so repeated runs do
            // not add duplicates.
            if (timeline.none { it.text == "Invoice generated" }) appendEvent("Invoice generated")
            message.value = i18n.t("activeWork.invoiceGenerated")
            // Launched separately, so the finally below clears activeAction without waiting for
            // the re-read.
            refreshRepairUiInBackground(repair, scope, onReconcileRepairOrder, expectedVersion, localStatus, onLoadRepairVersion, onLoadTransitions, transitions, onLoadRepairItems, repairItems)
        } catch (error: Throwable) {
            message.value = error.message ?: i18n.t("activeWork.unableGenerateInvoice")
        } finally {
            activeAction.value = null
        }
    }
}

/** Completes the work, then generates the invoice once the job is COMPLETED. */
internal fun completeWorkAndGenerateInvoice(
    actionBusy: Boolean,
    scope: CoroutineScope,
    localInvoiceQueued: MutableState<Boolean>,
    activeAction: MutableState<String?>,
    repair: RepairOrderUi,
    i18n: BelteRixI18n,
    onTransitionStatus: suspend (String, String, Int, String?) -> Unit,
    appendEvent: (String) -> Unit,
    onJobClosed: () -> Unit,
    localStatus: MutableState<String>,
    transitions: MutableState<List<RepairTransitionUi>>,
    message: MutableState<String>,
    expectedVersion: MutableState<Int>,
    onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
    onLoadRepairVersion: suspend (String) -> Int?,
    onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
    onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    repairItems: MutableState<List<RepairOrderItemUi>>,
    onCreateInvoice: suspend (String) -> Unit,
    timeline: SnapshotStateList<TimelineEvent>,
) {
    if (actionBusy) return
    scope.launch {
        // Suspends until the move and its inline re-read finish; the finally inside completeJob
        // has cleared activeAction by the time it returns.
        completeJob(activeAction, localStatus, repair, i18n, onTransitionStatus, appendEvent, onJobClosed, transitions, message, expectedVersion, scope, onReconcileRepairOrder, onLoadRepairVersion, onLoadTransitions, onLoadRepairItems, repairItems)
        // Checks the status as it stands after the re-read: a failed move, or a stored status
        // other than COMPLETED, skips the invoice.
        if (localStatus.value == "COMPLETED") {
            // activeAction is already null here, so generateInvoice's own busy guard lets it
            // through.
            generateInvoice(repair, i18n, scope, activeAction, localInvoiceQueued, localStatus, message, onCreateInvoice, timeline, appendEvent, onReconcileRepairOrder, expectedVersion, onLoadRepairVersion, onLoadTransitions, transitions, onLoadRepairItems, repairItems)
        }
    }
}

/**
 * Work is recorded only on a job in progress: a job that has not started is moved to IN_PROGRESS
 * first. Returns false, with the hint in the message row, when the job can't be started.
 */
internal suspend fun ensureRepairInProgressBeforeWork(
    repair: RepairOrderUi,
    onTransitionStatus: suspend (String, String, Int, String?) -> Unit,
    appendEvent: (String) -> Unit,
    i18n: BelteRixI18n,
    onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
    expectedVersion: MutableState<Int>,
    localStatus: MutableState<String>,
    onLoadRepairVersion: suspend (String) -> Int?,
    onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
    transitions: MutableState<List<RepairTransitionUi>>,
    message: MutableState<String>,
): Boolean {
    // Matched without regard to case, so a status read as "in_progress" also counts as started.
    if (localStatus.value.equals("IN_PROGRESS", ignoreCase = true)) return true
    // Transitions load only when none are cached; a stale non-empty list is used as it is.
    if (transitions.value.isEmpty()) transitions.value = onLoadTransitions(repair.id)
    // Requires an allowed move to IN_PROGRESS; without one the hint goes to the message row and
    // nothing is written.
    if (transitions.value.none { it.toStatus.equals("IN_PROGRESS", ignoreCase = true) && it.allowed }) {
        message.value = i18n.t("activeWork.startRepairHint")
        return false
    }
    // Unlike activeWorkScreenTransition, a failure here is not caught and reaches the caller.
    onTransitionStatus(repair.id, "IN_PROGRESS", expectedVersion.value, null)
    localStatus.value = "IN_PROGRESS"
    appendEvent("Work started")
    // Re-read inline so expectedVersion is current before the caller writes its own change.
    reconcileRepairForWork(repair, onReconcileRepairOrder, expectedVersion, localStatus, onLoadRepairVersion, onLoadTransitions, transitions)
    return true
}

/** Re-reads the job and its items in [scope] without holding up the caller; failures are left to the next read. */
internal fun refreshRepairUiInBackground(
    repair: RepairOrderUi,
    scope: CoroutineScope,
    onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
    expectedVersion: MutableState<Int>,
    localStatus: MutableState<String>,
    onLoadRepairVersion: suspend (String) -> Int?,
    onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
    transitions: MutableState<List<RepairTransitionUi>>,
    onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    repairItems: MutableState<List<RepairOrderItemUi>>,
) {
    // Not awaited; runCatching discards any failure, leaving the states as they were until a later
    // read.
    scope.launch {
        runCatching {
            reconcileRepairForWork(repair, onReconcileRepairOrder, expectedVersion, localStatus, onLoadRepairVersion, onLoadTransitions, transitions)
            repairItems.value = onLoadRepairItems(repair.id)
        }
    }
}

/** Syncs the job, then takes its status, version and allowed transitions as they now stand. */
internal suspend fun reconcileRepairForWork(
    repair: RepairOrderUi,
    onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
    expectedVersion: MutableState<Int>,
    localStatus: MutableState<String>,
    onLoadRepairVersion: suspend (String) -> Int?,
    onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
    transitions: MutableState<List<RepairTransitionUi>>,
) {
    // A null result leaves localStatus alone; otherwise the status is uppercased so comparisons
    // with values such as "COMPLETED" match.
    onReconcileRepairOrder(repair.id)?.let { localStatus.value = it.status.uppercase() }
    refreshExpectedRepairVersion(repair, onLoadRepairVersion, expectedVersion)
    transitions.value = onLoadTransitions(repair.id)
}

/** Takes the stored version of the job, so the next write sends the current one. */
internal suspend fun refreshExpectedRepairVersion(
    repair: RepairOrderUi,
    onLoadRepairVersion: suspend (String) -> Int?,
    expectedVersion: MutableState<Int>,
) {
    // A null version keeps the previous expected version.
    onLoadRepairVersion(repair.id)?.let { expectedVersion.value = it }
}

/**
 * Saves the issue list with the typed issue added to it. Returns false, with the message set,
 * when there is no issue to save.
 */
internal suspend fun persistIssueDrafts(
    i18n: BelteRixI18n,
    onUpdateRepairIssue: suspend (String, Int, String, List<DiagnosisIssueUi>) -> Unit,
    repair: RepairOrderUi,
    appendEvent: (String) -> Unit,
    scope: CoroutineScope,
    issueInput: MutableState<String>,
    issueDrafts: MutableState<List<DiagnosisIssueUi>>,
    message: MutableState<String>,
    expectedVersion: MutableState<Int>,
    onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    repairItems: MutableState<List<RepairOrderItemUi>>,
): Boolean {
    // The typed text joins the drafts as a new issue with no id, then every issue with a null or
    // blank id gets a fresh UUID; for example, drafts [A with id x] plus typed "noise" become [A
    // x, noise with a new UUID].
    val typed = issueInput.value.trim()
    val drafts = (issueDrafts.value + listOfNotNull(typed.takeIf { it.isNotBlank() }?.let { DiagnosisIssueUi(null, it) }))
        .map { if (it.id.isNullOrBlank()) it.copy(id = UUID.randomUUID().toString()) else it }
    // Empty only when there were no drafts and nothing but spaces was typed.
    if (drafts.isEmpty()) {
        message.value = i18n.t("activeWork.issueRequired")
        return false
    }
    // The version sent is then raised by one locally rather than re-read from the store.
    onUpdateRepairIssue(repair.id, expectedVersion.value, repair.complaint, drafts)
    expectedVersion.value += 1
    issueDrafts.value = drafts
    issueInput.value = ""
    repairItems.value = onLoadRepairItems(repair.id)
    // The timeline gets an entry only when something was typed, but the message is set in every
    // success case.
    if (typed.isNotBlank()) appendEvent(i18n.t("activeWork.issueUpdated"))
    message.value = i18n.t("activeWork.issueUpdated")
    return true
}

/** Opens the work editor for [issue]: on [item] when one is given, else on a new labour line. */
internal fun openIssueWorkEditor(
    selectedIssueForWork: MutableState<DiagnosisIssueUi?>,
    editingIssueLinkedItem: MutableState<RepairOrderItemUi?>,
    issueWorkType: MutableState<String>,
    issueWorkDescription: MutableState<String>,
    issueWorkPrice: MutableState<String>,
    issueWorkQty: MutableState<String>,
    issueWorkAllowDuplicate: MutableState<Boolean>,
    issueSheetMode: MutableState<UpdateIssueSheetMode?>,
    issue: DiagnosisIssueUi,
    item: RepairOrderItemUi? = null,
) {
    // With an item the fields take its type, description, price and quantity; without one they
    // default to LABOR, the issue text, an empty price and quantity "1".
    selectedIssueForWork.value = issue
    editingIssueLinkedItem.value = item
    issueWorkType.value = item?.type ?: "LABOR"
    issueWorkDescription.value = item?.description ?: issue.issue
    issueWorkPrice.value = item?.unitPrice.orEmpty()
    issueWorkQty.value = item?.quantity ?: "1"
    // Reset on every opening, so an earlier choice to allow a duplicate never carries over to
    // another issue.
    issueWorkAllowDuplicate.value = false
    issueSheetMode.value = UpdateIssueSheetMode.WORK_EDITOR
}

/** Records one labour line on the job, started first if it is not in progress yet. */
internal class AddLaborItemAction(
    private val onCreateRepairItem: suspend (String, Int, String, String?, String, String, Double, Double) -> Unit,
    private val repair: RepairOrderUi,
    private val quantity: Double,
    private val unitPrice: Double,
    private val onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    private val appendEvent: (String) -> Unit,
    private val i18n: BelteRixI18n,
    private val activeAction: MutableState<String?>,
    private val onTransitionStatus: suspend (String, String, Int, String?) -> Unit,
    private val onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
    private val expectedVersion: MutableState<Int>,
    private val localStatus: MutableState<String>,
    private val onLoadRepairVersion: suspend (String) -> Int?,
    private val onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
    private val transitions: MutableState<List<RepairTransitionUi>>,
    private val message: MutableState<String>,
    private val laborDescription: MutableState<String>,
    private val repairItems: MutableState<List<RepairOrderItemUi>>,
    private val scope: CoroutineScope,
    private val showAddLaborSheet: MutableState<Boolean>,
) {
    /**
     * Sets the busy marker without first checking it, unlike the other work actions.
     */
    suspend fun addItem() {
        activeAction.value = "add-labor"
        try {
            val ready = ensureRepairInProgressBeforeWork(
                repair = repair, onTransitionStatus = onTransitionStatus, appendEvent = appendEvent, i18n = i18n,
                onReconcileRepairOrder = onReconcileRepairOrder, expectedVersion = expectedVersion, localStatus = localStatus,
                onLoadRepairVersion = onLoadRepairVersion, onLoadTransitions = onLoadTransitions, transitions = transitions,
                message = message,
            )
            // Returning here still runs finally, which clears activeAction; the message row
            // already holds the start hint.
            if (!ready) return
            val description = laborDescription.value.trim()
            // Reads expectedVersion only after the start step, which may have refreshed it.
            onCreateRepairItem(repair.id, expectedVersion.value, "LABOR", null, "", description, quantity, unitPrice)
            // The item list is re-read inline so the new line shows at once; the full re-read then
            // follows in the background.
            repairItems.value = onLoadRepairItems(repair.id)
            refreshRepairUiInBackground(repair, scope, onReconcileRepairOrder, expectedVersion, localStatus, onLoadRepairVersion, onLoadTransitions, transitions, onLoadRepairItems, repairItems)
            // The sheet closes and the description clears only on success; after an error both
            // stay so the user can try again.
            showAddLaborSheet.value = false
            laborDescription.value = ""
            appendEvent("$description added")
            message.value = i18n.t("activeWork.laborCostAdded")
        } catch (error: Throwable) {
            message.value = error.message ?: i18n.t("activeWork.unableAddLabor")
        } finally {
            activeAction.value = null
        }
    }
}

/** Opens the payment sheet once the invoice exists. */
internal fun collectPayment(
    invoice: InvoiceUi?,
    i18n: BelteRixI18n,
    message: MutableState<String>,
    showCollectPaymentSheet: MutableState<Boolean>,
) {
    // Without an invoice the sheet stays closed and only the hint is shown.
    if (invoice == null) {
        message.value = i18n.t("activeWork.invoiceNotReady")
        return
    }
    showCollectPaymentSheet.value = true
}

/** Whether the user may move the job from [statusUpper] to [targetStatus] now. */
internal fun activeWorkScreenCanTransition(
    userRole: String?,
    userPermissions: Set<String>,
    statusUpper: String,
    transitions: MutableState<List<RepairTransitionUi>>,
    targetStatus: String,
): Boolean =
    statusUpper != targetStatus &&
        PermissionEngine.can(GarageAction.REPAIR_CHANGE_STATUS, userRole, userPermissions) &&
        transitions.value.any { it.toStatus.equals(targetStatus, ignoreCase = true) && it.allowed }

/** Makes the invoice's PDF in [scope] and hands the file to [onReadyFile]. */
internal fun launchPdf(
    scope: CoroutineScope,
    onGenerateInvoicePdf: suspend (String) -> File,
    invoice: InvoiceUi,
    appendEvent: (String) -> Unit,
    i18n: BelteRixI18n,
    messageState: MutableState<String>,
    successMessage: String,
    onReadyFile: (File) -> Unit,
) {
    // Failures in making the file, in onReadyFile or in the event text all land in the catch and
    // set the message.
    scope.launch {
        try {
            // onReadyFile receives the file before the timeline and message are updated.
            onReadyFile(onGenerateInvoicePdf(invoice.id))
            appendEvent("${friendlyInvoiceLabel(invoice, i18n)} $successMessage")
            messageState.value = i18n.t("activeWork.invoiceReadyShare")
        } catch (error: Throwable) {
            messageState.value = error.message ?: i18n.t("activeWork.unablePreviewInvoice")
        }
    }
}

/** A content URI for [file] through the app's FileProvider, readable by the app that gets it. */
internal fun openPdfUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
