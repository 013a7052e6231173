/*
 * Builds the items of the vehicle profile screen's lazy list from values captured at construction,
 * and is applied as a function to a LazyListScope. A header item comes first. An item for missing
 * profile fields follows when any field is missing and enrichment is allowed. Next come items
 * chosen by the selected station tab, and an action message item comes last when a message is set.
 * The MutableState fields are handed on to the item composables as the same state objects, so the
 * tab, the dialog and sheet flags, the form inputs and the message are shared with those items.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableState

import com.belterix.ui.i18n.BelteRixI18n

import kotlinx.coroutines.CoroutineScope

internal class VehicleProfileScreenLazyColumnContent(
    private val missingFields: MissingVehicleProfileFields,
    private val canEnrichProfile: Boolean,
    private val selectedRepair: RepairOrderUi?,
    private val dueInvoices: List<InvoiceUi>,
    private val vehicle: VehicleUi,
    private val showVehicleInfoDialog: MutableState<Boolean>,
    private val dirty: Int,
    private val scheme: ColorScheme,
    private val i18n: BelteRixI18n,
    private val selectedStationTab: MutableState<VehicleStationTab>,
    private val enrichOwnerName: MutableState<String>,
    private val customer: CustomerUi?,
    private val enrichOwnerPhone: MutableState<String>,
    private val enrichPlateNumber: MutableState<String>,
    private val enrichMake: MutableState<String>,
    private val enrichModel: MutableState<String>,
    private val enrichYear: MutableState<String>,
    private val editAllProfileFields: MutableState<Boolean>,
    private val enrichErrorMessage: MutableState<String?>,
    private val showEnrichProfileDialog: MutableState<Boolean>,
    private val totalVisits: Int,
    private val totalDue: Double,
    private val totalCollections: Double,
    private val workflowState: VehicleWorkflowState,
    private val canStartOrContinue: Boolean,
    private val startJobIssue: MutableState<String>,
    private val startJobFilterKey: MutableState<String>,
    private val startJobPresetError: MutableState<String?>,
    private val showStartJobSheet: MutableState<Boolean>,
    private val onOpenActiveWork: (String, String) -> Unit,
    private val dirty3: Int,
    private val checkInEditorRepairId: MutableState<String>,
    private val checkInOdometer: MutableState<String>,
    private val checkInBodyCondition: MutableState<String>,
    private val checkInColor: MutableState<String>,
    private val checkInOthers: MutableState<String>,
    private val canCollectPayment: Boolean,
    private val selectedDueInvoiceId: MutableState<String?>,
    private val showCollectDueSheet: MutableState<Boolean>,
    private val historyEntries: List<VehicleHistoryEntryUi>,
    private val scope: CoroutineScope,
    private val onPrintInvoice: suspend (String) -> Unit,
    private val actionMessage: MutableState<String?>,
    private val partConsumptionGroups: List<VehiclePartConsumptionGroupUi>,
) : Function1<LazyListScope, Unit> {
    // Items are added in a fixed order to the scope passed in; nothing is returned or kept from
    // it.
    override fun invoke(lazyColumn: LazyListScope) {
        // The header is always the first item, whichever tab is selected.
        lazyColumn.item {
            VehicleHeaderItem(
                vehicle,
                showVehicleInfoDialog,
                dirty,
                scheme,
                i18n,
                selectedStationTab,
            )
        }
        // Both conditions must hold, so missing fields alone add no enrichment item when
        // canEnrichProfile is false.
        if (missingFields.hasAny && canEnrichProfile) {
            lazyColumn.item {
                VehicleProfileMissingFieldsItem(
                    missingFields,
                    enrichOwnerName,
                    customer,
                    enrichOwnerPhone,
                    enrichPlateNumber,
                    vehicle,
                    enrichMake,
                    enrichModel,
                    enrichYear,
                    editAllProfileFields,
                    enrichErrorMessage,
                    showEnrichProfileDialog,
                    selectedStationTab,
                )
            }
        }
        // The tab is read once for each build. OVERVIEW gets stats, the primary station action,
        // optional check-in and due items, and visit history. HISTORY gets only the visit history
        // card, PARTS gets only parts consumption, and any other value adds nothing between the
        // header and the message.
        val tab = selectedStationTab.value
        when (tab) {
            VehicleStationTab.OVERVIEW -> {
                lazyColumn.item {
                    VehicleFinancialStatsItem(totalVisits, totalDue, totalCollections)
                }
                lazyColumn.item {
                    VehicleStationPrimaryItem(
                        workflowState,
                        canStartOrContinue,
                        selectedRepair,
                        startJobIssue,
                        startJobFilterKey,
                        startJobPresetError,
                        showStartJobSheet,
                        onOpenActiveWork,
                        vehicle,
                    )
                }
                // Check-in history needs a selected repair order, so with none it is left out.
                if (selectedRepair != null) {
                    lazyColumn.item {
                        with(CheckInHistoryItem(
                            selectedRepair,
                            checkInEditorRepairId,
                            checkInOdometer,
                            checkInBodyCondition,
                            checkInColor,
                            checkInOthers,
                        )) { invoke() }
                    }
                }
                // The due collection item appears only when at least one invoice is due; an empty
                // list omits it.
                if (!dueInvoices.isEmpty()) {
                    lazyColumn.item {
                        with(VehicleDueCollectionItem(
                            totalDue,
                            dueInvoices,
                            canCollectPayment,
                            selectedDueInvoiceId,
                            showCollectDueSheet,
                        )) { invoke() }
                    }
                }
                // Visit history is added on the overview tab even when historyEntries is empty.
                lazyColumn.item {
                    with(VisitHistoryItem(
                        historyEntries,
                        scope,
                        onPrintInvoice,
                        i18n,
                        actionMessage,
                    )) { invoke() }
                }
            }
            // The history tab uses the card directly with a fixed title and false as its third
            // argument. Printing is wrapped in a PrintInvoiceHandler built from the same scope,
            // print callback, i18n and message state as the overview's visit history.
            VehicleStationTab.HISTORY -> {
                lazyColumn.item {
                    VisitHistoryCard(
                        "VISIT HISTORY & INVOICES",
                        historyEntries,
                        false,
                        PrintInvoiceHandler(
                            scope,
                            onPrintInvoice,
                            i18n,
                            actionMessage,
                        ),
                    )
                }
            }
            // The parts tab lists only the consumption groups; the stats, the station action and
            // the due items are not shown here.
            VehicleStationTab.PARTS -> {
                lazyColumn.item {
                    VehiclePartsConsumptionBlock(partConsumptionGroups)
                }
            }
            else -> {
            }
        }
        // A null or blank message adds no item, so a message of only spaces stays hidden. Placed
        // after the tab branch, it always follows that branch's content.
        if (!actionMessage.value.isNullOrBlank()) {
            lazyColumn.item {
                ActionMessageItem(scheme, actionMessage)
            }
        }
    }
}
