package com.belterix.feature.dashboard

import com.belterix.domain.voice.VoiceLogSummary
import com.belterix.feature.inventory.InventoryPartUi
import com.belterix.feature.inventory.InventoryTransactionUi
import com.belterix.feature.repair.CustomerUi
import com.belterix.feature.repair.InvoiceUi
import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.VehicleUi
import com.belterix.feature.repair.WorkflowMode
import com.belterix.feature.repair.WorkshopType
import com.belterix.ui.i18n.AppLanguage
import com.belterix.ui.theme.ThemeMode

/**
 * All fields are val, so changes go through copy(), and data-class equality compares every field,
 * including whole lists. Only workshopType (AUTO) and the shell chrome's notifications, serverSyncing
 * and hasInternetAccess have defaults, so every other field must be
 * passed. Conflict and pending counts are kept separately for invoices, payments, repair orders
 * and generic records.
 */
data class DashboardUiState(
    val userRole: String?,
    val appLanguage: AppLanguage,
    val themeMode: ThemeMode,
    val workshopType: WorkshopType = WorkshopType.AUTO,
    val workflowMode: WorkflowMode,
    val userPermissions: Set<String>,
    val invoiceConflictCount: Int,
    val paymentConflictCount: Int,
    val repairOrderConflictCount: Int,
    val genericConflictCount: Int,
    val invoicePendingCount: Int,
    val paymentPendingCount: Int,
    val repairOrderPendingCount: Int,
    val genericPendingCount: Int,
    val parts: List<InventoryPartUi>,
    val inventoryTransactions: List<InventoryTransactionUi>,
    val customers: List<CustomerUi>,
    val users: List<TeamUserUi>,
    val roles: List<TeamRoleUi>,
    val vehicles: List<VehicleUi>,
    val repairOrders: List<RepairOrderUi>,
    val invoices: List<InvoiceUi>,
    val voiceLogs: List<VoiceLogSummary>,
    val hasMoreVoiceLogs: Boolean,
    val garageProfile: GarageProfileUi?,
    val syncRealtimeConnected: Boolean,
    val syncLastReason: String?,
    val syncLastAtMs: Long?,
    val syncLastSucceeded: Boolean,
    val syncLastError: String?,
    val syncLastScope: String,
    val notifications: List<String> = emptyList(),
    val serverSyncing: Boolean = false,
    val hasInternetAccess: Boolean = true
)
